/*
 * Builds the machine settings from a cfg file. The constructor fills defaults, calls loadConfig,
 * restores the window position from the state file, then picks one of nine models from which ROM
 * slots are filled. romSlot, parseEntry, resetOptions and parseOption replace the base class's
 * handling of ROM keys, entries and options. The chosen model then fixes the spec and memory map,
 * and the memory map's mode replaces the mode read from the cfg.
 */
package app.m80;

import app.m80.MachineConfig;
import hal8999.m80.hw.Keyboard;
import hal8999.m80.hw.Models;
import hal8999.util.ConfigException;
import hal8999.util.OptionList;
import hal8999.util.Utils;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class M80Config extends MachineConfig {
    /**
     * Extra ROM paths and load addresses, indexed 0 to 31. Both stay null until the first R_EX
     * entry that names a file, and they are allocated together.
     */
    private String[] extRomFiles;
    private long[] extRomAddresses;
    /**
     * selectModel sets each of these four only for its BS id (4 to 7). The matching base flag,
     * such as isMp80, is set too.
     */
    public boolean isMp80Bs;
    public boolean isMitec85aBs;
    public boolean isMp85Bs;
    public boolean isMp85Mk2Bs;

    public M80Config(File file) {
        super(file, "m80cfg", "./m80.cmd");
        // romSlot maps cfg keys to these slots: 0 R_80, 1 USR0, 3 R_8A, 4 R_85, 5 USR1, 6 USR2, 7
        // R_86, 8 R_4K, 9 R_BS, 10 USR3, 11 FONT. Only slots 0, 2 and 11 have defaults, so if the
        // cfg fills none of 3, 4, 7, 8 or 9 the plain MP-80 is chosen.
        romFiles = new String[]{"MP-80.ROM", null, "m80.jar", null, null, null, null, null, null, null, null, "MC6847.FON"};
        this.bsRomImage = Models.defaultImage(9);
        user3RomImage = Models.defaultImage(10);
        fontImage = Models.defaultImage(11);
        busBoard = new OptionList(new String[]{"== Null Board =="}, 0);
        optionBoard = new OptionList(new String[]{"== Null Board =="}, 0);
        printer = new OptionList(new String[]{"Printer"}, 0);
        // Each item gets a row of four ints: one row for the first group, then one row per bus
        // board, option board and printer item. The lists must exist first so their lengths are
        // known here.
        boardSettings = new int[][][]{new int[1][4], new int[busBoard.items.length][4], new int[optionBoard.items.length][4], new int[printer.items.length][4]};
        keypadMap = Keyboard.map(2);
        deviceNames = new String[2];
        deviceSlots = new int[2];
        Arrays.fill(deviceSlots, -1);
        // The ROM slots and mode read from the cfg drive the model choice and memory map below, so
        // loading must come first.
        loadConfig(file, "PPI", "OPT", "PRN");
        if (ignoreState) {
            stateFile = null;
        }
        // Restore the main window position ("MAIN=x,y") from the state file
        if (stateFile != null && stateFile.isFile()) {
            BufferedReader reader = null;
            try {
                reader = Utils.openReader(stateFile);
                String line;
                // Each MAIN= line is applied in turn, so the last valid one wins; for example
                // "MAIN=120,40" gives Point(120, 40). A number that fails to parse ends the loop
                // and is logged, and the position stays as earlier lines set it.
                while ((line = reader.readLine()) != null) {
                    if (line.length() != 0 && line.startsWith("MAIN=")) {
                        int comma;
                        // The comma is searched from index 5 to skip "MAIN=". A MAIN line without a
                        // comma clears any position read from an earlier line.
                        if ((comma = line.indexOf(',', 5)) == -1) {
                            windowPosition = null;
                            continue;
                        }
                        windowPosition = new Point(Integer.parseInt(line.substring(5, comma)),
                                Integer.parseInt(line.substring(comma + 1)));
                    }
                }
            } catch (IOException ex) {
                Utils.logError(null, ex);
            } catch (NumberFormatException ex) {
                Utils.logError(null, ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        Utils.logWarning(null, ex);
                    }
                }
            }
        }
        // The configured ROM slots decide which machine is emulated
        if (romFiles[8] == null) {
            if (romFiles[7] == null) {
                if (romFiles[4] == null) {
                    if (romFiles[3] == null) {
                        if (romFiles[9] == null) {
                            model = selectModel(0, "MP-80");
                            extPanel = null;
                            auxDevice = null;
                            flickerLevels.select(0);
                        } else {
                            // The BS models and MY BASIC 4000 keep extPanel and use keyboard maps
                            // 1 and 0 with a 256 by 192 screen. The other four models clear
                            // extPanel.
                            model = selectModel(4, "MP-80BS");
                            auxDevice = null;
                            keyboardMap = Keyboard.map(1);
                            keyboardAltMap = Keyboard.map(0);
                            flickerLevels.select(0);
                            screenWidth = 256;
                            screenHeight = 192;
                        }
                    } else if (romFiles[9] == null) {
                        model = selectModel(1, "MITEC-85A");
                        extPanel = null;
                        auxDevice = null;
                    } else {
                        model = selectModel(5, "MITEC-85A BS");
                        auxDevice = null;
                        keyboardMap = Keyboard.map(1);
                        keyboardAltMap = Keyboard.map(0);
                        screenWidth = 256;
                        screenHeight = 192;
                    }
                } else if (romFiles[9] == null) {
                    model = selectModel(2, "MP-85");
                    extPanel = null;
                    auxDevice = null;
                } else {
                    model = selectModel(6, "MP-85BS");
                    auxDevice = null;
                    keyboardMap = Keyboard.map(1);
                    keyboardAltMap = Keyboard.map(0);
                    screenWidth = 256;
                    screenHeight = 192;
                }
            } else if (romFiles[9] == null) {
                model = selectModel(3, "MP-85mkII");
                extPanel = null;
                auxDevice = null;
            } else {
                model = selectModel(7, "MP-85mkII BS");
                auxDevice = null;
                keyboardMap = Keyboard.map(1);
                keyboardAltMap = Keyboard.map(0);
                screenWidth = 256;
                screenHeight = 192;
            }
        } else {
            model = selectModel(8, "MY BASIC 4000");
            // For this model flickerLevels is null from here on. Any later use of it must check for
            // null.
            flickerLevels = null;
            auxDevice = null;
            keyboardMap = Keyboard.map(1);
            keyboardAltMap = Keyboard.map(0);
            screenWidth = 256;
            screenHeight = 192;
        }
        // The spec and memory map need the chosen model, and the memory map reads the cfg mode
        // before its own mode overwrites it. completeModel runs last.
        modelSpec = Models.spec(model);
        memoryMap = Models.memoryMap(model, mode);
        mode = memoryMap.mode;
        completeModel();
    }

    /**
     * Ids 4 to 7 are the BS forms of ids 0 to 3, so each sets its own flag and the base flag. For
     * example, id 5 sets isMitec85aBs and isMitec85a, while id 1 sets only isMitec85a. Id 8 sets
     * only isMyBasic.
     */
    private int selectModel(int id, String name) {
        isMp80Bs = id == 4;
        isMitec85aBs = id == 5;
        isMp85Bs = id == 6;
        isMp85Mk2Bs = id == 7;
        isMyBasic = id == 8;
        isMp80 = isMp80Bs || id == 0;
        isMitec85a = isMitec85aBs || id == 1;
        isMp85 = isMp85Bs || id == 2;
        isMp85mkII = isMp85Mk2Bs || id == 3;
        Utils.logSetting("m80cfg", name);
        return id;
    }

    protected final int romSlot(String key) {
        if (key.equals("R_80")) {
            return 0;
        }
        if (key.equals("USR0")) {
            return 1;
        }
        if (key.equals("R_8A")) {
            return 3;
        }
        if (key.equals("R_85")) {
            return 4;
        }
        if (key.equals("USR1")) {
            return 5;
        }
        if (key.equals("USR2")) {
            return 6;
        }
        if (key.equals("R_86")) {
            return 7;
        }
        if (key.equals("R_4K")) {
            return 8;
        }
        if (key.equals("R_BS")) {
            return 9;
        }
        if (key.equals("USR3")) {
            return 10;
        }
        if (key.equals("FONT")) {
            return 11;
        }
        return super.romSlot(key);
    }

    /**
     * Returns true for every key it recognises, including R_EX and INIT entries with an
     * out-of-range index, which are ignored. Other keys go to the base class. A token starting
     * with // counts as a comment, not a value.
     */
    protected final boolean parseEntry(String key, StringTokenizer tokenizer) throws ConfigException, IOException {
        if (key.equals("MODE")) {
            String value;
            // Integer.decode accepts decimal, 0x, # or leading-zero octal. A malformed value
            // throws NumberFormatException, which is not caught here.
            if (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).startsWith("//")) {
                // The mode is kept to 20 bits. A missing value gives 0xfffff, with every bit
                // set.
                mode = Integer.decode(value) & 0xfffff;
            } else {
                mode = 0xfffff;
            }
            return true;
        }
        if (key.equals("ENHANCE")) {
            // ENHANCE's single value is read and discarded, so the key never reaches the base
            // parser.
            if (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
            }
            return true;
        }
        if (key.startsWith("R_EX:")) {
            int index;
            // The index must be 0 to 31. A file path is resolved against baseDir, with an optional
            // address read by Long.decode that defaults to 0; for example, "ext.rom 0xC000" at
            // index 3 stores address 49152. An entry with no file clears its slot, if the arrays
            // exist.
            if ((index = Utils.parseIndex(key)) >= 0 && index < 32) {
                String value;
                if (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).startsWith("//")) {
                    if (extRomFiles == null) {
                        extRomFiles = new String[32];
                        extRomAddresses = new long[32];
                    }
                    extRomFiles[index] = Utils.resolvePath(baseDir, value);
                    String address;
                    if (tokenizer.hasMoreTokens() && !(address = tokenizer.nextToken()).startsWith("//")) {
                        extRomAddresses[index] = Long.decode(address);
                    } else {
                        extRomAddresses[index] = 0L;
                    }
                } else if (extRomFiles != null) {
                    extRomFiles[index] = null;
                    extRomAddresses[index] = 0L;
                }
                return true;
            }
            return true;
        }
        if (key.startsWith("INIT:")) {
            int index;
            // Same scheme as R_EX, with 64 slots in initFiles and initAddresses.
            if ((index = Utils.parseIndex(key)) >= 0 && index < 64) {
                String value;
                if (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).startsWith("//")) {
                    if (initFiles == null) {
                        initFiles = new String[64];
                        initAddresses = new long[64];
                    }
                    initFiles[index] = Utils.resolvePath(baseDir, value);
                    String address;
                    if (tokenizer.hasMoreTokens() && !(address = tokenizer.nextToken()).startsWith("//")) {
                        initAddresses[index] = Long.decode(address);
                    } else {
                        initAddresses[index] = 0L;
                    }
                } else if (initFiles != null) {
                    initFiles[index] = null;
                    initAddresses[index] = 0L;
                }
                return true;
            }
            return true;
        }
        if (key.startsWith("LED:")) {
            String value;
            if (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).startsWith("//")) {
                ledName = value;
            } else {
                ledName = null;
            }
            return true;
        }
        if (key.startsWith("HEX:")) {
            // Each HEX entry starts from no name and level -2, so nothing carries over from an
            // earlier HEX line. A -full token sets the level through Utils.getInt, and any other
            // token becomes the name, with the last one winning.
            hexName = null;
            hexFullLevel = -2;
            String value;
            while (tokenizer.hasMoreTokens() && !(value = tokenizer.nextToken()).startsWith("//")) {
                if (value.startsWith("-full")) {
                    hexFullLevel = Utils.getInt(value);
                    continue;
                }
                hexName = value;
            }
            return true;
        }
        return super.parseEntry(key, tokenizer);
    }

    protected final void resetOptions() {
        // The filter is switched off after the base reset, so it stays off unless -filter is given
        // again.
        super.resetOptions();
        filterEnabled = false;
    }

    protected final void parseOption(String option) {
        // -filter must match exactly. The other options are prefixes whose number, read by
        // Utils.getInt, selects an item in the matching list. Anything unmatched goes to the base
        // class.
        if (option.equals("-filter")) {
            filterEnabled = true;
            return;
        }
        if (option.startsWith("-flicker")) {
            flickerLevels.select(Utils.getInt(option));
            return;
        }
        if (option.startsWith("-bus")) {
            busBoard.select(Utils.getInt(option));
            return;
        }
        if (option.startsWith("-opt")) {
            optionBoard.select(Utils.getInt(option));
            return;
        }
        if (option.startsWith("-prn")) {
            printer.select(Utils.getInt(option));
            return;
        }
        super.parseOption(option);
    }
}
