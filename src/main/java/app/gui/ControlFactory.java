package app.gui;

import hal8999.util.DebugTable;

/**
 * The launcher's numeric controls: 0 burst, 1 mixer, 2 pivot.
 */
final class ControlFactory {
	private static final String[][] LABELS = { { "Burst" }, { "Mixer" }, { "Pivot" } };

	private ControlFactory() {
	}

	static DebugTable create(int kind) {
		return new DebugTable(LABELS[kind], 0);
	}
}
