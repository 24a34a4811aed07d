package app.gui;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The text of a debugger configuration in the Tracer GUI.
 */
final class TraceEditor extends JTextPane {
	private static final long serialVersionUID = 1L;
	final TracerDialog owner;

	private TraceEditor(TracerDialog owner) {
		this.owner = owner;
		setFontSize(0);
	}

	/** A scroll pane holding a new editor of owner. */
	static JScrollPane wrapInScrollPane(TracerDialog owner) {
		JScrollPane sp = new JScrollPane(new TraceEditor(owner));
		sp.setPreferredSize(new java.awt.Dimension(480, 360));
		return sp;
	}

	/** 0 is the default size. */
	void setFontSize(int size) {
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, size > 0 ? size : 13));
	}
}
