package hal8999.m80.hw;

/**
 * The nine models: 0 MP-80, 1 MITEC-85A, 2 MP-85, 3 MP-85mkII, 4-7 the same with the BS board,
 * 8 MY BASIC 4000.
 */
public final class Models {
	private static final String[] NAMES = { "MP-80", "MITEC-85A", "MP-85", "MP-85mkII", "MP-80BS",
			"MITEC-85A BS", "MP-85BS", "MP-85mkII BS", "MY BASIC 4000" };
	private static final String[] IMAGES = { "MP-80.ROM", "USR0.ROM", "m80.jar", "MITEC-85A.ROM",
			"MP-85.ROM", "USR1.ROM", "USR2.ROM", "MP-85mkII.ROM", "MYBASIC4K.ROM", "BS-BASIC.ROM",
			"USR3.ROM", "MC6847.FON" };

	/** The memory map of a model and its 20-bit switch word. */
	public static final class MemoryMap {
		public final int mode;

		MemoryMap(int mode) {
			this.mode = mode & 0xfffff;
		}
	}

	private Models() {
	}

	/** The usual file name of ROM slot n. */
	public static String defaultImage(int slot) {
		return IMAGES[slot];
	}

	public static String spec(int model) {
		return NAMES[model];
	}

	public static MemoryMap memoryMap(int model, int mode) {
		return new MemoryMap(mode);
	}
}
