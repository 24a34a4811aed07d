package hal8999.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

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

	public static void info(String tag, String message) {
		log(tag, message);
	}

	public static void logValue(String tag, String value) {
		log(tag, value);
	}

	public static void println(String text) {
		print(null, text);
	}

	public static void warn(String tag, Throwable ex) {
		log(tag == null ? "WARNING" : tag, ex.toString());
	}

	public static void error(String tag, Throwable ex) {
		log(tag == null ? "ERROR" : tag, ex.toString());
	}

	/** The path with its extension replaced by ext. */
	public static String withExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		return (dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + ext;
	}

	/** The number after "PREFIX:", or -1. */
	public static int keyIndex(String key) {
		return Utils.parseIndex(key);
	}

	/** The number after "MODE:", or -1. */
	public static int parseModeIndex(String command) {
		return Utils.parseIndex(command);
	}

	/** The value after '=' (decimal, 0x or #), else the trailing digits; 0 when there are none. */
	public static int getInt(String option) {
		int i = option.indexOf('=');
		if (i < 0) {
			for (i = option.length(); i > 0 && Character.isDigit(option.charAt(i - 1)); i--) {
			}
			i--;
		}
		try {
			return i + 1 < option.length() ? Integer.decode(option.substring(i + 1)) : 0;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	public static BufferedReader openReader(File file) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	}

	/** Turns \t, \n and \\ into the characters they stand for. */
	public static String escape(String text) {
		return text.replace("\\t", "\t").replace("\\n", "\n").replace("\\\\", "\\");
	}

	/** Tells the user something: in the console, and in a dialog when there is a screen. */
	public static void showNotice(String title, String message) {
		log(title, message);
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			javax.swing.JOptionPane.showMessageDialog(null, message, title,
					javax.swing.JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
