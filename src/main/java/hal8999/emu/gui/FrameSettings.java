package hal8999.emu.gui;

import java.io.File;

/**
 * Where the frame's dialogs keep their files: the touch panel, the printer log and the debugger
 * configuration, all in the configuration's folder.
 */
public final class FrameSettings {
	private final File home;

	FrameSettings(File home) {
		this.home = home;
	}

	/** One line of text a button. */
	public File getTouchPanelPath() {
		return new File(home, "m80.pnl");
	}

	public File getPrinterPath() {
		return new File(home, "m80.prn");
	}

	public File getDebuggerPath() {
		return new File(home, "m80.dbg");
	}
}
