/*
 * Hosts an emulated machine in a Swing main window. The constructor wires the machine, its
 * controller, the audio source, the keyboard bus and the menus. Every menu action, window close
 * and command-file line goes through one handler: the subclass supplies the machine, panels and
 * menus through abstract hooks and sees each command first, and a true return lets this frame's
 * own branch act on it. State such as powered, boost, config and the menu items is shared by the
 * subclass and the handlers, and the title is rebuilt after every command. start shows the
 * display, runs the machine and then plays any startup command file.
 */
package hal8999.emu.gui;

import app.gui.AudioSource;
import app.gui.LaunchConfig;
import app.gui.MainFrame;
import app.gui.TerminalDialog;
import app.gui.TracerDialog;
import hal8999.core.CassetteDeck;
import hal8999.core.EmulatedDevice;
import hal8999.core.Registry;
import hal8999.m80.hw.Keyboard;
import hal8999.m80.hw.M80Devices;
import hal8999.m80.machine.Controller;
import hal8999.util.Debug;
import hal8999.util.DebugTable;
import hal8999.util.gui.MenuUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The main window of an emulated machine. The subclass creates the machine and its panels through
 * the hooks and builds the menus; every menu item fires a command that the subclass handles first
 * (handleCommand returns true for the rest) and this frame handles otherwise.
 */
public abstract class EmulatorFrame extends MainFrame {
	private static final long serialVersionUID = 1L;
	/** The owner of the file dialogs' extra filters. */
	protected static Object frameOwner;
	/** Ticks a key is held by the typer at each Type Speed. */
	private static final int[] TYPE_TICKS = { 30, 12, 4 };
	/** Ticks between auto-fire repeats at each Fire Rate. */
	private static final int[] FIRE_TICKS = { 60, 30, 15 };

	protected final LaunchConfig config;
	protected int[] screenGeometry;
	protected int screenWidth, screenHeight, displayMode, currentDisplayMode, totalWidth;
	protected boolean resizable;
	protected ScreenWindow screenWindow;
	protected TerminalDialog terminal;
	protected String terminalTitle;
	protected Component cursorComponent;
	protected Cursor[] cursors;
	/**
	 * The sign of cursorStep picks the cursor image: negative shows cursors[0], zero or positive
	 * shows cursors[1]; the Cursor command flips the sign.
	 */
	protected int cursorTimer, cursorIndex, cursorStep;
	/**
	 * boost is read through the supplier given to machine.attach, so a Boost command changes it
	 * without attaching again; powered false makes the next RESET power on instead of resetting.
	 */
	protected boolean powered, boost, debuggerEnabled = true;
	protected JMenuItem resetItem, keyMapItem, debuggerConfigItem;
	protected JCheckBoxMenuItem clearRamItem, boostItem, virtualKeyItem, touchPanelItem, blasterItem,
			printerItem, cursorItem, monitorGuiItem, tracerGuiItem, consoleAttributesItem, terminalItem;
	protected ButtonGroup doublerGroup, smoothGroup, virtualKeyGroup, typeSpeedGroup, fireRateGroup;
	protected final ButtonGroup tapeVolume = new ButtonGroup(), portAVolume = new ButtonGroup(),
			portBVolume = new ButtonGroup(), portCVolume = new ButtonGroup(), portAItems = new ButtonGroup(),
			portBItems = new ButtonGroup(), printerItems = new ButtonGroup();
	protected JCheckBoxMenuItem[] lockItems, debugItems, traceItems;
	/**
	 * keyMaps[0] starts as m80.key in the home directory and is replaced when a map is picked
	 * through +KEY.
	 */
	protected final File[] keyMaps;
	protected final FrameSettings settings;

	private final EmulatedDevice machine;
	private final Controller keys;
	private final Bus bus;
	private JDialog virtualKeyboard;
	private DeviceItem virtualItem;
	private int virtualIndex;
	private File traceFile;
	private TracerDialog tracer;
	private MemoryDialog memoryDialog;
	private JDialog touchPanel;
	/**
	 * printerLog is the open data log or null; the printer callback writes only while it is still
	 * the log that callback was opened with.
	 */
	private PrintWriter printerLog;
	private File printerFile;
	private File touchPanelFile;
	private final AudioSource audio;

	protected EmulatorFrame(LaunchConfig config, boolean immediately) {
		super("m80");
		this.config = config;
		// Settings are built first because the printer and touch panel paths on the next lines are
		// read from them.
		settings = new FrameSettings(config.homeDir);
		printerFile = settings.getPrinterPath();
		touchPanelFile = settings.getTouchPanelPath();
		keyMaps = new File[] { new File(config.homeDir, "m80.key") };
		// The machine comes from the subclass hook, and the controller, audio source and
		// everything below depend on it.
		machine = initMachine(config);
		keys = machine.getController();
		audio = AudioSource.open(config, machine.getClockDevice());
		// The lambda reads boost each time it is called, so later Boost commands reach the machine
		// without attaching again.
		machine.attach(config, () -> boost);
		machine.setSampler(audio);
		// With immediately false the machine stays off, and the title shows [POWER OFF] until the
		// first RESET.
		powered = immediately;
		if (immediately) {
			machine.powerOn();
		}
		// The bus is built from the controller here; initWindow later attaches it as the key
		// listener.
		bus = createBus(keys);
		// The virtual keyboard table is made before the menus because buildMenus receives it.
		DebugTable virtualKeyboards = createVirtualKeyboards(config);
		createKeypad(config, keys);
		MenuBar menuBar = new MenuBar();
		setJMenuBar(menuBar);
		buildMenus(menuBar, config, virtualKeyboards);
		updateTitle();
	}

	// ---------------------------------------------------------------------------------------
	//		Hooks.
	// ---------------------------------------------------------------------------------------

	protected abstract EmulatedDevice initMachine(LaunchConfig config);

	protected abstract DebugTable createVirtualKeyboards(LaunchConfig config);

	protected abstract void createKeypad(LaunchConfig config, Registry registry);

	protected abstract void buildMenus(MenuBar menuBar, LaunchConfig config, DebugTable virtualKeyboards);

	protected abstract String translate(String label);

	protected abstract boolean applyOption(LaunchConfig config, String option);

	protected abstract boolean handleCommand(String command);

	protected abstract File chooseColorMapFile(File dir);

	protected abstract void showAbout();

	protected abstract DeviceItem createDeviceItem(Registry registry, int terminalId, String name, int id);

	protected abstract void updateDeviceItem(DeviceItem item, int terminalId, String name, int id);

	public abstract void requestInterrupt(int vect, boolean pressed);

	protected abstract Bus createBus(Registry registry);

	protected abstract void updateTitle();

	protected abstract String labelWithShift(String label, boolean[] shifts);

	/** Shows the CRT window beside the main window. */
	protected void startDisplay() {
		// Without a CRT window nothing happens; otherwise it sits flush against the main window's
		// right edge, top-aligned.
		if (screenWindow != null) {
			Rectangle r = getBounds();
			screenWindow.setLocation(r.x + r.width, r.y);
			screenWindow.setVisible(true);
		}
	}

	// ---------------------------------------------------------------------------------------
	//		Window.
	// ---------------------------------------------------------------------------------------

	/** The main component takes the PC keys; the window closes through "Exit". */
	protected final void initWindow(Component main, Component screen, LaunchConfig config,
			DebugTable virtualKeyboards, DebugTable debugLabels) {
		// The bus listens on the frame and, when given, on the main component, which is made
		// focusable so it can receive key events.
		addKeyListener(bus);
		if (main != null) {
			main.addKeyListener(bus);
			main.setFocusable(true);
		}
		// Closing does nothing by itself; the listener sends the close through the Exit command,
		// so the position is saved and the decks are ejected.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				handle("Exit");
			}
		});
		// The window is resizable when the subclass allows it or when the screen is the main
		// component itself.
		setResizable(resizable || screen == main);
		pack();
		if (config.windowPosition != null) {
			setLocation(config.windowPosition);
		}
		// The default virtual keyboard is the table's current value; a positive config.virtualKey
		// is 1-based and overrides it, e.g. 2 picks index 1 and shows the keyboard at once.
		virtualIndex = virtualKeyboards == null ? 0 : virtualKeyboards.value;
		if (config.virtualKey > 0 && virtualKeyboards != null) {
			virtualIndex = config.virtualKey - 1;
			showVirtualKeyboard(true);
		}
	}

	protected final LayoutManager createLayout(Component c) {
		return new BorderLayout();
	}

	public void start() {
		// The CRT window is placed and shown, the machine starts, focus comes here so keys reach
		// the bus, and only then does the command file run.
		startDisplay();
		machine.start();
		requestFocus();
		runCommandFile(config.commandFile);
	}

	/** Each line of the command file is a menu command. */
	private void runCommandFile(File file) {
		// A null path or one that is not a regular file means no commands are run.
		if (file == null || !file.isFile()) {
			return;
		}
		try {
			BufferedReader in = Debug.openReader(file);
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// Each line is trimmed; blank lines and lines starting with // are skipped,
					// and the rest go through handle exactly as a menu action would.
					if ((line = line.trim()).length() != 0 && !line.startsWith("//")) {
						handle(line);
					}
				}
			} finally {
				// The reader is closed even when a command throws; read errors are only logged.
				in.close();
			}
		} catch (IOException ex) {
			Debug.error("CMD", ex);
		}
	}

	protected final String formatTitle(String name) {
		// E.g. a powered-off machine with name X gives the machine title followed by " - X [POWER
		// OFF]", and [BOOST] is appended while boost is active.
		return machine.getTitle() + " - " + name + (powered ? "" : " [POWER OFF]")
				+ (machine.isBoostActive() ? " [BOOST]" : "");
	}

	protected final void updateCursor() {
		if (cursorComponent != null) {
			cursorComponent.setCursor(cursors[cursorStep < 0 ? 0 : 1]);
		}
	}

	public void setTerminalShown(boolean shown) {
		if (terminalItem != null) {
			terminalItem.setSelected(shown);
		}
	}

	public void placeDialog(Window dialog, int side) {
		Rectangle r = getBounds();
		// Side 4 puts the dialog against the right edge at the same top; any other side puts it
		// below the frame, left-aligned.
		dialog.setLocation(side == 4 ? r.x + r.width : r.x, side == 4 ? r.y : r.y + r.height);
	}

	public void tracerClosed() {
		if (tracerGuiItem != null) {
			tracerGuiItem.setSelected(false);
		}
	}

	public void updateState(boolean running) {
		updateTitle();
		if (tracer != null) {
			tracer.refreshControls();
		}
	}

	/** The debugger configuration: labels, port names and marks for the trace. */
	public void setTraceFile(File file) {
		traceFile = file;
		// traceFile is kept so a tracer opened later uses the same file, and the monitor reloads
		// its debugger configuration from it at once.
		machine.getMonitor().loadDebugger(file);
	}

	// ---------------------------------------------------------------------------------------
	//		Keys.
	// ---------------------------------------------------------------------------------------

	/** A latching key line: -1 is the BS keyboard's SHIFT, -2 its CTRL. */
	public void setKeyLine(int line, boolean on) {
		// A line of -1 gives BS_STATUS and -2 gives BS_STATUS + 1, the same codes that LOCK:0 and
		// LOCK:1 press.
		int code = Keyboard.BS_STATUS - line - 1;
		if (on) {
			keys.press(code);
		} else {
			keys.release(code);
		}
	}

	protected final void resume() {
		machine.resume();
	}

	private void showVirtualKeyboard(boolean show) {
		// The dialog and its picture are built lazily on the first show with the current
		// virtualIndex; hiding before that builds nothing.
		if (virtualKeyboard == null && show) {
			virtualKeyboard = new JDialog(this, "Virtual Keyboard");
			virtualItem = createDeviceItem(keys, virtualIndex, config.keyLabels[virtualIndex],
					config.keyBackgrounds[virtualIndex]);
			virtualKeyboard.getContentPane().add(virtualItem);
			virtualKeyboard.pack();
			placeDialog(virtualKeyboard, 0);
		}
		if (virtualKeyboard != null) {
			virtualKeyboard.setVisible(show);
		}
		// The menu tick follows the dialog's state, also when the call comes from initWindow
		// rather than from the item.
		if (virtualKeyItem != null) {
			virtualKeyItem.setSelected(show);
		}
	}

	// ---------------------------------------------------------------------------------------
	//		Menu items the frame builds.
	// ---------------------------------------------------------------------------------------

	protected final JMenuItem createDialogItem(JMenu menu, String label, String command, String name) {
		JMenuItem item = MenuUtil.createItem(this, menu, translate(label), command, null);
		item.setToolTipText(name);
		return item;
	}

	protected final JCheckBoxMenuItem createDialogCheckItem(JMenu menu, String label, String command, File file,
			String key) {
		JCheckBoxMenuItem item = MenuUtil.createCheckItem(this, menu, translate(label), command, false);
		// The tooltip shows the file's path, while the visible label is shortened through
		// translate.
		item.setToolTipText(file.getPath());
		return item;
	}

	protected final JMenuItem createConfigItem(JMenu menu, String label, String command, File file, String key,
			boolean enabled) {
		JMenuItem item = MenuUtil.createItem(this, menu, translate(label), command, null);
		item.setToolTipText(file.getPath());
		item.setEnabled(enabled);
		return item;
	}

	protected final void addDisplayItem(JMenu menu, String label) {
		MenuUtil.createItem(this, menu, translate(label), "+Display", null);
	}

	protected final void addScreenItems(JMenu menu, LaunchConfig config) {
		JMenu size = new JMenu(translate("Screen Size"));
		MenuUtil.createRadioGroup(this, size, config.displayConfig, "Screen=");
		menu.add(size);
		JMenu mode = new JMenu(translate("Screen Mode"));
		MenuUtil.createRadioGroup(this, mode, config.displayMode, "ScreenMode=");
		menu.add(mode);
	}

	/** The tape volume and mute items; returns how many items it added. */
	protected final int addVolumeItems(JMenu menu, ButtonGroup group, int[] volume, boolean[] mute) {
		// The tape is channel 0, so its submenu has no PPI suffix and its starting level is
		// volume[0].
		return addChannelItems(menu, 0, group, volume[0], volume, mute);
	}

	protected final int addChannelItems(JMenu menu, int port, ButtonGroup group, int value, int[] volume,
			boolean[] mute) {
		// Port 0 gives "Volume"; port 1 gives "Volume : PPI A" and port 2 gives "Volume : PPI B".
		JMenu levels = new JMenu(translate("Volume") + (port == 0 ? "" : " : PPI " + (char) ('A' + port - 1)));
		// Level 0 is OFF; the radio commands take the form Volume<port>=<level>, which the handler
		// splits at the port digit.
		DebugTable table = new DebugTable(new String[] { "OFF", "1", "2", "3", "4", "5" }, volume[port]);
		for (java.util.Enumeration<javax.swing.AbstractButton> e = MenuUtil
				.createRadioGroup(this, levels, table, "Volume" + port + "=").getElements(); e.hasMoreElements();) {
			group.add(e.nextElement());
		}
		menu.add(levels);
		MenuUtil.createCheckItem(this, menu, translate("Mute"), "Mute" + port, mute[port]);
		// Two items are always added: the level submenu and the Mute check item.
		return 2;
	}

	/** The board choices of a PPI port; port 3 is the printer's. */
	protected final void addPortItems(JMenu menu, int port, ButtonGroup group, DebugTable boards) {
		// Port 3 commands start with PRN=, port 1 with PPI= and any other port with OPT=; the
		// handler maps PPI= to port 1 and OPT= to port 2.
		String prefix = port == 3 ? "PRN=" : port == 1 ? "PPI=" : "OPT=";
		for (java.util.Enumeration<javax.swing.AbstractButton> e = MenuUtil
				.createRadioGroup(this, menu, boards, prefix).getElements(); e.hasMoreElements();) {
			group.add(e.nextElement());
		}
	}

	protected final void addTapeItems(JMenu menu, LaunchConfig config, int drive) {
		// The drive's heading comes from config.tape at index drive * 2, e.g. drive 1 reads
		// tape[2], and it is shown disabled.
		JMenuItem title = new JMenuItem(config.tape[drive * 2]);
		title.setEnabled(false);
		menu.add(title);
		// The load and save commands are +Tape<drive>.load and +Tape<drive>.save; the handler
		// reads the drive digit at index 5 and the final word.
		MenuUtil.createItem(this, menu, translate("Load..."), "+Tape" + drive + ".load", null);
		MenuUtil.createItem(this, menu, translate("Save..."), "+Tape" + drive + ".save", null);
	}

	protected final void addTapeAction(JMenu menu, int drive) {
		// Play, stop and eject commands are Tape<drive>.<action>, with the drive digit at index 4.
		MenuUtil.createItem(this, menu, translate("Play"), "Tape" + drive + ".play", null);
		MenuUtil.createItem(this, menu, translate("Stop"), "Tape" + drive + ".stop", null);
		MenuUtil.createItem(this, menu, translate("Eject"), "Tape" + drive + ".eject", null);
	}

	/** Starts logging what the printer receives to the Printer (Data Log) file. */
	protected final void openPrinter() {
		// Any earlier log is closed first, so reopening never leaves two writers on the file.
		if (printerLog != null) {
			printerLog.close();
			printerLog = null;
		}
		if (printerItem != null && printerItem.isSelected()) {
			try {
				// The file is opened for appending with auto-flush, so each session adds to the
				// existing log.
				final PrintWriter log = new PrintWriter(new FileWriter(printerFile, true), true);
				printerLog = log;
				machine.attachPrinter(new Registry() {
					public void print(int value) {
						// Once printerLog is replaced or cleared, this callback writes nothing,
						// even if the machine still holds it.
						if (printerLog == log) {
							log.print((char) value);
							log.flush();
						}
					}
				});
				Debug.log("PRN", printerFile.getPath());
			} catch (IOException ex) {
				Debug.error("PRN", ex);
				// A file that cannot be opened unticks the printer item, so the menu shows logging
				// as off.
				printerItem.setSelected(false);
			}
		}
	}

	/** A board choice of PPI port 1 (A), 2 (B) or 3 (C, the printer). */
	protected final void handlePortCommand(int port, String command) {
		// Port 1 uses ppiPortA, port 2 uses ppiPortB, and any other value uses ppiPortC.
		DebugTable boards = port == 1 ? config.ppiPortA : port == 2 ? config.ppiPortB : config.ppiPortC;
		boards.setValue(Debug.getInt(command));
		M80Devices fitted = machine.getClockDevice().getBoards();
		// The log pairs the chosen label with the description of the board fitted on that port.
		Debug.log("PORT" + port, boards.labels[boards.value] + " : "
				+ (port == 1 ? fitted.board : port == 2 ? fitted.option : fitted.printer).getDescription());
	}

	// ---------------------------------------------------------------------------------------
	//		Commands.
	// ---------------------------------------------------------------------------------------

	public final void actionPerformed(ActionEvent e) {
		handle(e.getActionCommand());
	}

	private void handle(String command) {
		// applyOption always sees the command first, whatever it returns; then handleCommand
		// decides whether the frame's branch runs.
		applyOption(config, command);
		if (handleCommand(command)) {
			handleFrameCommand(command, selected(command));
		}
		// The title is refreshed after every command, whether it was handled or not.
		updateTitle();
	}

	/** The check state of the item that fired command, for items the frame keeps. */
	private boolean selected(String command) {
		// A command not fired by one of these items, or one whose item is null, yields false.
		JCheckBoxMenuItem[] items = { clearRamItem, boostItem, virtualKeyItem, touchPanelItem, blasterItem,
				printerItem, cursorItem, monitorGuiItem, tracerGuiItem, consoleAttributesItem, terminalItem };
		for (JCheckBoxMenuItem item : items) {
			if (item != null && command.equals(item.getActionCommand())) {
				return item.isSelected();
			}
		}
		return false;
	}

	private void handleFrameCommand(String command, boolean on) {
		// n is the number Debug.getInt reads from the command; the numbered branches below use it.
		int n = Debug.getInt(command);
		if (command.equals("RESET")) {
			// The first RESET while off powers on and starts the machine and relabels the item;
			// later ones halt and release it, clearing RAM when that item is ticked.
			if (!powered) {
				powered = true;
				resetItem.setText("RESET");
				machine.powerOn();
				machine.start();
			} else {
				machine.halt();
				machine.release(clearRamItem.isSelected());
			}
		} else if (command.equals("Boost")) {
			// The new flag reaches the machine through the attach supplier, and restart makes a
			// running loop pick it up.
			boost = on;
			restart();
		} else if (command.startsWith("Doubler=")) {
			// The radio index is offset by 2, e.g. index 0 gives a shift of -2 and index 2 a shift
			// of 0.
			machine.setBoostShift(n - 2);
			restart();
		} else if (command.startsWith("Smooth=")) {
			audio.setSmooth(n != 0);
		} else if (command.equals("+Display")) {
			File f = chooseColorMapFile(config.homeDir);
			if (f != null && machine.getDisplay() != null) {
				machine.getDisplay().loadColorMap(0, f);
			}
		} else if (command.startsWith("Screen=")) {
			// Index n means zoom n + 1, e.g. index 1 stores 200 in screenGeometry[0] and doubles
			// the screen size.
			config.screenGeometry[0] = (n + 1) * 100;
			resizeScreen(n + 1);
		} else if (command.startsWith("ScreenMode=")) {
			config.displayMode.setValue(n);
			currentDisplayMode = n;
			repaintAll();
		} else if (command.equals("Exit")) {
			exit();
		} else if (command.startsWith("Volume")) {
			// The port is the digit after "Volume", e.g. Volume1=3 sets port 1 to level 3; a muted
			// port keeps the stored level but plays at 0.
			int port = command.charAt(6) - '0';
			config.volume[port] = n;
			audio.setVolume(port, config.mute[port] ? 0 : n);
		} else if (command.startsWith("Mute")) {
			int port = command.charAt(4) - '0';
			// Mute toggles the stored flag rather than reading the item, then reapplies either the
			// stored level or 0.
			config.mute[port] = !config.mute[port];
			audio.setVolume(port, config.mute[port] ? 0 : config.volume[port]);
		} else if (command.equals("ResetKEY")) {
			keys.exit();
			for (int i = 0; lockItems != null && i < lockItems.length; i++) {
				lockItems[i].setSelected(false); // the reset released the locks
			}
		} else if (command.equals("+KEY")) {
			File f = MenuUtil.chooseFile(this, "Key Map", null, config.homeDir);
			if (f != null) {
				// The chosen map replaces keyMaps[0], and its entries are loaded at once.
				keyMaps[0] = f;
				loadKeyMap(f);
			}
		} else if (command.startsWith("LOCK:")) {
			// LOCK:n presses or releases key code BS_STATUS + n to match lockItems[n], e.g. LOCK:1
			// uses BS_STATUS + 1.
			int code = Keyboard.BS_STATUS + n;
			if (lockItems[n].isSelected()) {
				keys.press(code);
			} else {
				keys.release(code);
			}
		} else if (command.equals("VKEY")) {
			showVirtualKeyboard(on);
		} else if (command.startsWith("VKEY=")) {
			// The index is stored even before the keyboard exists, so the first show uses it; a
			// keyboard that is already built is redrawn and repacked at once.
			virtualIndex = n;
			if (virtualItem != null) {
				updateDeviceItem(virtualItem, n, config.keyLabels[n], config.keyBackgrounds[n]);
				virtualKeyboard.pack();
			}
		} else if (command.equals("+Typer.#INP")) {
			File f = MenuUtil.chooseFile(this, "Input File", null, config.homeDir);
			if (f != null) {
				typeFile(f);
			}
		} else if (command.equals("+Typer.PNL")) {
			// Ticking asks for a file, starting from the last one; a new file disposes the old
			// panel so it is rebuilt from that file, while cancelling or unticking hides the panel
			// and clears the tick.
			File f = on ? MenuUtil.chooseFile(this, "Touch Panel", null, touchPanelFile) : null;
			if (f != null) {
				touchPanelFile = f;
				if (touchPanel != null) {
					touchPanel.dispose();
					touchPanel = null;
				}
			}
			touchPanelItem.setSelected(f != null);
			showTouchPanel(f != null);
		} else if (command.startsWith("Typer=")) {
			config.typeSpeed.setValue(n);
		} else if (command.equals("Blaster")) {
			// The rate is FIRE_TICKS at the chosen Fire Rate, e.g. rate 2 gives 15 ticks; 0 turns
			// auto-fire off.
			keys.setFireRate(on ? FIRE_TICKS[config.blaster.value] : 0);
		} else if (command.startsWith("Blaster=")) {
			config.blaster.setValue(n);
			// A new rate takes effect only while the Blaster item is ticked.
			keys.setFireRate(blasterItem.isSelected() ? FIRE_TICKS[n] : 0);
		} else if (command.startsWith("+Tape")) {
			// The chooser uses the first extension filter; the drive is the digit after +Tape, and
			// the command's last word picks load or save.
			File f = MenuUtil.chooseFile(this, "Tape", MenuUtil.getExtensionFilters().get(0), config.homeDir);
			if (f != null) {
				CassetteDeck deck = machine.getTapeDeck(command.charAt(5) - '0');
				if (command.endsWith("load")) {
					deck.load(f);
				} else {
					deck.save(f);
				}
			}
		} else if (command.startsWith("Tape")) {
			CassetteDeck deck = machine.getTapeDeck(command.charAt(4) - '0');
			if (command.endsWith("eject")) {
				deck.eject();
			} else {
				// Any action other than eject sets the motor, which is on only for play.
				deck.setMotor(command.endsWith("play"));
			}
		} else if (command.startsWith("PPI=") || command.startsWith("OPT=")) {
			handlePortCommand(command.startsWith("PPI=") ? 1 : 2, command);
		} else if (command.equals("+PRN")) {
			// A chosen file replaces printerFile, the item's tick follows the choice, and the
			// command is passed on as PRN through handle.
			File f = on ? MenuUtil.chooseFile(this, "Printer (Data Log)", null, printerFile) : null;
			if (f != null) {
				printerFile = f;
			}
			printerItem.setSelected(f != null);
			handle("PRN");
		} else if (command.equals("Cursor")) {
			// Negating flips between the two cursors; a step of zero stays zero and keeps
			// cursors[1].
			cursorStep = -cursorStep;
			updateCursor();
		} else if (command.startsWith("Debug:")) {
			// Both the monitor and the machine get the item's state, and restart then lets a
			// running loop pick it up.
			machine.getMonitor().setTracing(debugItems[n].isSelected());
			machine.setTraceEnabled(debugItems[n].isSelected());
			restart();
		} else if (command.startsWith("Trace:")) {
			// Trace item 0 logs the bus's key codes; any other item switches the monitor's
			// register trace.
			if (n == 0) {
				bus.setTrace(traceItems[0].isSelected());
			} else {
				machine.getMonitor().setRegisterTrace(traceItems[n].isSelected());
			}
		} else if (command.equals("+DBG")) {
			// The chooser starts in the folder of the default debugger configuration, and a loaded
			// file is also sent to an open tracer.
			File f = MenuUtil.chooseFile(this, "Debugger Config", null, settings.getDebuggerPath().getParentFile());
			if (f != null) {
				setTraceFile(f);
				if (tracer != null) {
					tracer.loadFile(f);
				}
			}
		} else if (command.equals("Util:1")) {
			machine.showDebuggerNotice();
			machine.resume();
		} else if (command.equals("Util:2")) {
			machine.showMemoryMapNotice();
			machine.resume();
		} else if (command.equals("Util:4")) {
			// The positions are logged in the same MAIN= form that exit writes to the state file.
			Debug.log("Screen Pos.", "MAIN=" + getX() + "," + getY()
					+ (screenWindow == null ? "" : " CRT=" + screenWindow.getX() + "," + screenWindow.getY()));
		} else if (command.equals("Util:5")) {
			config.consoleAttributes = on;
			Debug.setAttributes(on);
		} else if (command.equals("Util:6")) {
			if (memoryDialog == null) {
				// The memory dialog is built once and afterwards only shown or hidden.
				memoryDialog = new MemoryDialog(this, machine);
			}
			memoryDialog.setVisible(on);
		} else if (command.equals("Util:7")) {
			// The first tick creates the tracer with the chosen trace file, or with the default
			// path when none was set, and the flag tells it which; later ticks show or hide it.
			if (on && tracer == null) {
				tracer = new TracerDialog(this, machine.getMonitor(),
						traceFile != null ? traceFile : settings.getDebuggerPath(), traceFile != null);
			} else if (tracer != null) {
				tracer.setVisible(on);
			}
		} else if (command.equals("Util:8")) {
			terminal.setVisible(on);
		} else if (command.equals("Continue")) {
			machine.resume();
		} else if (command.equals("+About")) {
			showAbout();
		} else {
			Debug.log("Command", "unknown : " + command);
		}
	}

	/** The run loop takes speed and trace settings as it starts: a running machine starts anew. */
	private void restart() {
		// A stopped machine is left alone.
		if (machine.isRunning()) {
			machine.halt();
			machine.resume();
		}
	}

	private void resizeScreen(int zoom) {
		if (cursorComponent != null) {
			// Zoom multiplies the base size, e.g. zoom 2 on 320 by 200 asks for 640 by 400, and
			// the window holding the screen is repacked to fit.
			cursorComponent.setPreferredSize(new java.awt.Dimension(screenWidth * zoom, screenHeight * zoom));
			Window w = SwingUtilities.getWindowAncestor(cursorComponent);
			if (w != null) {
				w.pack();
			}
		}
	}

	private void repaintAll() {
		if (cursorComponent != null) {
			cursorComponent.repaint();
		}
	}

	/** Types a text file into the machine at the Type Speed. */
	private void typeFile(File file) {
		try {
			// The whole file is read as UTF-8 and typed with each key held for TYPE_TICKS at the
			// Type Speed, e.g. 30 ticks at speed 0.
			keys.typeText(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"),
					TYPE_TICKS[config.typeSpeed.value]);
		} catch (IOException ex) {
			Debug.error("Typer.#INP", ex);
		}
	}

	/** A key map file: "PC key code<TAB>key" a line, where key is a BS key or a keypad key index. */
	private void loadKeyMap(File file) {
		try {
			BufferedReader in = Debug.openReader(file);
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// Fields are split on any whitespace, and Integer.decode accepts decimal or 0x
					// hex; lines with fewer than two fields or starting with // are skipped.
					String[] t = line.trim().split("\\s+");
					if (t.length >= 2 && !t[0].startsWith("//")) {
						keys.mapKey(Integer.decode(t[0]), Integer.decode(t[1]));
					}
				}
			} finally {
				in.close();
			}
			Debug.log("KEY", file.getPath());
		} catch (IOException | NumberFormatException ex) {
			Debug.error("KEY", ex);
		}
	}

	/** A window of buttons, one a line of the touch panel file; a button types its line. */
	private void showTouchPanel(boolean show) {
		if (show && touchPanel == null) {
			touchPanel = new JDialog(this, "Touch Panel");
			JPanel panel = new JPanel(new FlowLayout());
			List<String> lines = new ArrayList<String>();
			// A read error is logged, and the panel shows the lines read before it.
			try {
				BufferedReader in = Debug.openReader(touchPanelFile);
				try {
					String line;
					while ((line = in.readLine()) != null) {
						lines.add(line);
					}
				} finally {
					in.close();
				}
			} catch (IOException ex) {
				Debug.error("Typer.PNL", ex);
			}
			for (final String line : lines) {
				JButton b = new JButton(line);
				// Buttons cannot take focus, so clicking one leaves keyboard focus where it was.
				b.setFocusable(false);
				// Each press types its line plus a newline at the current Type Speed.
				b.addActionListener(e -> keys.typeText(line + "\n", TYPE_TICKS[config.typeSpeed.value]));
				panel.add(b);
			}
			touchPanel.getContentPane().add(panel);
			touchPanel.pack();
			placeDialog(touchPanel, 0);
		}
		if (touchPanel != null) {
			touchPanel.setVisible(show);
		}
	}

	/**
	 * Saves the window position (unless the ini is protected), stops the machine, finishes each
	 * deck's recording as Eject does and ends.
	 */
	private void exit() {
		File state = config.stateFile;
		// The state file is overwritten with a single MAIN=x,y line; a protected configuration
		// leaves it untouched.
		if (state != null && !config.protectedFlag) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(state));
				out.println("MAIN=" + getX() + "," + getY());
				out.close();
			} catch (IOException ex) {
				Debug.error("EXIT", ex);
			}
		}
		// The machine is stopped before the decks are ejected and the printer log is closed.
		machine.exit();
		// Drives are ejected from 0 upward until getTapeDeck returns null.
		for (int drive = 0; machine.getTapeDeck(drive) != null; drive++) {
			machine.getTapeDeck(drive).eject();
		}
		if (printerLog != null) {
			printerLog.close();
		}
		dispose();
		System.exit(0);
	}
}
