package hal8999.i8080.disasm;

/**
 * Wraps the real memory while tracing. Each access of one instruction is recorded as an
 * (address, value) entry for the disassembler, and the marks set for the address are collected.
 */
final class MemoryReader extends Memory {
	int commandFlags, pos;
	int[] values = new int[16], addresses = new int[16];
	int[] readMarks = new int[65536], writeMarks = new int[65536], fetchMarks = new int[65536],
			execMarks = new int[65536];
	private final Memory target;

	MemoryReader(Memory target) {
		this.target = target;
	}

	int next() {
		return values[pos++];
	}

	private int record(int addr, int value, int[] marks) {
		commandFlags |= marks[addr];
		if (pos < values.length) {
			addresses[pos] = addr;
			values[pos++] = value;
		}
		return value;
	}

	protected int fetchOpcode(int addr) {
		return record(addr, target.fetchOpcode(addr), fetchMarks);
	}

	protected int read(int addr) {
		return record(addr, target.read(addr), readMarks);
	}

	protected void write(int addr, int value) {
		target.write(addr, value);
		record(addr, value, writeMarks);
	}

	protected int peek(int addr) {
		return record(addr, target.peek(addr), readMarks);
	}

	protected void acknowledgeCycle() {
		target.acknowledgeCycle();
	}

	protected void idleCycle() {
		target.idleCycle();
	}
}
