/*
 * Drives each group of the machine window's menus through the Gui helper on the stub ROMs. Each
 * item is checked by its effect on emulated memory, on a display field read by name, on a window
 * or on a file. Every test builds its own Gui on the temporary folder and stores it in gui, which
 * close shuts after the test, and display skips every test when there is no screen. Most checks
 * poll with Gui.await because the machine runs on its own and a menu action shows later. The tape
 * test runs main in a second JVM to save a tape image, then loads that image in this process.
 */
package app.m80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import hal8999.m80.hw.Keyboard;
import hal8999.m80.machine.Controller;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The menu items, run in the window on the stub ROMs. */
public class MenuTest {
	/**
	 * Holds the written cfg, text, map, log and tape files and serves as each Gui's folder; a
	 * fresh folder is made for every test.
	 */
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Set by each test so close can shut the window even after a failed assertion; stays null when
	 * display skips the test.
	 */
	Gui gui;

	@Before public void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After public void close() throws Exception {
		if (gui != null) gui.close();
	}

	/**
	 * Reads the 16-bit little-endian counter the loaded program keeps at 7D00-7D01, so bytes 0x34
	 * and 0x12 give 0x1234.
	 */
	int counter() {
		int[] m = gui.memory();
		return m[0x7D00] | m[0x7D01] << 8;
	}

	@Test public void systemMenuPowerResetClearRamOverDriveBoost() throws Exception {
		gui = new Gui("mp85", dir.getRoot(), false);
		// Built with false, the machine must leave the monitor word at 83F0 unchanged for 300 ms,
		// until the RESET item, noted as power-on, is chosen.
		int before = gui.peek(0x83F0);
		Thread.sleep(300);
		assertEquals(before, gui.peek(0x83F0));
		gui.menu("RESET", null); // POWER ON
		// The monitor is up once 83F0-83F1 read 0x7C00, low byte first.
		Gui.await("monitor", () -> gui.peek(0x83F0) == 0 && gui.peek(0x83F1) == 0x7C);
		// The power-up contents of 7C10, which the clearing reset must bring back.
		int power = gui.peek(0x7C10);
		// Keypad entry of address 7C10 and data AB; the await below expects INC to store it.
		gui.keypad("7", "C", "1", "0", "ADRS", "A", "B", "INC");
		Gui.await("stored", () -> gui.peek(0x7C10) == 0xAB);
		// A plain reset keeps RAM, so AB must still be at 7C10 afterwards.
		gui.menu("RESET", null);
		Thread.sleep(300);
		assertEquals(0xAB, gui.peek(0x7C10));
		// Only RESET.clear followed by RESET must return 7C10 to its power-up value.
		gui.menu("RESET.clear", null);
		gui.menu("RESET", null);
		Gui.await("cleared", () -> gui.peek(0x7C10) == power);
		// a counter at 7D00, run from 7C00: Over Drive x4 counts about four times as fast
		gui.machine().loadFile(gui.write("count.hex", ":0A7C0000210000232200 7DC3037C5D\n".replace(" ", "")));
		gui.machine().resume();
		gui.keypad("RUN");
		// Two samples taken 100 ms apart give the counting rate at normal speed.
		int c1 = counter();
		Thread.sleep(100);
		// Subtraction binds before &, so the mask keeps the difference in 16 bits across a wrap:
		// going from 0xFFF0 to 0x0010 gives 0x0020, not a negative number.
		int slow = counter() - c1 & 0xffff;
		gui.menu("Doubler=4", null); // x4: a 16-bit counter stays short of wrapping in 0.1 s
		c1 = counter();
		Thread.sleep(100);
		int fast = counter() - c1 & 0xffff;
		// The x4 run must count more than 2.5 times the normal amount; with slow at 1000, fast
		// must exceed 2500, which leaves slack below the ideal 4000.
		assertTrue(slow + " " + fast, fast > slow * 5 / 2);
		gui.menu("Boost", null);
		// Boost must show in the window title.
		assertTrue(gui.window.getTitle().contains("BOOST"));
	}

	@Test public void ledMenuSetsFilterAndFlicker() throws Exception {
		gui = new Gui("mp85", dir.getRoot());
		// The LED display is found by type in the content pane; both LED items are checked through
		// fields declared in Display.
		LcdDisplay lcd = Gui.find(gui.window.getContentPane(), LcdDisplay.class);
		gui.menu("LED.filter", null);
		assertEquals(true, gui.field(hal8999.app.gui.Display.class, lcd, "filtered"));
		gui.menu("LED.flicker=2", null);
		assertEquals(2, gui.field(hal8999.app.gui.Display.class, lcd, "flickerLevel"));
	}

	@Test public void keyboardMenuTypesMapsAndHoldsKeys() throws Exception {
		gui = new Gui("mybasic", dir.getRoot());
		// The BS editor is running once 9F00 holds 0x20.
		Gui.await("editor", () -> gui.peek(0x9F00) == 0x20);
		// The #INP typer types the file's text; VRAM keeps letters as codes 1-26, so 'H' & 0x3F is
		// 8 and 'I' & 0x3F is 9.
		gui.menu("+Typer.#INP", gui.write("input.txt", "HI\n"));
		Gui.await("typed", () -> gui.peek(0x5C20) == ('H' & 0x3F) && gui.peek(0x5C21) == ('I' & 0x3F));
		// The map line sends PC key code 112, which is KeyEvent.VK_F1, to code 150, noted in the
		// file as the BS key A, so F1 must put A's code 1 into VRAM.
		gui.menu("+KEY", gui.write("keys.map", "// F1 is the BS key A\n112 150\n"));
		Gui.type(gui.window, KeyEvent.VK_F1);
		Gui.await("mapped key", () -> gui.peek(0x5C40) == 1);
		gui.menu("VKEY", null);
		KeyboardPanel vkey = null;
		// The virtual keyboard opens as another window; its KeyboardPanel is taken from the first
		// showing window other than the machine's.
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w != gui.window && vkey == null) vkey = Gui.find((Container) w, KeyboardPanel.class);
		}
		Gui.keys(vkey, "bskey", "B");
		// B, code 2, must land in the VRAM cell after A.
		Gui.await("virtual key", () -> gui.peek(0x5C41) == 2);
		Controller keys = gui.machine().getController();
		gui.menu("LOCK:0", null);
		// LOCK:0 must leave bit 0 of the controller status clear.
		assertEquals(0, keys.readStatus() & 1);
		gui.menu("Blaster", null);
		// C is pressed and never released; reaching 5C44 with C's code 3 takes repeats from the
		// auto-fire.
		keys.press(Keyboard.BS_KEYS + 24); // C, held: the auto-fire repeats it
		Gui.await("repeats", () -> gui.peek(0x5C44) == 3);
		gui.menu("ResetKEY", null);
		// After ResetKEY the status must read 0x3f, and the LOCK item must show unselected.
		assertEquals(0x3f, keys.readStatus());
		assertFalse(gui.item("LOCK:0").isSelected()); // the lock item shows the released lock
		gui.menu("Blaster", null); // auto-fire off: it would hide half of what is typed
		// After the PNL typer gets its file, clicking the first JButton found in a showing window,
		// on the event thread, must put OK into VRAM.
		gui.menu("+Typer.PNL", gui.write("panel.txt", "OK\n"));
		javax.swing.JButton button = null;
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && button == null) button = Gui.find((Container) w, javax.swing.JButton.class);
		}
		javax.swing.SwingUtilities.invokeAndWait(button::doClick);
		Gui.await("touch panel", () -> new String(toText(gui.memory())).contains("OK"));
	}

	/** VRAM as text (codes 1-26 are A-Z). */
	static String toText(int[] m) {
		// Scans the 512 cells 5C00-5DFF; a code below 32 is shifted up by 64, so 1 becomes 'A' and
		// 15 becomes 'O', while codes from 32 up are kept as they are.
		StringBuilder sb = new StringBuilder();
		for (int i = 0x5C00; i < 0x5E00; i++) sb.append((char) (m[i] < 32 ? m[i] + 64 : m[i]));
		return sb.toString();
	}

	@Test public void videoAndSoundMenus() throws Exception {
		gui = new Gui("mybasic", dir.getRoot());
		assertTrue(gui.item("Screen=0").isSelected()); // x1, the size the screen is drawn at
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < 14; i++) map.append(i == 10 ? "#123456\n" : "000000\n"); // 10: the text background
		gui.menu("+Display", gui.write("blue.rgb", map.toString()));
		java.awt.Component monitor = (java.awt.Component) gui.field(MachineWindow.class, gui.window, "monitor");
		BufferedImage image = (BufferedImage) gui.field(hal8999.app.gui.PanelBase.class, monitor, "image");
		// Pixel (0,0) must take the map's colour; getRGB adds the opaque alpha byte, which gives
		// 0xff123456.
		Gui.await("colour map", () -> image.getRGB(0, 0) == 0xff123456);
		// the window is wider than the picture, which is drawn unstretched
		BufferedImage shot = new BufferedImage(monitor.getWidth(), monitor.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Paints the monitor on the event thread into an image of its own size, then compares row
		// 4 across the 256 picture columns, so the picture must be drawn pixel for pixel.
		javax.swing.SwingUtilities.invokeAndWait(() -> monitor.paint(shot.getGraphics()));
		for (int x = 0; x < 256; x++) assertEquals("x=" + x, image.getRGB(x, 4), shot.getRGB(x, 4));
		int width = monitor.getPreferredSize().width;
		gui.menu("Screen=1", null);
		// Screen=1 must double the preferred width.
		assertEquals(width * 2, monitor.getPreferredSize().width);
		gui.menu("Volume0=5", null);
		// Volume0=5 must show in property text 0 of the clock device.
		assertEquals("Volume : 5", gui.machine().getClockDevice().getPropertyText(0));
	}

	/** A .t88 image saved by the tape menu is complete once Exit ends the program, and loads back. */
	@Test public void tapeMenuSavesAndLoads() throws Exception {
		// The cfg names the stub ROM under R_85 by its absolute path.
		File cfg = new File(dir.getRoot(), "mp85.cfg"), out = new File(dir.getRoot(), "out.txt");
		java.nio.file.Files.write(cfg.toPath(),
				("R_85\t" + new File("stubs/mp85.rom").getAbsolutePath() + "\n").getBytes("UTF-8"));
		// Runs this class's main in a new JVM on the same class path, with stdout and stderr
		// merged into out.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MenuTest.class.getName(), cfg.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			// Waits up to 30 s for the child to end; destroyForcibly in finally stops it if it
			// hangs.
			assertTrue("exit", p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
		// Exit status 0 means the Exit item ended the child, because main's own exit uses 2; the
		// child's output becomes the failure message.
		assertEquals(new String(Gui.read(out)), 0, p.exitValue());
		// A second machine on the same cfg loads the saved ram.t88 and must find 42 back at 7C00.
		gui = new Gui(cfg, dir.getRoot(), true);
		Gui.await("monitor", () -> gui.peek(0x83F0) == 0 && gui.peek(0x83F1) == 0x7C);
		gui.menu("Boost", null); // the tape runs in emulated time; flat out it is quick
		gui.menu("+Tape0.load", new File(dir.getRoot(), "ram.t88"));
		// RUN at 0780 must restore 42 at 7C00 from the tape image.
		gui.keypad("7", "8", "0", "RUN");
		Gui.await("loaded", () -> gui.peek(0x7C00) == 0x42);
	}

	/** tapeMenuSavesAndLoads' first program: stores 42 at 7C00, saves it to ram.t88 (RUN 0700) and exits. */
	public static void main(String[] args) throws Exception {
		// The cfg's folder is also the Gui's folder, so ram.t88 is written next to the cfg, where
		// the parent test looks for it.
		File cfg = new File(args[0]);
		Gui gui = new Gui(cfg, cfg.getParentFile(), true);
		// The keypad stores 42 at 7C00, which the await then confirms.
		gui.keypad("4", "2", "INC", "DEC");
		Gui.await("stored", () -> gui.peek(0x7C00) == 0x42);
		gui.menu("Boost", null);
		gui.menu("+Tape0.save", new File(cfg.getParentFile(), "ram.t88"));
		gui.keypad("7", "0", "0", "RUN");
		// The save is done once 83F2-83F3 both read zero.
		Gui.await("saved", () -> gui.peek(0x83F2) == 0 && gui.peek(0x83F3) == 0); // the monitor's entry, cleared
		gui.menu("Exit", null);
		// If Exit has not ended the JVM within 10 s, status 2 fails the parent's check for 0.
		Thread.sleep(10000); // Exit ends the program
		System.exit(2);
	}

	@Test public void printerLogsWhatTheMachinePrints() throws Exception {
		gui = new Gui("mp85mk2", dir.getRoot());
		File log = new File(dir.getRoot(), "printer.log");
		// +PRN sends printer output to the log file; a key typed into the terminal dialog, taken
		// from the frame's terminal field, must then appear in that log.
		gui.menu("+PRN", log);
		app.gui.TerminalDialog terminal = (app.gui.TerminalDialog) gui.field(hal8999.emu.gui.EmulatorFrame.class,
				gui.window, "terminal");
		terminal.typeKey('X');
		Gui.await("logged", () -> new String(Gui.read(log)).contains("X"));
	}
}
