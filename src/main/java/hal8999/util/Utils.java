package hal8999.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Start-up, console and configuration helpers.
 */
public final class Utils {
	private Utils() {
	}

	/** "1.1:20251231" becomes "1.1.20251231". */
	public static String formatBuild(String build) {
		return build.replace(':', '.');
	}

	/** 0 when the build id is a version, a colon and a yyyymmdd date; 2 otherwise. */
	public static int checkBuild(String build) {
		return build.matches("\\d+(\\.\\d+)*:\\d{8}") ? 0 : 2;
	}

	/** Console output in UTF-8, flushed by line; errors go to the same stream. */
	public static void initConsole() {
		try {
			System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
			System.setErr(System.out);
		} catch (IOException ex) {
			logWarning(null, ex);
		}
	}

	public static void println(String text) {
		System.out.println(text);
	}

	/** Writes text over the middle of frame. */
	public static String center(String text, String frame) {
		if (text.length() >= frame.length() - 2) {
			return text;
		}
		int start = (frame.length() - text.length()) / 2;
		return frame.substring(0, start) + text + frame.substring(start + text.length());
	}

	public static void warnOption(String option, String message) {
		println("WARNING : " + message + " : " + option);
	}

	public static void logWarning(String tag, Throwable ex) {
		Debug.log(tag == null ? "WARNING" : tag, ex.toString());
	}

	public static void logError(String tag, Throwable ex) {
		Debug.error(tag, ex);
	}

	public static void logSetting(String tag, String value) {
		Debug.log(tag, value);
	}

	public static BufferedReader openReader(File file) throws IOException {
		return Debug.openReader(file);
	}

	/** The number after the colon of "KEY:n", or -1. */
	public static int parseIndex(String key) {
		try {
			return Integer.parseInt(key.substring(key.indexOf(':') + 1).trim());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	public static int getInt(String option) {
		return Debug.getInt(option);
	}

	/** A relative path is taken from baseDir. */
	public static String resolvePath(File baseDir, String path) {
		File f = new File(path);
		return (f.isAbsolute() || baseDir == null ? f : new File(baseDir, path)).getPath();
	}
}
