package app.gui;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;

/**
 * The main window as its dialogs see it: the terminal and the tracer report back through these
 * calls.
 */
public abstract class MainFrame extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;

	protected MainFrame(String title) {
		super(title);
	}

	/** Shows the window's parts and starts the machine. */
	public abstract void start();

	public abstract void setTerminalShown(boolean shown);

	/** Places a dialog at one of the window's sides (4: to the right). */
	public abstract void placeDialog(Window dialog, int side);

	public abstract void tracerClosed();

	/** Brings the menu items in line with the machine. */
	public abstract void updateState(boolean running);

	/** The debugger configuration in use; null turns it off. */
	public abstract void setTraceFile(File file);
}
