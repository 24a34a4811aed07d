package app.m80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import hal8999.core.EmulatedDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window of each model on the stub ROMs; runs where there is a display (xvfb-run in CI). */
public class WindowTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	MachineWindow window;

	@Before public void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After public void close() throws Exception {
		if (window != null) {
			machine().exit();
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	MachineWindow open(String model) throws Exception {
		M80Config config = new M80Config(new File("stubs/" + model + ".cfg"));
		SwingUtilities.invokeAndWait(() -> {
			window = new MachineWindow(config, true);
			window.setVisible(true);
			window.start();
		});
		return window;
	}

	EmulatedDevice machine() throws Exception {
		Field f = MachineWindow.class.getDeclaredField("machine");
		f.setAccessible(true);
		return (EmulatedDevice) f.get(window);
	}

	int[] memory() throws Exception {
		File f = new File(dir.getRoot(), "mem.hex");
		machine().saveFile(f);
		machine().resume();
		int[] m = new int[65536];
		for (String line : Files.readAllLines(f.toPath())) {
			int n = Integer.parseInt(line.substring(1, 3), 16), a = Integer.parseInt(line.substring(3, 7), 16);
			for (int i = 0; i < n; i++) m[a + i] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
		}
		return m;
	}

	static int[] shown(LcdDisplay lcd) {
		try {
			Field f = hal8999.app.gui.Display.class.getDeclaredField("shownPatterns");
			f.setAccessible(true);
			return (int[]) f.get(lcd);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Pixels of color in the first text row of the CRT window. */
	int pixels(int color) {
		try {
			Field f = hal8999.app.gui.PanelBase.class.getDeclaredField("image");
			f.setAccessible(true);
			java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) f.get(monitorPanel());
			int n = 0;
			for (int y = 0; y < 12; y++) {
				for (int x = 0; x < 256; x++) {
					n += (image.getRGB(x, y) & 0xffffff) == color ? 1 : 0;
				}
			}
			return n;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	MonitorPanel monitorPanel() throws ReflectiveOperationException {
		Field f = MachineWindow.class.getDeclaredField("monitor");
		f.setAccessible(true);
		return (MonitorPanel) f.get(window);
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type);
				if (t != null) return t;
			}
		}
		return null;
	}

	void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			Thread.sleep(20);
		}
	}

	int peek(int addr) {
		try {
			return memory()[addr];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test public void everyModelOpensAndRunsItsMonitor() throws Exception {
		String[] models = { "mp80", "mitec85a", "mp85", "mp85mk2", "mp80bs", "mitec85abs", "mp85bs", "mp85mk2bs", "mybasic" };
		int[] vars = { 0x9F0, 0x7FF0, 0x83F0, 0xFFF0, 0x9F0, 0x7FF0, 0x83F0, 0xFFF0, 0x9F02 };
		int[] start = { 0x0200, 0x1800, 0x7C00, 0x8000, 0x0200, 0x1800, 0x7C00, 0x8000, 0xFF };
		for (int i = 0; i < models.length; i++) {
			open(models[i]);
			int v = vars[i], word = i < 8 ? 1 : 0, expected = start[i];
			await(models[i], () -> (peek(v) | peek(v + word) << 8 * word) == expected);
			LcdDisplay lcd = find(window.getContentPane(), LcdDisplay.class);
			if (lcd != null) {
				int[] digit = { 0x5B, 0x06, 0x07, 0x7F };
				int first = digit[i & 3];
				await("LED of " + models[i], () -> shown(lcd)[0] == first);
			}
			if (i >= 4) {
				// the BS editor's banner (MY BASIC), else the blocks of the CRT before text mode
				int color = i == 8 ? 0x00ff00 : 0xff8c00;
				await("CRT of " + models[i], () -> pixels(color) > 0);
			}
			close();
			window = null;
		}
	}

	@Test public void keypadClickAndPcKeyReachTheProgram() throws Exception {
		open("mp85bs");
		KeyboardPanel keypad = find(window.getContentPane(), KeyboardPanel.class);
		click(keypad, 70, 150); // "1" of the keypad layout
		await("keypad entry", () -> peek(0x83F2) == 1);
		// 2 0 0 0 RUN starts the BS editor; then a PC key is typed into it
		int[][] keys = { { 122, 150 }, { 18, 150 }, { 18, 150 }, { 18, 150 }, { 226, 18 } };
		for (int[] k : keys) {
			click(keypad, k[0], k[1]);
		}
		await("editor", () -> peek(0x9F00) == 0x20 && peek(0x9F01) == 0x5C);
		type(window, KeyEvent.VK_A);
		await("typed A", () -> peek(0x5C20) == 1);
	}

	static void click(Component c, int x, int y) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
					new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false)));
			Thread.sleep(100);
		}
	}

	static void type(Component c, int key) throws Exception {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
					new KeyEvent(c, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
			Thread.sleep(100);
		}
	}
}
