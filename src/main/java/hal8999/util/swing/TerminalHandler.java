package hal8999.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends the keys typed in a terminal pane to its dialog.
 */
public final class TerminalHandler extends KeyAdapter {
	private final TerminalPane pane;

	public TerminalHandler(TerminalPane pane) {
		this.pane = pane;
		pane.addKeyListener(this);
	}

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (c != KeyEvent.CHAR_UNDEFINED && c < 128) {
			pane.owner.typeKey(c);
		}
	}
}
