package hal8999.i8080.disasm;

/**
 * Shared trace settings.
 */
public final class Settings {
	/** Entry 0 is the label of every trace line. */
	public static String[] defaultLabels = { "" };

	private Settings() {
	}
}
