package hal8999.util.swing;

import app.gui.TerminalDialog;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The text of a serial terminal: printed bytes are appended; CR is ignored, BS deletes.
 */
public final class TerminalPane extends JTextArea {
	private static final long serialVersionUID = 1L;
	final TerminalDialog owner;

	private TerminalPane(TerminalDialog owner) {
		super(24, 80);
		this.owner = owner;
		setEditable(false);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
		setBackground(Color.black);
		setForeground(Color.green);
		setCaretColor(Color.green);
		addMouseListener(owner);
	}

	/** A scroll pane holding a new pane of owner. */
	public static JScrollPane createScrollPane(TerminalDialog owner) {
		return new JScrollPane(new TerminalPane(owner));
	}

	public void print(final int ch) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int c = ch & 0x7f;
				if (c == 8 && getDocument().getLength() > 0) {
					replaceRange("", getDocument().getLength() - 1, getDocument().getLength());
				} else if (c == 10 || c >= 32 && c < 127) {
					append(String.valueOf((char) c));
				}
				setCaretPosition(getDocument().getLength());
			}
		});
	}
}
