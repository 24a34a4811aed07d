package hal8999.i8080.disasm;

/**
 * Wraps the real I/O bus while tracing and keeps the last port and data for the disassembler.
 */
final class PortState extends IoBus {
	int commandFlags, port, data;
	String[][] inLabels = new String[256][], outLabels = new String[256][];
	int[] inMarks = new int[256], outMarks = new int[256];
	private final IoBus target;

	PortState(IoBus target) {
		this.target = target;
	}

	protected int read(int p) {
		port = p;
		commandFlags |= inMarks[p];
		return data = target.read(p);
	}

	protected void write(int p, int value) {
		port = p;
		data = value;
		commandFlags |= outMarks[p];
		target.write(p, value);
	}
}
