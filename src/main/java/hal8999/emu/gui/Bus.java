package hal8999.emu.gui;

import java.awt.event.KeyListener;

/**
 * Carries the PC keyboard of the main window to the machine.
 */
public interface Bus extends KeyListener {
	/** Logs each key code when on. */
	void setTrace(boolean on);
}
