package hal8999.i8080.disasm;

/**
 * CPU base shared by the 8080 and 8085 cores. Register indexes are 0 PC, 1 SP, 2 A, 3 F, 4 B, 5 C,
 * 6 D, 7 E, 8 H, 9 L, 10 PSW, 11 BC, 12 DE and 13 HL. Every step returns machine states times 64.
 */
public abstract class ControlPort {
	protected Memory memory;
	protected IoBus ioBus;
	protected int id;
	protected boolean halted;
	/** 8 after EI, otherwise 0. */
	protected int interruptEnable;
	protected boolean tracing;

	protected ControlPort() {
	}

	/** 4 for even parity, 0 for odd. */
	protected static int parityFlag(int value) {
		return (Integer.bitCount(value & 255) & 1) == 0 ? 4 : 0;
	}

	public abstract void reset();

	public abstract int executeInstruction();

	public abstract int executeTraced();

	/** 0 for the 8080, 2 for the 8085. */
	public abstract int getProcessorType();

	public abstract int typeForName(String name, int type);

	public abstract int disassembleLine(StringBuffer dest, int[] source, int cursor, int next);

	/** Reads register 0 to 9. */
	protected abstract int readRegister(int r);

	/** Stores register 0 to 9; the value is already masked. */
	protected abstract void storeRegister(int r, int value);

	abstract Disassembler8080 getDisassembler();

	/** Points the core's active buses at the given memory and I/O. */
	protected abstract void selectPorts(Memory mem, IoBus bus);

	public void loadBootLoader() {
	}

	/** -1 means no mask information. */
	public int getInterruptMask() {
		return -1;
	}

	/** One step: an instruction, an accepted interrupt or a halted refetch. */
	public final int runInstruction() {
		return tracing ? executeTraced() : executeInstruction();
	}

	public final int getRegister(int r) {
		switch (r) {
		case 10:
			return readRegister(2) << 8 | readRegister(3);
		case 11:
		case 12:
		case 13:
			return readRegister(2 * r - 18) << 8 | readRegister(2 * r - 17);
		default:
			return readRegister(r);
		}
	}

	/** Masks to 16 bits (PC, SP and pairs) or 8 bits, splits pairs and returns the stored value. */
	public int writeRegister(int r, int value) {
		if (r < 2) {
			storeRegister(r, value &= 0xffff);
		} else if (r < 10) {
			storeRegister(r, value &= 0xff);
		} else {
			int high = r == 10 ? 2 : 2 * r - 18;
			storeRegister(high, (value &= 0xffff) >>> 8);
			storeRegister(high + 1, value & 0xff);
		}
		return value;
	}

	public final boolean isHalted() {
		return halted;
	}

	public final boolean isInterruptEnabled() {
		return interruptEnable == 8;
	}

	/** Tracing routes every access through the disassembler's recording wrappers. */
	public final void setTracing(boolean on) {
		tracing = on;
		Disassembler8080 d = getDisassembler();
		selectPorts(on ? d.memory : memory, on ? d.ports : ioBus);
	}
}
