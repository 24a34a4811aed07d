package hal8999.util;

/**
 * A labelled option table behind a menu: check items stand for the bits of value (a set bit is
 * off), radio items for its index. Null labels keep their slot but make no item.
 */
public class DebugTable {
	public final String[] labels;
	/** The number of non-null labels. */
	public final int length;
	public int value;
	/** The bits whose items are enabled. */
	public int mask = -1;

	public DebugTable() {
		this(new String[0], 0);
	}

	public DebugTable(String[] labels, byte kind) {
		this(labels, 0);
	}

	public DebugTable(String[] labels, int value, byte kind) {
		this(labels, value);
	}

	public DebugTable(String[] labels, int value) {
		this.labels = labels;
		this.value = value;
		int n = 0;
		for (String label : labels) {
			if (label != null) {
				n++;
			}
		}
		length = n;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setMask(int mask) {
		this.mask = mask;
	}

	/** Flips the bit a "PREFIX:n" command names; false when it names none. */
	public boolean selectMode(String command) {
		int i = Debug.parseModeIndex(command);
		if (i < 0 || i >= labels.length) {
			return false;
		}
		value ^= 1 << i;
		return true;
	}
}
