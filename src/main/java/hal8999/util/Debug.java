package hal8999.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console logging and text helpers shared by the whole emulator.
 */
public final class Debug {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static boolean attributes;

	private Debug() {
	}

	/** Prints one line as label followed by text. */
	public static void print(String label, String text) {
		System.out.println(label == null ? text : label + text);
	}

	/** Logs "tag : message"; with console attributes the tag is bold. */
	public static void log(String tag, String message) {
		print(null, tag == null ? message
				: attributes ? "\u001b[1m" + pad(tag, ' ', 16) + "\u001b[0m: " + message : pad(tag, ' ', 16) + ": " + message);
	}

	/** Console attributes: ANSI bold tags in the log. */
	public static void setAttributes(boolean on) {
		attributes = on;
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

	/** "UTF-8-BOM" for a text file that starts with a byte order mark, else null. */
	public static String encodingOf(File file) throws IOException {
		java.io.InputStream in = new FileInputStream(file);
		try {
			return in.read() == 0xef && in.read() == 0xbb && in.read() == 0xbf ? "UTF-8-BOM" : null;
		} finally {
			in.close();
		}
	}

	/** The "//FONT=n" header line of a text file, or "" when it has none. */
	public static String headerOf(File file) throws IOException {
		BufferedReader in = openReader(file);
		try {
			String line = in.readLine();
			if (line != null && line.startsWith("\ufeff")) {
				line = line.substring(1);
			}
			return line != null && line.startsWith("//FONT=") ? line : "";
		} finally {
			in.close();
		}
	}

	/** A reader past the byte order mark that encoding names. */
	public static BufferedReader openTextReader(File file, String encoding, String header) throws IOException {
		BufferedReader in = openReader(file);
		if (encoding != null) {
			in.skip(1);
		}
		return in;
	}

	/** Takes the header line off in and returns the size it names; 0 without one. */
	public static int readFontSize(BufferedReader in, String header) throws IOException {
		if (header == null || header.length() == 0) {
			return 0;
		}
		in.readLine();
		return getInt(header);
	}

	/** A writer that starts with the byte order mark encoding names and the header line. */
	public static BufferedWriter openTextWriter(File file, String encoding, String header) throws IOException {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		if (encoding != null) {
			out.write('\ufeff');
		}
		if (header != null) {
			out.write(header);
			out.newLine();
		}
		return out;
	}
}
