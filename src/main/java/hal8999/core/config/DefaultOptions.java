package hal8999.core.config;

import hal8999.util.OptionList;

/**
 * Option lists every machine starts from.
 */
public final class DefaultOptions {
	private DefaultOptions() {
	}

	/** LED flicker: off, or how many refreshes a digit stays lit after its row went dark. */
	public static OptionList flicker() {
		return new OptionList(new String[] { "Flicker : OFF", "Flicker : 1", "Flicker : 2", "Flicker : 3" }, 0);
	}
}
