package hal8999.core;

import hal8999.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

/**
 * A screen device the run loop clocks, with the colour maps and captures the Video menu uses.
 */
public abstract class DisplayBase {
	/** Advances the screen by cycles and returns them. */
	public abstract int addCycles(int cycles);

	/**
	 * Reads an .rgb colour map into table slot: one colour a line as RRGGBB hex (with or without
	 * "#" or "0x"), "//" comments. Entries the file leaves out keep defaults. Returns the file, or
	 * null when none was read.
	 */
	protected final File loadPalette(String name, int slot, File file, int[] defaults) {
		int[] colors = defaults.clone();
		if (file != null) {
			BufferedReader br = null;
			try {
				br = Debug.openReader(file);
				String line;
				for (int i = 0; i < colors.length && (line = br.readLine()) != null;) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("//")) {
						continue;
					}
					line = line.startsWith("#") ? line.substring(1) : line.startsWith("0x") ? line.substring(2) : line;
					colors[i++] = 0xff000000 | Integer.parseInt(line.split("\\s")[0], 16);
				}
				Debug.info(name, file.getPath());
			} catch (IOException | NumberFormatException ex) {
				Debug.error(name, ex);
				colors = defaults.clone();
				file = null;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ex) {
						Debug.warn(name, ex);
					}
				}
			}
		}
		for (int i = 0; i < colors.length; i++) {
			setColorEntry(slot, i, colors[i]);
		}
		return file;
	}

	protected abstract void setColorEntry(int table, int slot, int color);

	/** Loads colour map file into table slot (null: the built-in colours). */
	public abstract File loadColorMap(int slot, File file);

	public abstract int getScanlines(boolean main);

	public abstract void saveScreen(File file);

	public abstract void saveScreenRegion(File file, int x, int y);

	public abstract String getModelName();
}
