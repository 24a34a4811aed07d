package hal8999.m80.machine;

import app.m80.MachineConfig;
import hal8999.core.Registry;
import hal8999.m80.hw.Keyboard;

/**
 * The key input of every model. Keypad keys (code line * 8 + bit) are scanned through a PPI or
 * queued for the keyboard controller; BS keys (Keyboard.BS_KEYS + row * 8 + column) are read
 * through the BS PPI. All inputs are active low.
 */
public final class Controller implements Keyboard, Registry {
	private final int[] keypadMap;
	private final int[] keyboardMap;
	private final int[] lines = new int[16];
	private final int[] rows = new int[16];
	private int status;
	private int output = 0xff;
	private int row;
	private final int[] queue = new int[16];
	private int head, count;
	private boolean active;
	private Registry keypad;
	private int[] typed = new int[0];
	private int typedPos, typeTicks, typeSpeed;
	private int fireRate, fireTicks;
	private boolean fireUp;

	public Controller(MachineConfig config) {
		keypadMap = config.keypadMap;
		keyboardMap = config.keyboardMap;
	}

	// ---------------------------------------------------------------------------------------
	//		Keys.
	// ---------------------------------------------------------------------------------------

	public synchronized void press(int code) {
		if (code >= BS_STATUS) {
			status |= 1 << (code - BS_STATUS);
		} else if (code >= BS_KEYS) {
			rows[(code - BS_KEYS) >> 3] |= 1 << (code & 7);
		} else if (code >= 0) {
			if ((lines[code >> 3] & 1 << (code & 7)) == 0 && count < queue.length) {
				queue[(head + count++) % queue.length] = code;
			}
			lines[code >> 3] |= 1 << (code & 7);
		}
	}

	public synchronized void release(int code) {
		if (code >= BS_STATUS) {
			status &= ~(1 << (code - BS_STATUS));
		} else if (code >= BS_KEYS) {
			rows[(code - BS_KEYS) >> 3] &= ~(1 << (code & 7));
		} else if (code >= 0) {
			lines[code >> 3] &= ~(1 << (code & 7));
		}
	}

	/** The next keypad key pressed since the last call, or -1. */
	public synchronized int nextKey() {
		if (count == 0) {
			return -1;
		}
		count--;
		int code = queue[head];
		head = (head + 1) % queue.length;
		return code;
	}

	/** A PC key: a BS key through the keyboard map, else a keypad key through the keypad map. */
	public void keyPressed(int keyCode) {
		pcKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		pcKey(keyCode, false);
	}

	private void pcKey(int keyCode, boolean down) {
		if (!active || keyCode < 0 || keyCode >= 1024) {
			return;
		}
		int code = keyboardMap == null ? -1 : keyboardMap[keyCode];
		if (code >= 0) {
			if (down) {
				press(code);
			} else {
				release(code);
			}
		} else if (keypad != null && (code = keypadMap[keyCode]) >= 0) {
			keypad.pushKey(code, down);
		}
	}

	/** The keypad panel the keypad map presses. */
	public void setKeypad(Registry panel) {
		keypad = panel;
	}

	/** The window whose PC keys reach this controller. */
	public void bindScreen(Registry screen) {
		if (screen != null) {
			screen.bindKeys(this);
		}
	}

	/**
	 * Types text: each character is the PC key that carries it, pressed through the keyboard map
	 * or the keypad map, held for speed ticks and released for as long.
	 */
	public synchronized void typeText(String text, int speed) {
		int[] codes = new int[text.length()];
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			int pc = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(text.charAt(i));
			if (pc < 0 || pc >= 1024) {
				continue;
			}
			if (keyboardMap != null && keyboardMap[pc] >= 0) {
				codes[n++] = keyboardMap[pc];
			} else if (keypadMap[pc] >= 0) {
				codes[n++] = -1 - keypadMap[pc];
			}
		}
		typed = java.util.Arrays.copyOf(codes, n);
		typedPos = 0;
		typeTicks = 0;
		typeSpeed = Math.max(1, speed);
	}

	/** Maps a PC key to a BS key, or on a keypad machine to a keypad key index. */
	public void mapKey(int keyCode, int code) {
		(keyboardMap != null ? keyboardMap : keypadMap)[keyCode] = code;
	}

	/** Held BS keys repeat every rate ticks; 0 turns the repeat off. */
	public void setFireRate(int rate) {
		fireRate = rate;
		fireUp = false;
	}

	/** Runs 600 times an emulated second: the typer and the auto-fire. */
	public synchronized void tick() {
		if (!active) {
			return;
		}
		if (typedPos < typed.length * 2 && ++typeTicks >= typeSpeed) {
			typeTicks = 0;
			int code = typed[typedPos >> 1];
			boolean down = (typedPos++ & 1) == 0;
			if (code < 0) {
				if (keypad != null) {
					keypad.pushKey(-1 - code, down);
				}
			} else if (down) {
				press(code);
			} else {
				release(code);
			}
		}
		if (fireRate > 0 && ++fireTicks >= fireRate) {
			fireTicks = 0;
			fireUp = !fireUp;
		}
	}

	/** Input counts only while active; turning it off releases every key and stops the typer. */
	public void setActive(boolean on) {
		if (!on) {
			exit();
		}
		active = on;
	}

	/** Releases every key and stops the typer. */
	public synchronized void exit() {
		releaseAll();
		typed = new int[0];
	}

	/** Releases every key and forgets the queued ones. */
	public synchronized void releaseAll() {
		java.util.Arrays.fill(lines, 0);
		java.util.Arrays.fill(rows, 0);
		status = 0;
		count = 0;
	}

	// ---------------------------------------------------------------------------------------
	//		Scanned keypads.
	// ---------------------------------------------------------------------------------------

	/** The scan lines the program drives. */
	public void setOutput(int value) {
		output = value;
	}

	/** MP-80: lines whose output bit is low put their keys on port A. */
	public synchronized int readPortA() {
		int keys = 0;
		for (int i = 0; i < 8; i++) {
			if ((output & 1 << i) == 0) {
				keys |= lines[i];
			}
		}
		return ~keys & 0xff;
	}

	/** MITEC-85A: lines whose output bit is high put their four keys on both halves of port C. */
	public synchronized int readPortC() {
		int keys = 0;
		for (int i = 0; i < 8; i++) {
			if ((output & 1 << i) != 0) {
				keys |= lines[i];
			}
		}
		keys = ~keys & 0x0f;
		return keys << 4 | keys;
	}

	// ---------------------------------------------------------------------------------------
	//		BS keyboard.
	// ---------------------------------------------------------------------------------------

	public void selectRow(int value) {
		row = value & 0x0f;
	}

	public synchronized int readColumns() {
		return fireUp ? 0xff : ~rows[row] & 0xff;
	}

	/** The modifier keys on bits 0-5; bit 6 (tape) and bit 7 (retrace) stay clear. */
	public synchronized int readStatus() {
		return ~status & 0x3f;
	}
}
