package hal8999.emu.gui;

import javax.swing.JMenuBar;

/**
 * The main window's menu bar.
 */
public final class MenuBar extends JMenuBar {
	private static final long serialVersionUID = 1L;
}
