/*
 * Supplies the machine's on-screen keypad: static tables give keyboard image paths, default key
 * colors and per-model keyboard entries, while an instance routes key events by code range. Codes
 * of zero or more go to the key matrix, codes from -15 to -1 drive window key lines with a latched
 * hold state, and codes of -16 or less raise window interrupts. The config constructor loads its
 * images only when hexFullLevel is -2.
 */
package app.m80;

import hal8999.core.Registry;
import hal8999.app.gui.KeyboardBase;
import hal8999.util.DebugTable;

import java.awt.Color;

public final class KeyboardPanel extends KeyboardBase {

	private static final String[] KEYBOARD_PATHS;
	private static final Color[] DEFAULT_KEY_COLORS;
	static {
		KEYBOARD_PATHS = new String[] { "/res/keyboard/mpbs", "/res/keyboard/bskey" };
		DEFAULT_KEY_COLORS = new Color[] {
			new Color(64, 64, 48),
			new Color(64, 64, 48)
		};
	}

	/**
	 * Models 4 to 7 share one entry built with index 0 and model 8 gets one with index 1; models 0
	 * to 3 and any other value return null.
	 */
	public static final DebugTable createVirtualKeyboards(int model) {
		DebugTable info = null;
		switch (model) {
			case 0: break;
			case 1: break;
			case 2: break;
			case 3: break;
			case 4: case 5: case 6: case 7: {
				info = new DebugTable(new String[] { "BS Keyboard", null }, 0);
			}
			break;
			case 8: {
				info = new DebugTable(new String[] { null, "MY BASIC 4K" }, 1);
			}
			break;
		}
		return info;
	}

	public static final String getKeyboardPath(int index) {
		return KEYBOARD_PATHS[index];
	}

	/**
	 * A colorInt of -1 selects the default for that index; any other value is read as 24-bit RGB,
	 * so 0xFF0000 gives opaque red.
	 */
	public static final Color resolveColor(int index, int colorInt) {
		return (colorInt == -1) ? DEFAULT_KEY_COLORS[index] : new Color(colorInt);
	}

	private MachineWindow window;

	public KeyboardPanel(MachineWindow window, Registry registry, MachineConfig config) {
		super(window, registry);
		this.window = window;
		if (config.hexFullLevel == -2) {
			final String baseName;
			final Color baseColor;
			if (config.isMitec85a) {
				baseName = "/res/keyboard/mitec85a";
			}
			else if (config.isMp85) {
				baseName = "/res/keyboard/mp85";
			}
			else if (config.isMp85mkII) {
				// mp85 and mp85mkII use the same base image.
				baseName = "/res/keyboard/mp85";
			}
			else {
				baseName = "/res/keyboard/mp80";
			}
			final String overlayName = config.hexName;
			baseColor = config.isMp80 ? MachineWindow.lightPanelColor : MachineWindow.darkPanelColor;
			loadKeyboard(baseName, overlayName, baseColor);
		}
	}

	public KeyboardPanel(MachineWindow window, Registry registry, String imageName, String overlayName, Color backgroundColor) {
		super(window, registry, imageName, overlayName, backgroundColor);
		this.window = window;
	}

	@Override
	protected final boolean pressKey(int keyIndex, long code, boolean shift) {
		if (code >= 0) {
			keyMatrix.press((int)code);
			return markKeyPressed(keyIndex, shift);
		}
		if (code > -16) {
			this.window.setKeyLine((int)code, true);
			// state 2 keeps the key held until it is released again
			if (keyStates[keyIndex] == 2) {
				return true;
			}
			keyStates[keyIndex] = 1;
			lastKey = keyIndex;
			return false;
		}
		// Codes of -16 or lower become interrupt numbers by adding 16, so -16 requests interrupt 0
		// and -17 requests -1.
		markKeyPressed(keyIndex, true);
		this.window.requestInterrupt((int)code + 16, true);
		return false;
	}

	@Override
	protected final boolean releaseKey(int keyIndex, long code, boolean shift) {
		if (code >= 0) {
			if (shift == false) {
				return true;
			}
			setKeyState(keyIndex, 0);
			if (shouldReleaseKey(keyIndex)) {
				keyMatrix.release((int)code);
			}
			return false;
		}
		// The first release of a key-line key only moves it to state 2 and returns true, leaving
		// the line set; a later release with shift clears the state and drops the line if
		// shouldReleaseKey allows.
		if (code > -16) {
			if (keyStates[keyIndex] != 2) {
				keyStates[keyIndex] = 2;
				return true;
			}
			if (shift == false) {
				return true;
			}
			keyStates[keyIndex] = 0;
			if (shouldReleaseKey(keyIndex)) {
				this.window.setKeyLine((int)code, false);
			}
			return false;
		}
		super.setKeyState(keyIndex, 0);
		this.window.requestInterrupt((int)code + 16, false);
		return false;
	}
}
