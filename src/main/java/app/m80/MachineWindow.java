/*
 * Specializes the generic emulator frame for an Upd8080Machine. It creates the machine from a
 * MachineConfig, places the LED display, CRT monitor, keypad and optional terminal in the window,
 * and builds every menu. The overridden hooks share instance state: initMachine sets machine,
 * hasMonitor and hasNmi, and createKeypad sets keyboard. buildMenus reads all of these, so those
 * hooks must run before it. buildMenus also fixes compactMenus, which then governs label
 * translation, the layout, and which menus hold the volume and port items. Menu actions arrive as
 * command strings in handleCommand, which turns them into machine calls or interrupt requests.
 */
package app.m80;

import hal8999.emu.gui.DefaultBus;
import app.gui.LaunchConfig;
import hal8999.emu.gui.MenuBar;
import hal8999.emu.gui.ScreenWindow;
import hal8999.emu.gui.DeviceItem;
import hal8999.emu.gui.EmulatorFrame;
import app.gui.TerminalDialog;
import hal8999.emu.gui.Bus;
import hal8999.core.EmulatedDevice;
import hal8999.emu.Messages;
import hal8999.core.Registry;
import hal8999.util.Debug;
import hal8999.util.DebugTable;
import hal8999.util.gui.MenuUtil;
import hal8999.m80.machine.Upd8080Machine;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.filechooser.FileFilter;

/**
 * Every hook casts its LaunchConfig to MachineConfig, so the frame works only when launched with
 * that subtype; any other config type throws ClassCastException.
 */
public final class MachineWindow extends EmulatorFrame {
  /**
   * Background of the compact keypad layout when isMp80 is set; other models in that layout use
   * darkPanelColor.
   */
  public static final Color lightPanelColor = new Color(0xB0, 0xC0, 0xA0);
  public static final Color panelColor = new Color(0x00, 0x50, 0x38);
  public static final Color darkPanelColor = new Color(0x00, 0x50, 0x38);
  /**
   * Assigned in the static initializer below, together with the remaining static finals.
   */
  public static final Color darkerPanelColor;
  public static final Color darkestPanelColor;

  /**
   * Registered once in the static initializer, with one description covering all three suffixes.
   */
  private static final String[] cassetteExtensions;

  /**
   * Used only by chooseColorMapFile, so the colour map dialog lists .rgb files.
   */
  private static final FileFilter colorMapFilter;

  static {
    darkerPanelColor = new Color(0x00, 0x28, 0x1C);
    darkestPanelColor = new Color(0x00, 0x28, 0x1C);
    cassetteExtensions = new String[]{".cmt", ".t88", ".cas"};
    colorMapFilter = MenuUtil.createFileFilter("rgb - Digital Color Map", ".rgb");
    // Runs once per class load, so every window of this class shares the registration; frameOwner
    // must be static inherited state, because it is used in a static context.
    MenuUtil.addExtensions(frameOwner,
        "cmt,t88,cas - CassetteTape Image",
        cassetteExtensions);
  }

  /**
   * immediately is passed unchanged to EmulatorFrame, which decides its effect.
   */
  public MachineWindow(final MachineConfig config, final boolean immediately) {
    super(config, immediately);
  }

  /**
   * Besides creating the machine, records which control interrupts exist; handleCommand reads
   * these flags to route MON and INT.
   */
  @Override
  protected final EmulatedDevice initMachine(final LaunchConfig config) {
    final MachineConfig c = (MachineConfig) config;
    machine = new Upd8080Machine(c);
    hasMonitor = c.hasMonitor;
    // An MP85mkII always gets NMI, even when hasNmi is off in its config.
    hasNmi = c.hasNmi || c.isMp85mkII;

    // The leading slash makes the lookup start at the classpath root instead of this class's
    // package.
    setIconImage(Toolkit.getDefaultToolkit().getImage(
        getClass().getResource("/res/m80.png")));

    return machine;
  }

  /**
   * A hexFullLevel above -2 marks a full hex keypad, and the level is then copied into
   * config.virtualKey. For example, -1 sets virtualKey to -1, while -2 leaves it untouched. The
   * keyboard table is built from c.model in both cases.
   */
  @Override
  protected final DebugTable createVirtualKeyboards(final LaunchConfig config) {
    final MachineConfig c = (MachineConfig) config;
    if (c.hexFullLevel > -2) {
      config.virtualKey = c.hexFullLevel;
    }
    return KeyboardPanel.createVirtualKeyboards(c.model);
  }

  @Override
  protected final void createKeypad(final LaunchConfig config, final Registry registry) {
    final MachineConfig c = (MachineConfig) config;
    // MY BASIC configs get no keypad and leave keyboard null, so buildMenus puts the monitor alone
    // in the content pane.
    if (!c.isMyBasic) {
      keyboard = new KeyboardPanel(this, registry, c);
    }
  }

  @Override
  protected final void buildMenus(
      final MenuBar menuBar, final LaunchConfig config, final DebugTable virtualKeyboards
  ) {
    final MachineConfig c = (MachineConfig) config;

    // An LED display exists only when flicker levels are configured; the LED menu and LED commands
    // check for null before using it.
    LcdDisplay lcd = null;
    if (c.flickerLevels != null) {
      lcd = new LcdDisplay(c);
    }

    // Without displayConfig, monitor stays null, so no CRT menu items, cursors or screen window
    // are created.
    if (config.displayConfig != null) {
      screenGeometry = config.screenGeometry;
      // a negative first value asks for a window of fixed size
      final boolean fixedSize = screenGeometry[0] < 0;
      if (fixedSize) {
        screenGeometry[0] = -screenGeometry[0];
      }
      // Rounds the width down to a multiple of 25 after the sign is removed: -212 becomes 212, and
      // 212 / 25 * 25 gives 200.
      screenGeometry[0] = screenGeometry[0] / 25 * 25;
      screenWidth = config.screenWidth;
      // heightScale is a percentage, and the multiplication comes before the integer division so
      // precision is kept: a height of 200 at 150 gives 300.
      screenHeight = config.screenHeight * config.heightScale / 100;
      displayMode = config.displayMode.value;
      currentDisplayMode = displayMode;
      // Adds the entries at indexes 2 and 4 of the geometry array to the screen width.
      totalWidth = screenWidth + screenGeometry[2] + screenGeometry[4];
      resizable = !fixedSize;
      monitor = new MonitorPanel(this, config.screenWidth, config.screenHeight, config);
      // MY BASIC gets no separate ScreenWindow; its monitor goes straight into the main content
      // pane below.
      if (!c.isMyBasic) {
        screenWindow = new ScreenWindow(this, monitor,
            createLayout(monitor), resizable, machine.getTitle());
      }
    }

    TerminalDialog terminal = null;
    // Only the MP85mkII gets a terminal. Setting super.terminal is what later makes the Utilities
    // menu add its terminal item.
    if (c.isMp85mkII) {
      terminal = new TerminalDialog(this);
      terminalTitle = "Terminal GUI";
      super.terminal = terminal;
    }

    // lcd, monitor and terminal may each be null here, and monitor fills both the second and third
    // argument.
    machine.connect(lcd, monitor, monitor, terminal);

    final Container contentPane = getContentPane();
    // Three layouts are possible. Without a keypad the monitor fills the pane. A full hex keypad
    // stacks the LED row above the keypad. Otherwise a compact panel with fixed gaps is used and
    // compactMenus is switched on.
    if (keyboard == null) {
      contentPane.setLayout(createLayout(monitor));
      contentPane.add(monitor);
    } else if (c.hexFullLevel > -2) {
      final Box box = Box.createVerticalBox();
      box.setOpaque(true);
      box.setBackground(keyboard.getBackground());
      final Box b = Box.createHorizontalBox();
      // The glue ahead of the LED pushes it to the right end of its row.
      b.add(Box.createGlue());
      b.add(lcd);
      box.add(b);
      box.add(keyboard);
      contentPane.add(box);
      setBackground(keyboard.getBackground());
    } else {
      // Only this layout sets compactMenus. Menu titles then get shorter, the Video and Sound
      // menus are dropped, and their items move into the System, Tape, PPI and Printer menus.
      compactMenus = true;
      final Color panelColor = c.isMp80 ? lightPanelColor : darkPanelColor;
      final Box box = Box.createVerticalBox();
      box.setOpaque(true);
      box.setBackground(panelColor);
      box.add(Box.createVerticalStrut(4));
      box.add(lcd);
      // isMp80 gets a 60-pixel gap between the LED and the keypad; other models get 12.
      box.add(Box.createVerticalStrut(c.isMp80 ? 60 : 12));
      box.add(keyboard);
      box.add(Box.createVerticalStrut(4));
      contentPane.add(box);
      setBackground(panelColor);
    }

    if (monitor != null) {
      // default, hidden and hand cursors for the screen
      cursorComponent = monitor;
      cursors = new Cursor[3];
      cursors[0] = Cursor.getDefaultCursor();
      cursors[1] = MenuUtil.createCursor(monitor, "/res/null.png", new Point(), "NULL");
      cursors[2] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      for (int i = 3; i < cursors.length; i++) {
        cursors[i] = null;
      }
      // Starting state for the inherited updateCursor: index 1 is the hidden cursor, and the step
      // is -1 when config.cursorVisible is set and 1 otherwise.
      cursorTimer = -2;
      cursorIndex = 1;
      cursorStep = config.cursorVisible ? -1 : 1;
      super.updateCursor();
    }

    // The result of machine.isRunning() at this point decides whether any volume or smooth-patch
    // items are built.
    final boolean hasSound = machine.isRunning();
    final String systemName = config.systemName != null ? config.systemName :
        compactMenus ? "Sys" : "System";
    // Adds a leading backslash when the name has none, so "System" becomes "\System"; the mnemonic
    // set below is that backslash.
    final JMenu systemMenu = new JMenu(systemName.indexOf('\\') < 0 ?
        "\\" + systemName : systemName);
    systemMenu.setMnemonic('\\');
    // Before power-up the label reads POWER ON, but the command is RESET either way.
    resetItem = MenuUtil.createItem(this, systemMenu, powered ? "RESET" : "POWER ON", "RESET", Color.red);
    clearRamItem = MenuUtil.createCheckItem(this, systemMenu, "Clear RAM", "RESET.clear", config.clearRam);
    if (c.modes.length > 0) {
      systemMenu.addSeparator();
      modeItems = MenuUtil.createModeItems(this, systemMenu, c.modes, "MODE:");
    }
    systemMenu.addSeparator();
    boostItem = MenuUtil.createCheckItem(this, systemMenu, "Boost", "Boost", boost);
    final JMenu overDriveMenu = new JMenu("Over Drive");
    doublerGroup = MenuUtil.createRadioGroup(this, overDriveMenu, config.doubler, "Doubler=");
    systemMenu.add(overDriveMenu);
    if (hasSound) {
      final JMenu smoothMenu = new JMenu("Smooth Patch");
      smoothGroup = MenuUtil.createRadioGroup(this, smoothMenu, config.smoothPatch, "Smooth=");
      systemMenu.add(smoothMenu);
    }
    // Compact mode has no Video menu, so the display items are placed here under CRT Display.
    if (compactMenus && monitor != null) {
      systemMenu.addSeparator();
      final JMenu displayMenu = new JMenu("CRT Display");
      addDisplayItem(displayMenu, "Display...");
      addScreenItems(displayMenu, config);
      systemMenu.add(displayMenu);
    }
    if (lcd != null) {
      systemMenu.addSeparator();
      final JMenu ledMenu = new JMenu("LED Display");
      ledFilterItem = MenuUtil.createCheckItem(this, ledMenu,
          "LED Filter", "LED.filter", c.filterEnabled);
      // isMp80 models get only the filter item; the other models can also pick a flicker level.
      if (!c.isMp80) {
        ledMenu.addSeparator();
        ledFlickerGroup = MenuUtil.createRadioGroup(this,
            ledMenu, c.flickerLevels, "LED.flicker=");
      }
      systemMenu.add(ledMenu);
    }
    systemMenu.addSeparator();
    MenuUtil.createItem(this, systemMenu, "Exit", "Exit", Color.red);
    menuBar.add(systemMenu);

    if (!compactMenus && monitor != null) {
      final JMenu videoMenu = new JMenu("Video");
      videoMenu.setMnemonic('V');
      addDisplayItem(videoMenu, "Display...");
      addScreenItems(videoMenu, config);
      menuBar.add(videoMenu);
    }

    if (!compactMenus && hasSound) {
      final JMenu soundMenu = new JMenu("Sound");
      soundMenu.setMnemonic('S');
      // enabled records whether the menu has content yet, so separators go only between groups and
      // an empty menu is disabled. Volume items count as content only when addVolumeItems returns
      // more than zero.
      boolean enabled = addVolumeItems(soundMenu,
          tapeVolume,
          config.volume,
          config.mute
      ) > 0;
      // A port whose length is 1 or less gets no channel items; ports B and C follow the same
      // rule.
      if (config.ppiPortA.length > 1) {
        if (enabled) soundMenu.addSeparator();
        addChannelItems(soundMenu, 1, portAVolume,
            config.ppiPortA.value, config.volume, config.mute);
        enabled = true;
      }
      if (config.ppiPortB.length > 1) {
        if (enabled) soundMenu.addSeparator();
        addChannelItems(soundMenu, 2, portBVolume,
            config.ppiPortB.value, config.volume, config.mute);
        enabled = true;
      }
      if (config.ppiPortC.length > 1) {
        if (enabled) soundMenu.addSeparator();
        addChannelItems(soundMenu, 3, portCVolume,
            config.ppiPortC.value, config.volume, config.mute);
        enabled = true;
      }
      soundMenu.setEnabled(enabled);
      menuBar.add(soundMenu);
    }

    final JMenu keyboardMenu = new JMenu(compactMenus ? "Key" : "Keyboard");
    keyboardMenu.setMnemonic('K');
    final boolean fullHexKeyboard = c.hexFullLevel > -2;
    MenuUtil.createItem(this, keyboardMenu, "Reset", "ResetKEY", null);
    keyboardMenu.addSeparator();
    // The dialog item shows the name of the first key map.
    keyMapItem = super.createDialogItem(keyboardMenu, "Key Map...", "+KEY", keyMaps[0].getName());
    // Without virtual keyboards, the lock, virtual keyboard and typer items are all left out. With
    // exactly one, a plain check item is used; with more, a submenu adds a radio group to pick
    // the layout.
    if (virtualKeyboards != null) {
      lockItems = MenuUtil.createModeItems(this, keyboardMenu, config.lockKeys, "LOCK:");
      // A full hex keypad gets no virtual keyboard items, but it still gets the lock and typer
      // items.
      if (!fullHexKeyboard) {
        if (virtualKeyboards.length == 1) {
          keyboardMenu.addSeparator();
          virtualKeyItem = MenuUtil.createCheckItem(this, keyboardMenu, "Virtual Keyboard", "VKEY", false);
        } else {
          keyboardMenu.addSeparator();
          final JMenu virtualKeyMenu = new JMenu("Virtual Keyboard");
          virtualKeyItem = MenuUtil.createCheckItem(this, virtualKeyMenu, "Show Keyboard", "VKEY", false);
          virtualKeyMenu.addSeparator();
          virtualKeyGroup = MenuUtil.createRadioGroup(this, virtualKeyMenu, virtualKeyboards, "VKEY=");
          keyboardMenu.add(virtualKeyMenu);
        }
      }
      keyboardMenu.addSeparator();
      MenuUtil.createItem(this, keyboardMenu, "\u2328 Input File...", "+Typer.#INP", null);
      keyboardMenu.addSeparator();
      touchPanelItem = super.createDialogCheckItem(keyboardMenu, "\u2328 Touch Panel...", "+Typer.PNL",
          settings.getTouchPanelPath(), "Typer.PNL");
      keyboardMenu.addSeparator();
      final JMenu typeSpeedMenu = new JMenu("\u2328 Type Speed");
      typeSpeedGroup = MenuUtil.createRadioGroup(this, typeSpeedMenu, config.typeSpeed, "Typer=");
      keyboardMenu.add(typeSpeedMenu);
    }
    // Auto-fire items exist only with a blaster config; the check item starts selected when its
    // value is above zero.
    if (config.blaster != null) {
      keyboardMenu.addSeparator();
      blasterItem = MenuUtil.createCheckItem(this, keyboardMenu, "Auto Blaster", "Blaster",
          config.blaster.value > 0);
      final JMenu fireRateMenu = new JMenu("Fire Rate");
      fireRateGroup = MenuUtil.createRadioGroup(this, fireRateMenu, config.blaster, "Blaster=");
      keyboardMenu.add(fireRateMenu);
    }
    menuBar.add(keyboardMenu);

    final JMenu tapeMenu = new JMenu("Tape");
    tapeMenu.setMnemonic('T');
    // Without a tape config the Tape menu stays in the bar, disabled.
    if (config.tape != null) {
      addTapeItems(tapeMenu, config, 0);
      tapeMenu.addSeparator();
      addTapeAction(tapeMenu, 0);
      // A second set of tape items is added only when tape[2] is non-null.
      if (config.tape[2] != null) {
        tapeMenu.addSeparator();
        addTapeItems(tapeMenu, config, 1);
        tapeMenu.addSeparator();
        addTapeAction(tapeMenu, 1);
      }
      // Compact mode has no Sound menu, so the tape volume is placed here instead.
      if (compactMenus && hasSound) {
        tapeMenu.addSeparator();
        addVolumeItems(tapeMenu,
            tapeVolume,
            config.volume,
            config.mute
        );
      }
    } else {
      tapeMenu.setEnabled(false);
    }
    menuBar.add(tapeMenu);

    final JMenu ppiMenu = new JMenu("PPI");
    ppiMenu.setMnemonic('P');
    boolean enabled = false;
    // In compact mode, channel volumes for ports A and B come first, followed by the port items;
    // enabled again controls the separators and whether the menu is disabled.
    if (compactMenus) {
      if (hasSound) {
        if (config.ppiPortA.length > 1) {
          addChannelItems(ppiMenu, 1, portAVolume,
              config.ppiPortA.value, config.volume, config.mute);
          enabled = true;
        }
        if (config.ppiPortB.length > 1) {
          if (enabled) ppiMenu.addSeparator();
          addChannelItems(ppiMenu, 2, portBVolume,
              config.ppiPortB.value, config.volume, config.mute);
          enabled = true;
        }
      }
    }
    if (config.ppiPortA.length > 1) {
      if (enabled) ppiMenu.addSeparator();
      addPortItems(ppiMenu, 1, portAItems, config.ppiPortA);
      enabled = true;
    }
    if (config.ppiPortB.length > 1) {
      if (enabled) ppiMenu.addSeparator();
      addPortItems(ppiMenu, 2, portBItems, config.ppiPortB);
      enabled = true;
    }
    ppiMenu.setEnabled(enabled);
    menuBar.add(ppiMenu);

    // && binds tighter than ||, so the menu always appears in full mode and appears in compact
    // mode only when a printer is configured.
    if (compactMenus && config.printer != null || !compactMenus) {
      final JMenu printerMenu = new JMenu(compactMenus ? "PRN" : "Printer");
      printerMenu.setMnemonic('P');
      if (config.printer != null) {
        printerItem = super.createDialogCheckItem(printerMenu, "Printer (Data Log)...", "+PRN",
            settings.getPrinterPath(), "PRN");
        if (compactMenus && hasSound) {
          // In compact mode the port C volume belongs in this menu, because there is no Sound
          // menu.
          if (config.ppiPortC.length > 1) {
            printerMenu.addSeparator();
            addChannelItems(printerMenu, 3, portCVolume,
                config.ppiPortC.value, config.volume, config.mute);
          }
        }
        if (config.ppiPortC.length > 1) {
          printerMenu.addSeparator();
          addPortItems(printerMenu, 3, printerItems, config.ppiPortC);
        }
      } else {
        // Reached only in full mode without a printer, which shows the menu disabled.
        printerMenu.setEnabled(false);
      }
      menuBar.add(printerMenu);
    }

    final JMenu utilitiesMenu = new JMenu(compactMenus ? "Util" : "Utilities");
    utilitiesMenu.setMnemonic('U');
    // cursorComponent is set only when a monitor exists, so the cursor toggle is left out
    // otherwise.
    if (cursorComponent != null) {
      cursorItem = MenuUtil.createCheckItem(this, utilitiesMenu, "Show Cursor", "Cursor", config.cursorVisible);
      utilitiesMenu.addSeparator();
    }
    debugItems = MenuUtil.createModeItems(this, utilitiesMenu, config.debugLevels, "Debug:");
    // The debug levels, debugger config, Monitor GUI and Tracer GUI items are all greyed out
    // unless debuggerEnabled is set.
    MenuUtil.setItemsEnabled(debugItems, debuggerEnabled);
    debuggerConfigItem = super.createConfigItem(utilitiesMenu, "Debugger Config...", "+DBG",
        settings.getDebuggerPath(), "DBG", debuggerEnabled);
    utilitiesMenu.addSeparator();
    traceItems = MenuUtil.createToggleItems(this, utilitiesMenu, config.traceOptions, "Trace:", true);
    utilitiesMenu.addSeparator();
    monitorGuiItem = MenuUtil.createCheckItem(this, utilitiesMenu, "Monitor GUI", "Util:6", false);
    monitorGuiItem.setEnabled(debuggerEnabled);
    tracerGuiItem = MenuUtil.createCheckItem(this, utilitiesMenu, "Tracer GUI", "Util:7", false);
    tracerGuiItem.setEnabled(debuggerEnabled);
    consoleAttributesItem = MenuUtil.createCheckItem(this, utilitiesMenu, "Console Attributes", "Util:5",
        config.consoleAttributes);
    MenuUtil.createItem(this, utilitiesMenu, "Dump RAM", "Util:1", null);
    MenuUtil.createItem(this, utilitiesMenu, "Show Memory Map", "Util:2", null);
    MenuUtil.createItem(this, utilitiesMenu, "Show Screen Pos.", "Util:4", null);
    if (super.terminal != null) {
      utilitiesMenu.addSeparator();
      terminalItem = MenuUtil.createCheckItem(this, utilitiesMenu, terminalTitle, "Util:8", false);
    }
    utilitiesMenu.addSeparator();
    MenuUtil.createItem(this, utilitiesMenu, "About...", "+About", null);
    menuBar.add(utilitiesMenu);

    menuBar.add(Box.createGlue());

    // The keypad, when present, takes the first argument; otherwise the monitor does.
    initWindow(
        keyboard == null ? monitor : keyboard,
        monitor, config, virtualKeyboards, Upd8080Machine.createDebugLabels(12));
  }

  @Override
  protected final String translate(final String label) {
    // Labels pass through unchanged in full mode; compact mode sends them through
    // Messages.translate.
    if (!compactMenus) {
      return label;
    }
    return Messages.translate(label);
  }

  @Override
  protected final boolean applyOption(final LaunchConfig config, final String option) {
    final MachineConfig c = (MachineConfig) config;
    // Returns whether the option was applied; only MODE: and LED.flicker= options are recognized,
    // and any other option returns false.
    if (option.startsWith("MODE:")) {
      return c.modes.selectMode(option);
    } else if (option.startsWith("LED.flicker=")) {
      return c.flickerLevels.setFlicker(option);
    }
    return false;
  }

  @Override
  protected final boolean handleCommand(final String command) {
    // Returns false for each command handled here and true for any other, including LED commands
    // other than the two below. Reset requests vector -1 without the immediate flag.
    if (command.equals("reset")) {
      requestInterrupt(-1, false);
    } else if (command.equals("MON")) {
      // MON prefers the monitor interrupt (-2) over NMI (-4) and does nothing when neither exists;
      // INT requests -3 only with a monitor.
      if (hasMonitor) {
        requestInterrupt(-2, true);
      } else if (hasNmi) {
        requestInterrupt(-4, true);
      }
    } else if (command.equals("INT")) {
      if (hasMonitor) {
        requestInterrupt(-3, true);
      }
    } else if (command.startsWith("MODE:")) {
      // The same index selects the machine flag and its check item, and the item is set to the
      // flag value returned by the toggle.
      final int i = Debug.parseModeIndex(command);
      final boolean b = machine.toggleFlag(i);
      if (modeItems[i] != null) {
        modeItems[i].setSelected(b);
      }
    } else if (command.startsWith("LED")) {
      if (command.equals("LED.filter")) {
        if (ledFilterItem != null) {
          ledFilterItem.setSelected(machine.toggleLedFilter());
        }
      } else if (command.startsWith("LED.flicker=")) {
        if (ledFlickerGroup != null) {
          // Ignored when no flicker group was built, as on isMp80 models or without an LED
          // display.
          machine.setLedFlicker(MenuUtil.parseValue(ledFlickerGroup, command));
        }
      } else {
        return true;
      }
    } else if (command.equals("PRN")) {
      // PRN opens the printer, while PRN= commands go to port 3, matching the port C items in the
      // Printer menu.
      openPrinter();
    } else if (command.startsWith("PRN=")) {
      handlePortCommand(3, command);
    } else {
      return true;
    }
    return false;
  }

  @Override
  protected final File chooseColorMapFile(final File dir) {
    // The dialog opens in dir and lists only .rgb files.
    return MenuUtil.chooseFile(this, "Display", colorMapFilter, dir);
  }

  @Override
  protected final void showAbout() {
    // Shows the program name and its VERSION constant in the About dialog.
    MenuUtil.showAboutDialog(this, "m80",
        "m80 - MP-80,85 / MY BASIC 4000 Emulator",
        m80.VERSION, "Copyright (c)2016-2025 Taro Yamada");
  }

  @Override
  protected final DeviceItem createDeviceItem(final Registry registry, final int terminalId,
                                        final String name, final int id) {
    // The keyboard path depends only on terminalId, while the colour depends on both terminalId
    // and id.
    return new KeyboardPanel(
        this, registry, KeyboardPanel.getKeyboardPath(terminalId),
        name, KeyboardPanel.resolveColor(terminalId, id)
    );
  }

  @Override
  protected final void updateDeviceItem(final DeviceItem deviceItem, final int terminalId,
                                  final String name, final int id) {
    // Applies the same path, name and colour rules as createDeviceItem to an existing item.
    deviceItem.update(KeyboardPanel.getKeyboardPath(terminalId),
        name, KeyboardPanel.resolveColor(terminalId, id));
  }

  @Override
  protected final void startDisplay() {
    // The keypad is initialised before the inherited display start.
    if (keyboard != null) {
      keyboard.init();
    }
    super.startDisplay();
  }

  @Override
  public final void requestInterrupt(final int vect, final boolean immediately) {
    // resume is called only when onControlKey returns false.
    if (!machine.onControlKey(vect, immediately)) {
      resume();
    }
  }

  @Override
  protected final Bus createBus(final Registry registry) {
    return new DefaultBus(registry);
  }

  @Override
  protected final void updateTitle() {
    // The main window gets the formatted program title, and the screen window, when one exists,
    // shows the machine's own title.
    setTitle(formatTitle("m80"));
    if (screenWindow != null) {
      screenWindow.setTitle(machine.getTitle());
    }
  }

  @Override
  protected final String labelWithShift(final String s, final boolean[] shifts) {
    // Only the first shift flag matters; a null array leaves the label unchanged.
    if (shifts != null && shifts[0]) {
      return s + " [SHIFT]";
    } else {
      return s;
    }
  }

  /**
   * Set in initMachine and used by every later hook and command.
   */
  private Upd8080Machine machine;
  /**
   * Null when the config has no displayConfig.
   */
  private MonitorPanel monitor;
  /**
   * Null for MY BASIC configs, which decides the layout and what is passed first to initWindow.
   */
  private KeyboardPanel keyboard;
  private boolean hasMonitor;
  private boolean hasNmi;

  /**
   * Set only by buildMenus, and only for the compact keypad layout.
   */
  private boolean compactMenus;

  /**
   * Built only when c.modes has at least one entry.
   */
  private JCheckBoxMenuItem[] modeItems;

  private JCheckBoxMenuItem ledFilterItem;
  /**
   * Null on isMp80 models or without an LED display; handleCommand checks for this before using
   * it.
   */
  private ButtonGroup ledFlickerGroup;

}
