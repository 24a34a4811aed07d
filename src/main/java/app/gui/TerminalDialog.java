/*
 * Shows a terminal pane in a dialog owned by MainFrame. Output comes in through print, which opens
 * the dialog if hidden; typed keys go to the keyboard Logger through typeKey; closing only hides
 * it, and each show or hide is reported to the owner through setTerminalShown.
 */
package app.gui;

import hal8999.core.Logger;
import hal8999.core.Registry;
import hal8999.util.swing.TerminalHandler;
import hal8999.util.swing.TerminalPane;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public final
class TerminalDialog extends JDialog
	implements Registry, MouseListener {

//------------------------------------------------------------------------------

private MainFrame	owner;
private Logger		keyboard;
private JPopupMenu	popupMenu;
private TerminalPane	terminalPane;

//------------------------------------------------------------------------------

public TerminalDialog(final MainFrame o) {
	super(o, "Terminal");
	owner = o;
	final JScrollPane sp = TerminalPane.createScrollPane(this);
	// createScrollPane builds the pane inside the scroll pane, so the view is cast back to reach
	// it.
	terminalPane = (TerminalPane)sp.getViewport().getView();
	popupMenu = new JPopupMenu();
	// The handler is not kept; it is built only for its effect on the pane.
	new TerminalHandler(terminalPane);
	enableInputMethods(false);
	final Container t = getContentPane();
	t.add(sp);
	pack();
}

//------------------------------------------------------------------------------

protected final void processWindowEvent(final WindowEvent e) {
	switch (e.getID()) {
		case WindowEvent.WINDOW_OPENED:
			// On opening, focus is asked of the content pane, the dialog and then the pane, so
			// typing reaches the terminal.
			getContentPane().requestFocus();
			requestFocus();
			terminalPane.requestFocus();
			break;

		case WindowEvent.WINDOW_CLOSING:
			// The dialog is hidden, not disposed, so print can show it again.
			setVisible(false);
			owner.setTerminalShown(false);
			break;
	}
}

//------------------------------------------------------------------------------
/*------------------------------------------------------------------------------
| Handling mouse-events (for popup-menu)							|
------------------------------------------------------------------------------*/

public final void mousePressed(final MouseEvent e) {
	// Checked on both press and release, because platforms differ in which event is the popup
	// trigger.
	if (e.isPopupTrigger()) {
		popupMenu.show(((JComponent)e.getSource()), e.getX(), e.getY());
		e.consume();
	}
}

public final void mouseReleased(final MouseEvent e) {
	if (e.isPopupTrigger()) {
		popupMenu.show(((JComponent)e.getSource()), e.getX(), e.getY());
		e.consume();
	}
}

public final void mouseClicked(final MouseEvent e) {}
public final void mouseEntered(final MouseEvent e) {}
public final void mouseExited (final MouseEvent e) {}

//------------------------------------------------------------------------------

// A line feed is sent as CR followed by LF
public final void typeKey(final int key) {
	switch (key) {
		case 0x0a:
			keyboard.push(0x0d);
			break;

		default:
	}
	// setKeyboard must have been called before any key is typed.
	keyboard.push(key);
}

public final void setKeyboard(final Logger k) {
	keyboard = k;
}

public final void exit() {}

//------------------------------------------------------------------------------

public final void print(final int ch) {
	// Output opens a hidden terminal and reports it as shown before printing the character.
	if (!isVisible()) {
		setVisible(true);
		owner.setTerminalShown(true);
		requestFocus();
	}
	terminalPane.print(ch);
}

//------------------------------------------------------------------------------

} // end of TerminalDialog
