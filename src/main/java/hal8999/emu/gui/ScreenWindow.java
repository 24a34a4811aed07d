package hal8999.emu.gui;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JDialog;

/**
 * The CRT in a window of its own beside the main window.
 */
public final class ScreenWindow extends JDialog {
	private static final long serialVersionUID = 1L;

	public ScreenWindow(EmulatorFrame owner, Component screen, LayoutManager layout, boolean resizable,
			String title) {
		super(owner, title);
		getContentPane().setLayout(layout);
		getContentPane().add(screen);
		setResizable(resizable);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
	}
}
