/*
 * Launches m80 as a user would, in a separate JVM whose working folder is the temporary folder,
 * and checks its exit status and the text it prints. start builds the java command on
 * target/classes with main class app.m80.m80 and sends stdout and stderr to out.txt. output reads
 * that file back in full on every call, so tests poll it until an expected line shows.
 * lookAndFeelFromCfg also calls m80.main in this JVM and then restores the streams and the look
 * and feel.
 */
package app.m80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** m80 started as a user starts it: its own process, in a folder of its own. */
public class StartTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	Process start(String... args) throws Exception {
		// Four fixed words come first: the java launcher from java.home, -cp, the class folder and
		// the main class; the caller's args follow them.
		String[] command = new String[args.length + 4];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = new File("target/classes").getAbsolutePath();
		command[3] = "app.m80.m80";
		System.arraycopy(args, 0, command, 4, args.length);
		// Output goes to a file rather than a pipe, so the child is never blocked by unread output
		// and the text can still be read after it ends.
		return new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true)
				.redirectOutput(new File(dir.getRoot(), "out.txt")).start();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), "out.txt").toPath()), "UTF-8");
	}

	@Test public void versionAndHelpPrintTheBannerAndEndWithStatusOne() throws Exception {
		// One run takes two options: both the -version banner and the complaint about -bogus must
		// appear, and the status must be 1.
		Process p = start("-version", "-bogus");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output(), output().contains("1.1.20251231 (Ver. 1.0.20)"));
		assertTrue(output(), output().contains("Unknown Option : -bogus"));
		p = start("-help");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output(), output().contains("usage : java -jar"));
	}

	/** Swing.LookAndFeel builds the window in that look and feel; a class not found is logged. */
	@Test public void lookAndFeelFromCfg() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File cfg = new File(dir.getRoot(), "m80.cfg");
		Files.write(cfg.toPath(), "R_85\tnone.rom\nSwing.LookAndFeel\tno.such.Laf\n".getBytes("UTF-8"));
		Process p = start(cfg.getName());
		try {
			// Polls out.txt every 100 ms for up to 20 s until BIOS is printed, then expects the
			// failed class load to be logged under the m80cfg tag.
			long end = System.currentTimeMillis() + 20000;
			while (!output().contains("BIOS") && System.currentTimeMillis() < end) Thread.sleep(100);
			assertTrue(output(), output().contains("m80cfg          : java.lang.ClassNotFoundException: no.such.Laf"));
		} finally {
			// The window would otherwise stay open, so the process is stopped here.
			p.destroy();
		}
		Files.write(cfg.toPath(), ("R_85\tnone.rom\nSwing.LookAndFeel\t" + NimbusLookAndFeel.class.getName() + "\n")
				.getBytes("UTF-8"));
		LookAndFeel before = UIManager.getLookAndFeel();
		PrintStream out = System.out, err = System.err;
		try {
			// Runs in this JVM; Nimbus is built on Synth, so Synth in the menu bar's UI class name
			// shows that the cfg's look and feel was applied.
			m80.main(new String[] { cfg.getPath() });
			Gui gui = new Gui(Gui.showing(MachineWindow.class), dir.getRoot());
			String menuUi = gui.window.getJMenuBar().getUI().getClass().getName();
			gui.close();
			assertTrue(menuUi, menuUi.contains("Synth"));
		} finally {
			// m80.main may replace the streams and the look and feel, so they are restored for the
			// tests that follow.
			System.setOut(out);
			System.setErr(err);
			UIManager.setLookAndFeel(before);
		}
	}

	/** Without an argument a readable _m80.cfg is taken (its state file is _m80.ini). */
	@Test public void underscoreCfgIsTakenWhenReadable() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Files.write(new File(dir.getRoot(), "_m80.cfg").toPath(), "R_85\tnone.rom\n".getBytes("UTF-8"));
		// With no arguments, the _m80.cfg written in the working folder must be used, and the
		// output must then name the canonical path of _m80.ini.
		Process p = start();
		try {
			long end = System.currentTimeMillis() + 20000;
			while (!output().contains("MP-85") && System.currentTimeMillis() < end) Thread.sleep(100);
			assertTrue(output(), output().contains(new File(dir.getRoot(), "_m80.ini").getCanonicalPath()));
		} finally {
			p.destroy();
		}
	}
}
