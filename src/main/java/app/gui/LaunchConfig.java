/*
 * Reads launcher settings from tab-separated ini lines and from command-line options. handleLine
 * sends each key to one of three parsers: a bare "Swing", "Console" or "Display" key names a file
 * whose lines all go to that section's parser, while a "Swing.", "Console." or "Display." key is
 * parsed in place with its prefix skipped. "KEY:" lines set per-key labels and backgrounds.
 * handleIniOption chooses the ini and command files, applyFlag and resetFlags set the run flags,
 * and close clamps the mount colours and drops the default tables, so it must come after all
 * loading.
 */
package app.gui;

import hal8999.app.ConfigBase;
import hal8999.util.ConfigException;
import hal8999.util.Debug;
import hal8999.util.DebugTable;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public
abstract class LaunchConfig extends ConfigBase {

//------------------------------------------------------------------------------

private final long			originalModified;
private final File			defaultIniFile;
/**
 * Used again whenever -INI or -CMD is given with no value.
 */
private final File			defaultCommandFile;

public File				configFile;
/**
 * Set only by an -INI option whose "who" is "*protect", cleared by any other -INI, and shown in
 * the log by close.
 */
public boolean				protectedFlag;

//------------------------------------------------------------------------------

public Point				windowPosition;
/**
 * Five values; a Display WINDOW line overwrites them, and a missing token takes the matching
 * windowDefaults entry.
 */
public int[]				windowBounds	= { -100, 0, 0, 0, 0 };
/**
 * Copied at construction, so it holds {-100, 0, 0, 0, 0}, the fallback for missing WINDOW values.
 */
private int[]				windowDefaults	= { windowBounds[0],windowBounds[1],windowBounds[2],windowBounds[3],windowBounds[4] };
public int[]				screenBounds	= new int[5];
/**
 * Copied from a fresh array, so every fallback for SCREEN is 0.
 */
private int[]				screenDefaults	= { screenBounds[0],screenBounds[1],screenBounds[2],screenBounds[3],screenBounds[4] };
public DebugTable			pivotControl;
public boolean				fullFlag	= false;

public String				lookAndFeel;
/**
 * -1 means no colour; close turns values above 0xFFFFFF into -1.
 */
public int				mountForeground	= -1;
public int				mountBackground	= -1;
public boolean				redrawFlag	= false;

/**
 * Three entries each, created on first use and refilled by readStrings; entries with no token
 * become null.
 */
public String[]				cpu1Names;
public String[]				cpu2Names;

public int				virtualKey;
public boolean				cursorVisible	= true;
public boolean				escapeFlag	= false;

/**
 * Must be allocated before any KEY: line is handled, since that branch indexes them directly.
 */
public String[]				keyLabels;
public int[]				keyBackgrounds;

public File				commandFile;

//------------------------------------------------------------------------------

public LaunchConfig(File systemDir, String iniFileName, String cmdFileName) {
	super(systemDir, iniFileName);
	// Read before setConfigFile below, which compares the ini file's time against it.
	originalModified = systemDir.lastModified();
	defaultCommandFile = new File(homeDir, cmdFileName);
	commandFile = defaultCommandFile;
	defaultIniFile = new File(Debug.withExtension(systemDir.getAbsolutePath(), ".ini"));
	setConfigFile(defaultIniFile);
	// The three controls are created from indexes 0, 1 and 2 and later take values from applyFlag.
	burstControl = ControlFactory.create(0);
	mixerControl = ControlFactory.create(1);
	pivotControl = ControlFactory.create(2);
}

//------------------------------------------------------------------------------

private void setConfigFile(final File f) {
	configFile = f;
	// lastModified is 0 for a file that does not exist, so configModified stays 0 for a new ini
	// path.
	configModified = configFile.lastModified();
	// An ini file older than the system itself is treated as not yet written
	if ((configModified != 0) && (originalModified > configModified)) {
		configModified = 0;
	}
}

//------------------------------------------------------------------------------
// Load configuration file
//------------------------------------------------------------------------------

public boolean handleLine(
	final String key,
	final StringTokenizer sz) throws
		ConfigException,
		IOException {
	// Returns true when the key belongs here and false so the caller can try other handlers; 6 and
	// 8 are the lengths of "Swing." and "Console."/"Display.", so "Swing.MOUNT_FG" reaches
	// parseGeneral with the name starting at 6.
	if (key.equals("Swing")) {
		loadSection(sz, 0);
	} else if (key.startsWith("Swing.")) {
		parseGeneral(key, sz, 6);
	} else if (key.equals("Console")) {
		loadSection(sz, 1);
	} else if (key.startsWith("Console.")) {
		parseCpu(key, sz, 8);
	} else if (key.equals("Display")) {
		loadSection(sz, 2);
	} else if (key.startsWith("Display.")) {
		parseDisplay(key, sz, 8);
	} else if (key.startsWith("KEY:")) {
		final int i;
		// An index outside keyLabels still returns true, so the line is consumed and ignored.
		if (((i = Debug.keyIndex(key)) >= 0) && (i < keyLabels.length)) {
			// Cleared first, so a KEY: line with no tokens removes an earlier label and
			// background.
			keyLabels[i] = null;
			keyBackgrounds[i] = -1;
			String t;
			// Tokens are read up to a "//" comment; each token that is not -bg= replaces the
			// label, so the last one wins.
			while (sz.hasMoreTokens() && (!(t = sz.nextToken()).startsWith("//"))) {
				if (t.startsWith("-bg=")) {
					keyBackgrounds[i] = Debug.getInt(t);
					// Backgrounds must fit 24-bit RGB, 0 to 0xFFFFFF. -1 means none,
					// and out-of-range values fall back to it.
					if ((keyBackgrounds[i] > 0xFFFFFF) || (keyBackgrounds[i] < -1)) {
						keyBackgrounds[i] = -1;
					}
				} else {
					keyLabels[i] = t;
				}
			}
		}
	} else {
		return false;
	}
	return true;
}

//------------------------------------------------------------------------------

private void loadSection(final StringTokenizer args, final int type) throws
		ConfigException,
		IOException {
	final File f = new File(readPath(args));
	// Counts every line, blank and comment ones too, so the error message gives the real line
	// number in the file.
	int lc = 0;
	BufferedReader br = null;
	String line = null;
	try {
		br = Debug.openReader(f);
		while ((line = br.readLine()) != null) {
			++lc;
			if (line.length() != 0) {
				final StringTokenizer st;
				// Section files are split on tabs, like the main config.
				if ((st = new StringTokenizer(line, "\t")).hasMoreTokens()) {
					final String key;
					if (!(key = st.nextToken()).startsWith("//")) {
						switch (type) {
							case 0:
								// Inside a section file a key may keep or drop its prefix:
								// "MOUNT_FG" is parsed with 0 and "Swing.MOUNT_FG" with 6.
								parseGeneral(key, st, key.startsWith("Swing.") ? 6 : 0);
								break;
							case 1:
								parseCpu(key, st, key.startsWith("Console.") ? 8 : 0);
								break;
							case 2:
								parseDisplay(key, st, key.startsWith("Display.") ? 8 : 0);
								break;
						}
					}
				}
			}
		}
	} catch (final NumberFormatException e) {
		throw new ConfigException(e,
			"Line(" + lc + ") : " + line.trim(),
			f);
	} finally {
		// A failure to close is only logged, so it cannot hide an error thrown above.
		if (br != null) {
			try {
				br.close();
			} catch (final IOException e) {
				Debug.error(null, e);
			}
		}
	}
}

//------------------------------------------------------------------------------

private void parseGeneral(final String key, final StringTokenizer args, final int prefixLength) {
	final int keyLength = key.length();
	int i;
	String s;
	// The name must start exactly at prefixLength and run to the end of the key:
	// "Swing.LookAndFeel" has length 17 and the name is found at 6, and 17 - 6 = 11 matches, while
	// "Swing.LookAndFeelX" does not.
	if (((i = key.indexOf("LookAndFeel", prefixLength)) == prefixLength) &&
	(((keyLength - i) == 11))) {
		if (args.hasMoreTokens() && (!(s = args.nextToken()).startsWith("//"))) {
			lookAndFeel = s;
		} else {
			// A missing value or one starting with "//" sets an empty name rather than leaving the
			// old one.
			lookAndFeel = "";
		}
	} else if (((i = key.indexOf("MOUNT_FG", prefixLength)) == prefixLength) &&
	((keyLength - i) == 8)) {
		if (args.hasMoreTokens() && (!(s = args.nextToken()).startsWith("//"))) {
			// Integer.decode accepts decimal, 0x/# hex or leading-zero octal; bad text throws
			// NumberFormatException.
			mountForeground = Integer.decode(s);
		} else {
			mountForeground = -1;
		}
	} else if (((i = key.indexOf("MOUNT_BG", prefixLength)) == prefixLength) &&
	((keyLength - i) == 8)) {
		if (args.hasMoreTokens() && (!(s = args.nextToken()).startsWith("//"))) {
			mountBackground = Integer.decode(s);
		} else {
			mountBackground = -1;
		}
	}
}

//------------------------------------------------------------------------------

private void parseCpu(final String key, final StringTokenizer args, final int prefixLength) {
	final int keyLength = key.length();
	int i;
	if (((i = key.indexOf("CPU#1", prefixLength)) == prefixLength) &&
	((keyLength - i) == 5)) {
		// Arrays are reused once created, so a later CPU#1 line overwrites the same three slots.
		if (cpu1Names == null) {
			cpu1Names = new String[3];
		}
		readStrings(args, cpu1Names);
	} else if (((i = key.indexOf("CPU#2", prefixLength)) == prefixLength) &&
	((keyLength - i) == 5)) {
		if (cpu2Names == null) {
			cpu2Names = new String[3];
		}
		readStrings(args, cpu2Names);
	}
}

//--

private static void readStrings(final StringTokenizer args, final String[] strings) {
	int i = 0;
	// Cleared so that slots with no token become null instead of keeping older names.
	Arrays.fill(strings, null);
	String s;
	while (args.hasMoreTokens() && (!(s = args.nextToken()).startsWith("//"))) {
		strings[i++] = Debug.escape(s);
		// At most strings.length names are read; extra tokens on the line are left unread.
		if (i == strings.length) {
			break;
		}
	}
}

//------------------------------------------------------------------------------

private void parseDisplay(final String key, final StringTokenizer args, final int prefixLength) {
	final int keyLength = key.length();
	int i;
	// The name is searched from the start of the key and must sit exactly at prefixLength and end
	// the key.
	if (((i = key.indexOf("WINDOW")) == prefixLength) &&
	((keyLength - i) == 6)) {
		readInts(args, windowBounds, windowDefaults);
	} else if (((i = key.indexOf("SCREEN")) == prefixLength) &&
	((keyLength - i) == 6)) {
		readInts(args, screenBounds, screenDefaults);
	} else if (((i = key.indexOf("PITCH")) == prefixLength) &&
	((keyLength - i) == 5)) {
		// Reset to 100 first: a missing value or one outside 50 to 150 leaves 100, so "PITCH\t200"
		// gives 100 and "PITCH\t80" gives 80.
		pitch = 100;
		String s;
		int x;
		if (args.hasMoreTokens() && (!(s = args.nextToken()).startsWith("//"))) {
			x = Integer.parseInt(s);
			if ((x >= 50) && (x <= 150)) {
				pitch = x;
			}
		}
	}
}

//--

// A "*" token keeps the remaining values unchanged
private static void readInts(final StringTokenizer args, final int[] dims, final int[] ref) {
	// Each slot takes its reference value when the line runs out; with windowDefaults,
	// "WINDOW\t10\t20" gives {10, 20, 0, 0, 0}.
	for (int i = 0; i < dims.length; ++i) {
		final String s;
		if (!args.hasMoreTokens() || (s = args.nextToken()).startsWith("//")) {
			dims[i] = ref[i];
		} else if (s.equals("*")) {
			break;
		} else {
			dims[i] = Integer.parseInt(s);
		}
	}
}

//------------------------------------------------------------------------------
// Command line options
//------------------------------------------------------------------------------

protected final boolean handleIniOption(final String option, final String who, final File fvalue) {
	if (option.equals("-INI")) {
		// Re-evaluated on each -INI, so a later plain -INI clears protection.
		protectedFlag = (who != null) && who.equals("*protect");
		if (fvalue == null) {
			setConfigFile(defaultIniFile);
		} else {
			File f;
			// A directory gets the default ini name inside it; an existing file is used as given.
			if (fvalue.isDirectory()) {
				f = new File(fvalue, defaultIniFile.getName());
			} else if (fvalue.isFile()) {
				f = fvalue;
			} else {
				// A path that does not exist is a new file if it ends in ".ini" (any case), and
				// otherwise a directory to hold the default ini name; either way its parent
				// directories are created.
				if (fvalue.getName().toLowerCase().endsWith(".ini")) {
					f = fvalue;
				} else {
					f = new File(fvalue, defaultIniFile.getName());
				}
				f.getParentFile().mkdirs();
			}
			setConfigFile(f);
		}
	} else if (option.equals("-CMD")) {
		// A -CMD with no value goes back to the default command file; any other option returns
		// false.
		commandFile = (fvalue == null) ? defaultCommandFile : fvalue;
	} else {
		return false;
	}
	return true;
}

//------------------------------------------------------------------------------

public void resetFlags() {
	// Puts back the defaults of every flag applyFlag sets, but not the three control values.
	virtualKey = 0;
	fullFlag = false;
	redrawFlag = false;
	cursorVisible = true;
	escapeFlag = false;
}

//------------------------------------------------------------------------------

public void applyFlag(final String flag) {
	// Prefix options carry a number read by Debug.getInt from the same string; exact-match options
	// only switch a flag, and unknown flags are ignored.
	if (flag.startsWith("-vkey")) {
		virtualKey = Debug.getInt(flag);
	} else if (flag.equals("-full")) {
		fullFlag = true;
	} else if (flag.startsWith("-burst")) {
		burstControl.setValue(Debug.getInt(flag));
	} else if (flag.startsWith("-mixer")) {
		mixerControl.setValue(Debug.getInt(flag));
	} else if (flag.startsWith("-pivot")) {
		pivotControl.setValue(Debug.getInt(flag));
	} else if (flag.equals("-redraw")) {
		redrawFlag = true;
	} else if (flag.equals("-cursor")) {
		// -cursor hides the cursor, so it clears the flag.
		cursorVisible = false;
	} else if (flag.equals("-escape")) {
		escapeFlag = true;
	}
}

//------------------------------------------------------------------------------

protected final void close() {
	// Colours above 24-bit RGB fall back to -1, as for key backgrounds.
	if (mountForeground > 0xFFFFFF) {
		mountForeground = -1;
	}
	if (mountBackground > 0xFFFFFF) {
		mountBackground = -1;
	}

	// After this, readInts has no fallback tables, so no Display lines may be parsed.
	windowDefaults = null;
	screenDefaults = null;

	if (configFile != null) {
		Debug.log(logTag,
			configFile.getPath() + (protectedFlag ? " <protected>" : ""));
	}
}

//------------------------------------------------------------------------------

} // end of LaunchConfig
