/*
 * Forwards each AWT key press and release, by its raw key code, to the machine's key registry,
 * logging it first under KEY while tracing is on; typed-character events are ignored.
 */
package hal8999.emu.gui;

import hal8999.core.Registry;
import hal8999.util.Debug;

import java.awt.event.KeyEvent;

/**
 * Sends each PC key press and release to the machine's key input.
 */
public final class DefaultBus implements Bus {
	private final Registry keys;
	private boolean trace;

	public DefaultBus(Registry keys) {
		this.keys = keys;
	}

	public void setTrace(boolean on) {
		trace = on;
	}

	public void keyPressed(KeyEvent e) {
		if (trace) {
			Debug.log("KEY", "pressed " + e.getKeyCode());
		}
		keys.keyPressed(e.getKeyCode());
	}

	public void keyReleased(KeyEvent e) {
		if (trace) {
			Debug.log("KEY", "released " + e.getKeyCode());
		}
		keys.keyReleased(e.getKeyCode());
	}

	public void keyTyped(KeyEvent e) {
	}
}
