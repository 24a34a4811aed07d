package hal8999.emu;

import java.util.HashMap;
import java.util.Map;

/**
 * Short labels for the compact menus.
 */
public final class Messages {
	private static final Map<String, String> SHORT = new HashMap<String, String>();

	static {
		String[] pairs = { "Display...", "Display", "Load...", "Load", "Save...", "Save", "Eject", "Eject",
				"Volume", "Vol", "Mute", "Mute", "Screen Size", "Size", "Screen Mode", "Mode" };
		for (int i = 0; i < pairs.length; i += 2) {
			SHORT.put(pairs[i], pairs[i + 1]);
		}
	}

	private Messages() {
	}

	/** The short form of label, or label itself. */
	public static String translate(String label) {
		String s = SHORT.get(label);
		return s == null ? label : s;
	}
}
