/*
 * Starts the emulator. It reads the arguments and prints the banner, exiting for -help or
 * -version, and picks the cfg file. It then checks the build, builds M80Config, applies the look
 * and feel, and opens and starts the machine window.
 */
package app.m80;

import hal8999.util.Utils;

import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;

public final class m80 {
    public static final String VERSION = Utils.formatBuild("1.1:20251231") + " (Ver. 1.0.20)";

    public static void main(String[] args) {
        // Error output is sent to standard output so both streams appear together on the console.
        System.setErr(System.out);
        File file = null;
        boolean showHelp = false;
        boolean showVersion = false;
        // Arguments starting with - are options, and unknown ones only produce a warning. Any
        // other argument is the cfg path; if several are given, the last one wins.
        for (int index = 0; index < args.length; index++) {
            if (args[index].startsWith("-")) {
                if (args[index].equals("-version")) {
                    showVersion = true;
                } else if (args[index].equals("-help")) {
                    showHelp = true;
                } else {
                    Utils.warnOption(args[index], "Unknown Option");
                }
            } else {
                try {
                    file = new File(args[index]).getCanonicalFile();
                } catch (IOException ex) {
                    Utils.logWarning(null, ex);
                }
            }
        }
        Utils.initConsole();
        Utils.println("+----------------------------------------------+");
        Utils.println(Utils.center("m80 - MP-80,85 / MY BASIC 4000 Emulator",
                "|                                              |"));
        Utils.println(Utils.center(VERSION, "|                                              |"));
        Utils.println(Utils.center("Copyright (c)2016-2025 Taro Sample",
                "|                                              |"));
        Utils.println("+----------------------------------------------+");
        if (showHelp) {
            Utils.println("");
            Utils.println("usage : java -jar [-java options] m80.jar [cfg] [-options]");
            Utils.println("");
            Utils.println("\tcfg\t\tcfg FileName (default : m80.cfg)");
            Utils.println("\t-version\tShow Version");
            Utils.println("\t-help\t\tShow This Document");
        }
        // Both -help and -version exit with status 1 after printing, before any cfg is read.
        if (showVersion || showHelp) {
            System.exit(1);
        }
        try {
            // With no cfg argument, _m80.cfg is used if it is readable; otherwise m80.cfg is used
            // without a check.
            if (file == null && !(file = new File("_m80.cfg").getCanonicalFile()).canRead()) {
                file = new File("m80.cfg").getCanonicalFile();
            }
        } catch (IOException ex) {
            Utils.logWarning(null, ex);
        }
        int buildStatus;
        // A result of 1 exits and 0 marks the build valid. Any other value continues with
        // buildValid false.
        if ((buildStatus = Utils.checkBuild("1.1:20251231")) == 1) {
            System.exit(1);
        }
        boolean buildValid = buildStatus == 0;
        M80Config config = new M80Config(file);
        // The cfg's look and feel is set before the window makes its components; an empty value
        // keeps the default, and a class that cannot be loaded is logged.
        if (config.lookAndFeel != null && config.lookAndFeel.length() != 0) {
            try {
                UIManager.setLookAndFeel(config.lookAndFeel);
            } catch (Exception ex) {
                Utils.logError(config.logTag, ex);
            }
        }
        MachineWindow frame = new MachineWindow(config, buildValid);
        frame.setVisible(true);
        frame.start();
    }

    private m80() {}
}
