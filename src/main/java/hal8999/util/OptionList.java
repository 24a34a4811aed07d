package hal8999.util;

/**
 * A list of choices of which one is selected; level is the selected index.
 */
public class OptionList extends DebugTable {
	public final String[] items;
	public int level;

	public OptionList(String[] items, int selected) {
		super(items, selected);
		this.items = items;
		select(selected);
	}

	/** Selects item i; an index outside the list keeps the selection. */
	public void select(int i) {
		if (i >= 0 && i < items.length) {
			value = level = i;
		}
	}

	/** Takes the index from a "NAME=n" command. */
	public boolean setFlicker(String command) {
		select(Debug.getInt(command));
		return true;
	}
}
