package hal8999.i8080.disasm;

/**
 * Memory seen by the CPU cores. Maps add their wait states to their own counter. The bank API
 * serves the debugger: bank 0 is the current 64K map with its mirrors.
 */
public abstract class Memory {
	protected abstract int fetchOpcode(int addr);

	protected abstract int read(int addr);

	protected abstract void write(int addr, int value);

	/** Reads without a wait. */
	protected abstract int peek(int addr);

	/** The interrupt acknowledge cycle. */
	protected void acknowledgeCycle() {
	}

	/** An internal cycle with no bus access. */
	protected void idleCycle() {
	}

	public int[] copyRange(int start, int len) {
		return new int[len];
	}

	/** Rows of {bank, length, enabled}. */
	public int[][] getBankTable() {
		return new int[0][];
	}

	public String[] getBankNames() {
		return new String[0];
	}

	/** Fills dest from the bank and returns the bank's base address. */
	public int dumpBank(int[] dest, int bank) {
		return 0;
	}

	/** Returns true when video RAM was written. */
	public boolean loadBank(int bank, int[] src, int offset, int len) {
		return false;
	}

	protected int dumpAll(int[] dest) {
		return 0;
	}

	protected boolean loadRange(int[] src, int offset, int len) {
		return false;
	}

	/** For bank 0, marks mirror entries -1 so that loading the buffer back skips them. */
	public void maskRegion(int[] buffer, int bank) {
	}

	/** Loads ("load") or saves a memory file of type 7 (code) or 8 (data) for buffer from offset. */
	public int transferFile(String operation, int[] buffer, int offset, java.io.File file, int fileType) {
		return 0;
	}

	/** Writes all of data as a file of type 7 or 8. */
	public int saveFile(int[] data, String path, int fileType) {
		return 0;
	}

	/** A listing of data[start..end) as code at origin (type 7); null for other types. */
	public String formatDump(int[] data, int start, int end, int origin, int fileType) {
		return null;
	}
}
