/*
 * Builds Swing menu items that all report to one ActionListener through their action commands, and
 * the file filters, cursors and dialogs the menus open. Check and radio items are laid out from a
 * DebugTable, and each item's command is a prefix plus its label index, so the listener can
 * recover which bit or choice was picked. Filters registered through addExtensions collect in one
 * static list that getExtensionFilters hands back, and chooseFile applies a filter to an open
 * dialog.
 */
package hal8999.util.gui;

import hal8999.util.Debug;
import hal8999.util.DebugTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileFilter;

/**
 * Builds menu items whose action commands reach one listener, and the file dialogs they open.
 */
public final class MenuUtil {
	/**
	 * One list for the whole program: getExtensionFilters returns this same object, so a filter
	 * any caller adds is seen by every later caller.
	 */
	private static final List<FileFilter> extensionFilters = new ArrayList<FileFilter>();

	private MenuUtil() {
	}

	/** Accepts folders and files ending in one of the extensions (".cmt,.t88"). */
	public static FileFilter createFileFilter(final String description, final String extensions) {
		// Lowercased once here and trimmed at match time, so ".cmt, .T88" accepts "TAPE.t88";
		// folders are accepted so the chooser can still move between directories.
		final String[] exts = extensions.toLowerCase().split(",");
		return new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				for (String ext : exts) {
					if (f.getName().toLowerCase().endsWith(ext.trim())) {
						return true;
					}
				}
				return false;
			}

			public String getDescription() {
				return description;
			}
		};
	}

	/** Registers a filter that the file dialogs of owner offer. */
	public static void addExtensions(Object owner, String description, String[] extensions) {
		StringBuilder sb = new StringBuilder();
		for (String ext : extensions) {
			// Joins the extensions with commas, so {".cmt", ".t88"} gives ".cmt,.t88"; an empty
			// array gives "", which splits to one empty extension that every file name ends with.
			sb.append(sb.length() == 0 ? "" : ",").append(ext);
		}
		extensionFilters.add(createFileFilter(description, sb.toString()));
	}

	/** The filters addExtensions registered. */
	public static List<FileFilter> getExtensionFilters() {
		return extensionFilters;
	}

	public static Cursor createCursor(Component c, String resource, Point hotspot, String name) {
		Image image = Toolkit.getDefaultToolkit().getImage(MenuUtil.class.getResource(resource));
		return Toolkit.getDefaultToolkit().createCustomCursor(image, hotspot, name);
	}

	/**
	 * Every item creator goes through here, so each item carries its command and the shared
	 * listener before it joins the menu.
	 */
	private static <T extends AbstractButton> T add(ActionListener l, JMenu menu, T item, String command) {
		item.setActionCommand(command);
		item.addActionListener(l);
		menu.add(item);
		return item;
	}

	public static JMenuItem createItem(ActionListener l, JMenu menu, String label, String command, Color color) {
		JMenuItem item = add(l, menu, new JMenuItem(label), command);
		if (color != null) {
			item.setForeground(color);
		}
		return item;
	}

	public static JCheckBoxMenuItem createCheckItem(ActionListener l, JMenu menu, String label, String command,
			boolean selected) {
		return add(l, menu, new JCheckBoxMenuItem(label, selected), command);
	}

	/** A check item per label; item i is checked while bit i of the value is 0. */
	public static JCheckBoxMenuItem[] createModeItems(ActionListener l, JMenu menu, DebugTable table, String prefix) {
		// Sized by all labels, nulls included, so item i always lines up with bit i; null slots
		// stay null and callers must skip them, as setItemsEnabled does.
		JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[table.labels.length];
		for (int i = 0; i < items.length; i++) {
			if (table.labels[i] != null) {
				// The command is prefix plus index, so prefix "MODE:" and i = 3 give "MODE:3";
				// with value 5 (binary 101) only item 1 of items 0..2 starts checked.
				items[i] = createCheckItem(l, menu, table.labels[i], prefix + i, (table.value >> i & 1) == 0);
				// The default mask of -1 enables every item; a clear mask bit greys that item out.
				items[i].setEnabled((table.mask >> i & 1) != 0);
			}
		}
		return items;
	}

	/** A radio item per label; the one at the table's value is selected. */
	public static ButtonGroup createRadioGroup(ActionListener l, JMenu menu, DebugTable table, String prefix) {
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < table.labels.length; i++) {
			if (table.labels[i] != null) {
				// Only the item whose index equals value starts selected; a value that lands on a
				// null label or past the end leaves none selected.
				JRadioButtonMenuItem item = add(l, menu, new JRadioButtonMenuItem(table.labels[i], i == table.value),
						prefix + i);
				group.add(item);
			}
		}
		return group;
	}

	/** Like createModeItems; with allOff every item starts unchecked. */
	public static JCheckBoxMenuItem[] createToggleItems(ActionListener l, JMenu menu, DebugTable table, String prefix,
			boolean allOff) {
		JCheckBoxMenuItem[] items = createModeItems(l, menu, table, prefix);
		for (JCheckBoxMenuItem item : items) {
			// Unchecked after creation, so the enabled state from the table's mask still applies.
			if (item != null && allOff) {
				item.setSelected(false);
			}
		}
		return items;
	}

	public static void setItemsEnabled(AbstractButton[] items, boolean enabled) {
		for (AbstractButton item : items) {
			if (item != null) {
				item.setEnabled(enabled);
			}
		}
	}

	/** The number a "NAME=n" command gives. */
	public static int parseValue(ButtonGroup group, String command) {
		// Takes the number after '=' or else the trailing digits: "SPEED=3" and "SPEED3" both give
		// 3, "X=0x10" gives 16, and no digits give 0.
		return Debug.getInt(command);
	}

	/** An open dialog from dir; null when cancelled. */
	public static File chooseFile(Component parent, String title, FileFilter filter, File dir) {
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setDialogTitle(title);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		// Only an approved choice returns a file; cancelling or closing the dialog gives null.
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	public static void showAboutDialog(Component parent, String title, String name, String version, String copyright) {
		JOptionPane.showMessageDialog(parent, name + "\n" + version + "\n" + copyright, title,
				JOptionPane.INFORMATION_MESSAGE);
	}
}
