package hal8999.m80.hw;

import java.awt.event.KeyEvent;
import java.util.Arrays;

/**
 * The BS board keyboard as its PPI sees it: port C selects a row, port A reads its eight keys and
 * port B the modifier keys, all active low. map gives the PC key tables.
 */
public interface Keyboard {
	/** Keypad matrix codes are line * 8 + bit; BS keys are BS_KEYS + row * 8 + column. */
	int BS_KEYS = 128;
	/** BS modifier keys are BS_STATUS + port B bit. */
	int BS_STATUS = 256;

	void selectRow(int value);

	int readColumns();

	int readStatus();

	/**
	 * Table 2 maps PC key codes to keypad key indexes (0-F, then the function keys); table 1 maps
	 * them to BS keys. Indexes are KeyEvent key codes; -1 is no key.
	 */
	static int[] map(int table) {
		int[] m = new int[1024];
		Arrays.fill(m, -1);
		if (table == 2) {
			for (int i = 0; i < 10; i++) {
				m[KeyEvent.VK_0 + i] = i;
				m[KeyEvent.VK_NUMPAD0 + i] = i;
			}
			for (int i = 0; i < 6; i++) {
				m[KeyEvent.VK_A + i] = 10 + i;
			}
			int[] functions = { KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE,
					KeyEvent.VK_G, KeyEvent.VK_R, KeyEvent.VK_S, KeyEvent.VK_M, KeyEvent.VK_I };
			for (int i = 0; i < functions.length; i++) {
				m[functions[i]] = 16 + i;
			}
			return m;
		}
		// Keys 0-21: 0-9 and the symbols, 22-47: A-Z, 64-73: the control keys. Table 1 follows
		// the Japanese PC layout, which has the BS board's keys; table 0 the US layout.
		int[] symbols = table == 1
				? new int[] { KeyEvent.VK_CIRCUMFLEX, KeyEvent.VK_AT, KeyEvent.VK_COLON }
				: new int[] { KeyEvent.VK_EQUALS, KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_QUOTE };
		int[] codes = { KeyEvent.VK_MINUS, symbols[0], KeyEvent.VK_BACK_SLASH, symbols[1],
				KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_SEMICOLON, symbols[2],
				KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_SPACE };
		for (int i = 0; i < 10; i++) {
			m[KeyEvent.VK_0 + i] = BS_KEYS + i;
		}
		for (int i = 0; i < codes.length; i++) {
			m[codes[i]] = BS_KEYS + 10 + i;
		}
		for (int i = 0; i < 26; i++) {
			m[KeyEvent.VK_A + i] = BS_KEYS + 22 + i;
		}
		int[] controls = { KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_ESCAPE,
				KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_HOME,
				KeyEvent.VK_DELETE, KeyEvent.VK_TAB };
		for (int i = 0; i < controls.length; i++) {
			m[controls[i]] = BS_KEYS + 64 + i;
		}
		m[KeyEvent.VK_SHIFT] = BS_STATUS;
		m[KeyEvent.VK_CONTROL] = BS_STATUS + 1;
		return m;
	}
}
