package hal8999.util;

/**
 * Console logging and text helpers shared by the whole emulator.
 */
public final class Debug {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Debug() {
	}

	/** Prints one line as label followed by text. */
	public static void print(String label, String text) {
		System.out.println(label == null ? text : label + text);
	}

	/** Logs "tag : message". */
	public static void log(String tag, String message) {
		print(null, tag == null ? message : pad(tag, ' ', 16) + ": " + message);
	}

	/** Upper-case hex of the low bytes of value, two digits a byte. */
	public static String toHex(int value, int bytes) {
		char[] c = new char[bytes * 2];
		for (int i = c.length - 1; i >= 0; i--, value >>>= 4) {
			c[i] = HEX[value & 15];
		}
		return new String(c);
	}

	/** Pads text on the right with c up to length characters. */
	public static String pad(String text, char c, int length) {
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < length) {
			sb.append(c);
		}
		return sb.toString();
	}
}
