/*
 * Gives dialog code a file filter by passing to MenuUtil.createFileFilter, so extension may hold
 * several comma-separated suffixes.
 */
package hal8999.util.swing;

import hal8999.util.gui.MenuUtil;

import javax.swing.filechooser.FileFilter;

/**
 * File filters of the dialogs.
 */
public final class FileFilters {
	private FileFilters() {
	}

	public static FileFilter byExtension(String description, String extension) {
		return MenuUtil.createFileFilter(description, extension);
	}
}
