package app.m80;

import app.gui.LaunchConfig;
import hal8999.core.config.DefaultOptions;
import hal8999.m80.hw.Models;
import hal8999.m80.machine.Upd8080Machine;
import hal8999.util.ConfigException;
import hal8999.util.DebugTable;
import hal8999.util.OptionList;
import hal8999.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The settings every m80 machine reads. ROM slot keys fill romFiles and romOffsets; keys and
 * options no subclass takes go to LaunchConfig; completeModel derives what the model implies.
 */
public abstract class MachineConfig extends LaunchConfig {
	public String[] romFiles = new String[12];
	public long[] romOffsets = new long[12];
	public String[] initFiles;
	public long[] initAddresses;
	public String bsRomImage;
	public String user3RomImage;
	public String fontImage;
	public OptionList busBoard;
	public OptionList optionBoard;
	public int[][][] boardSettings;
	public int[] keypadMap;
	public int[] keyboardMap;
	public int[] keyboardAltMap;
	public String[] deviceNames;
	public int[] deviceSlots;
	public String extPanel;
	public String auxDevice;
	public String modelSpec;
	public Models.MemoryMap memoryMap;

	public int model;
	public int mode = 0xfffff;
	public boolean isMp80;
	public boolean isMitec85a;
	public boolean isMp85;
	public boolean isMp85mkII;
	public boolean isMyBasic;
	public boolean filterEnabled = false;
	public OptionList flickerLevels = DefaultOptions.flicker();
	public String ledName;
	public String hexName = null;
	public int hexFullLevel = -2;

	// Derived from the model by completeModel.
	public int cpuClock;
	public boolean hasMonitor;
	public boolean hasNmi;
	public boolean panelPreset;
	public boolean panelLatched;
	public DebugTable modes;
	/** [0] the sound line's sample rate, [1] the rate the machine makes samples at. */
	public int[] audioRates = { 48000, 48000 };
	/** The colour map files of the CRT; null is the built-in map. */
	public File[] colorFiles = new File[2];


	protected MachineConfig(File file, String logTag, String cmdFile) {
		super(file, logTag, cmdFile);
	}

	protected void loadConfig(File file, String... sections) {
		keyLabels = new String[2];
		keyBackgrounds = new int[] { -1, -1 };
		super.loadConfig(file, sections);
		stateFile = configFile;
		// A protected ini that is missing or older than the cfg is neither read nor written.
		ignoreState = protectedFlag && configModified == 0;
	}

	/** A ROM slot takes a file and an optional offset; a board section selects its board. */
	protected boolean parseEntry(String key, StringTokenizer args) throws ConfigException, IOException {
		int slot = romSlot(key);
		if (slot >= 0) {
			String value;
			romFiles[slot] = null;
			romOffsets[slot] = 0L;
			if (args.hasMoreTokens() && !(value = args.nextToken()).startsWith("//")) {
				romFiles[slot] = Utils.resolvePath(baseDir, value);
				if (args.hasMoreTokens() && !(value = args.nextToken()).startsWith("//")) {
					romOffsets[slot] = Long.decode(value);
				}
			}
			return true;
		}
		OptionList[] boards = { busBoard, optionBoard, printer };
		for (int i = 0; i < sections.length; i++) {
			if (key.equals(sections[i])) {
				String value;
				boards[i].select(args.hasMoreTokens() && !(value = args.nextToken()).startsWith("//")
						? Integer.parseInt(value) : 0);
				return true;
			}
		}
		return handleLine(key, args);
	}

	protected void resetOptions() {
		resetFlags();
	}

	protected void parseOption(String option) {
		applyFlag(option);
	}

	/** Derives the settings the chosen model implies; the model's constructor ends with it. */
	protected final void completeModel() {
		cpuClock = Upd8080Machine.baseClock(model);
		// The MP-80 panels preset five digits; the MITEC-85A latches its columns.
		panelPreset = model == 0 || model == 4;
		panelLatched = model == 1 || model == 5;
		hasMonitor = model != 8;
		hasNmi = !isMp80;
		modes = Upd8080Machine.createWaitConfig(model, 1);
		modes.value = mode;
		boolean crt = model >= 4;
		// The size ticked at start is the one the window's percent draws (-100, the default, is x1).
		displayConfig = crt ? new DebugTable(new String[] { "x1", "x2", "x3" }, Math.abs(windowBounds[0]) / 100 - 1)
				: null;
		screenGeometry = windowBounds;
		heightScale = pitch;
		displayMode = new DebugTable(new String[] { "Normal", "Scanline" }, 0);
		doubler = Upd8080Machine.createDebugLabels(9);
		doubler.value = 2;
		smoothPatch = new DebugTable(new String[] { "OFF", "ON" }, 0);
		ppiPortA = busBoard;
		ppiPortB = optionBoard;
		ppiPortC = printer;
		lockKeys = crt ? new DebugTable(new String[] { "SHIFT Lock", "CTRL Lock" }, 3) : null;
		typeSpeed = new DebugTable(new String[] { "Slow", "Normal", "Fast" }, 1);
		blaster = crt ? new DebugTable(new String[] { "5 shots/s", "10 shots/s", "20 shots/s" }, 0) : null;
		// Drive names in slot order: the BS board's deck, then the MP-85's.
		tape = model == 2 || model == 3 ? new String[] { "CMT", null, null }
				: model == 6 || model == 7 ? new String[] { "BS CMT", null, "CMT" }
				: crt ? new String[] { "BS CMT", null, null } : null;
		debugLevels = Upd8080Machine.createDebugLabels(10);
		traceOptions = Upd8080Machine.createDebugLabels(11);
	}
}
