package hal8999.app;

import hal8999.util.ConfigException;
import hal8999.util.Debug;
import hal8999.util.DebugTable;
import hal8999.util.OptionList;
import hal8999.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Loads a cfg file: tab-separated "KEY value..." lines, "//" comments, and lines of options that
 * start with '-'. Each key goes to parseEntry, each option to parseOption; "-INI" and "-CMD" take
 * an optional "*who" and a path.
 */
public abstract class ConfigBase {
	public final File homeDir;
	public final File baseDir;
	public final String logTag;
	public long configModified;
	public int pitch = 100;
	public DebugTable burstControl;
	public DebugTable mixerControl;
	public File stateFile;
	public boolean ignoreState;
	public OptionList printer;
	public int screenWidth;
	public int screenHeight;

	// What the window and its menus show; the machine's config derives them.
	/** The CRT's window sizes; null without a CRT. */
	public DebugTable displayConfig;
	/** [0] the window size in percent (negative: fixed), [1..4] the insets. */
	public int[] screenGeometry;
	public int heightScale = 100;
	public DebugTable displayMode;
	public String systemName;
	public boolean clearRam;
	public DebugTable doubler;
	public DebugTable smoothPatch;
	/** The volume, 0 to 5, of the tape (0) and of PPI ports A to C (1-3). */
	public int[] volume = { 3, 3, 3, 3 };
	public boolean[] mute = new boolean[4];
	public OptionList ppiPortA;
	public OptionList ppiPortB;
	public OptionList ppiPortC;
	public DebugTable lockKeys;
	public DebugTable typeSpeed;
	public DebugTable blaster;
	/** The tape drives' names: [0] drive 0, [2] drive 1; null without a tape. */
	public String[] tape;
	public DebugTable debugLevels;
	public DebugTable traceOptions;
	public boolean consoleAttributes;
	/** The names of the board sections given to loadConfig. */
	protected String[] sections = new String[0];

	protected ConfigBase(File cfgFile, String logTag) {
		this.logTag = logTag;
		File dir = cfgFile.getAbsoluteFile().getParentFile();
		homeDir = dir;
		baseDir = dir;
	}

	protected int romSlot(String key) {
		return -1;
	}

	protected abstract boolean parseEntry(String key, StringTokenizer args) throws ConfigException, IOException;

	protected abstract void resetOptions();

	protected abstract void parseOption(String option);

	protected abstract boolean handleIniOption(String option, String who, File value);

	protected abstract void close();

	/** The next token as a path from baseDir. */
	protected String readPath(StringTokenizer args) {
		return Utils.resolvePath(baseDir, args.nextToken());
	}

	/** Reads file; a missing file leaves every setting at its default. */
	protected void loadConfig(File file, String... sections) {
		this.sections = sections;
		resetOptions();
		if (file.isFile()) {
			int lc = 0;
			String line = null;
			BufferedReader br = null;
			try {
				br = Utils.openReader(file);
				while ((line = br.readLine()) != null) {
					++lc;
					StringTokenizer st = new StringTokenizer(line, "\t");
					if (!st.hasMoreTokens()) {
						continue;
					}
					String key = st.nextToken().trim();
					if (key.startsWith("//") || key.length() == 0) {
						continue;
					}
					if (key.startsWith("-")) {
						parseOptions(new StringTokenizer(line.trim(), " \t"));
					} else if (!parseEntry(key, st)) {
						Utils.warnOption(key, "Unknown Key");
					}
				}
			} catch (NumberFormatException ex) {
				Utils.logError(logTag, new ConfigException(ex, "Line(" + lc + ") : " + line.trim(), file));
			} catch (ConfigException ex) {
				Utils.logError(logTag, ex);
			} catch (IOException ex) {
				Utils.logError(logTag, ex);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException ex) {
						Debug.error(null, ex);
					}
				}
			}
		}
		close();
	}

	private void parseOptions(StringTokenizer st) {
		while (st.hasMoreTokens()) {
			String option = st.nextToken();
			if (option.startsWith("//")) {
				return;
			}
			if (option.equals("-INI") || option.equals("-CMD")) {
				String who = null;
				File value = null;
				String t = st.hasMoreTokens() ? st.nextToken() : null;
				if (t != null && t.startsWith("*")) {
					who = t;
					t = st.hasMoreTokens() ? st.nextToken() : null;
				}
				if (t != null) {
					value = new File(Utils.resolvePath(baseDir, t));
				}
				handleIniOption(option, who, value);
			} else {
				parseOption(option);
			}
		}
	}
}
