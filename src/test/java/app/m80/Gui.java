/*
 * Test helper that opens a MachineWindow from a stub config on the Swing thread and drives it the
 * way a user would: clicking keypad keys at positions read from the keyboard layout file, typing
 * key codes, running menu items and answering the file dialogs they open. It reads the running
 * machine through reflection and reads memory back by saving it to a hex file and parsing that
 * file. The static helpers poll with timeouts and short sleeps, so each action has time to take
 * effect before a test checks the result.
 */
package app.m80;

import hal8999.core.EmulatedDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Test helper: a MachineWindow on a stub cfg, driven through its components. */
final class Gui {
	final MachineWindow window;
	final File dir;

	Gui(String model, File dir) throws Exception {
		this(model, dir, true);
	}

	/**
	 * The model name picks stubs/<model>.cfg, relative to the working directory.
	 */
	Gui(String model, File dir, boolean powered) throws Exception {
		this(new File("stubs/" + model + ".cfg"), dir, powered);
	}

	Gui(File cfg, File dir, boolean powered) throws Exception {
		this.dir = dir;
		M80Config config = new M80Config(cfg);
		MachineWindow[] w = new MachineWindow[1];
		// Built and started on the Swing thread with invokeAndWait, so the window exists before
		// the constructor returns; the one-slot array carries it out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new MachineWindow(config, powered);
			w[0].setVisible(true);
			w[0].start();
		});
		window = w[0];
	}

	/** A window that the program opened. */
	Gui(MachineWindow window, File dir) {
		this.window = window;
		this.dir = dir;
	}

	/**
	 * Stops the machine first, then disposes every window, dialogs included, so the next test
	 * starts with none on screen.
	 */
	void close() throws Exception {
		machine().exit();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/**
	 * Reads a private field by reflection; a missing field surfaces as a RuntimeException.
	 */
	Object field(Class<?> type, Object of, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	EmulatedDevice machine() {
		return (EmulatedDevice) field(MachineWindow.class, window, "machine");
	}

	int[] memory() {
		try {
			File f = new File(dir, "mem.hex");
			machine().saveFile(f);
			machine().resume();
			int[] m = new int[65536];
			for (String line : Files.readAllLines(f.toPath())) {
				// Each record has its count in characters 1-2, its address in 3-6 and two hex
				// digits per byte from character 9, so ":02800000AABB..." puts 0xAA at 0x8000 and
				// 0xBB at 0x8001; the record type is not checked, and count-0 records add nothing.
				int n = Integer.parseInt(line.substring(1, 3), 16), a = Integer.parseInt(line.substring(3, 7), 16);
				for (int i = 0; i < n; i++) m[a + i] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
			}
			return m;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A file of text in the test's folder. */
	File write(String name, String text) throws java.io.IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	static byte[] read(File f) {
		try {
			// A missing file gives an empty array rather than an exception.
			return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call saves and parses the whole of memory again.
	 */
	int peek(int addr) {
		return memory()[addr];
	}

	/**
	 * Depth-first; the first match in component order wins.
	 */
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

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 8 seconds, then fails and names what it was waiting for.
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			Thread.sleep(20);
		}
	}

	static void click(Component c, int x, int y) throws Exception {
		// Press and release are each dispatched on the Swing thread, with a 100 ms pause after
		// each so the emulated key is seen held.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
					new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false)));
			Thread.sleep(100);
		}
	}

	/** Clicks the keys of the MP-85 keypad by their labels. */
	void keypad(String... labels) throws Exception {
		keys(find(window.getContentPane(), KeyboardPanel.class), "mp85", labels);
	}

	static void keys(Component panel, String layout, String... labels) throws Exception {
		for (String label : labels) {
			int[] k = key(layout, label);
			// Clicks 10 pixels inside the key's top-left corner taken from the layout file.
			click(panel, k[0] + 10, k[1] + 10);
		}
	}

	static int[] key(String layout, String label) throws Exception {
		// Only lines with six tab-separated fields count: x and y come first and the label is
		// sixth.
		for (String line : Files.readAllLines(new File("src/main/resources/res/keyboard/" + layout + ".txt").toPath())) {
			String[] t = line.split("\t");
			if (t.length == 6 && t[5].equals(label)) return new int[] { Integer.parseInt(t[0]), Integer.parseInt(t[1]) };
		}
		throw new AssertionError(label);
	}

	static void type(Component c, int key) throws Exception {
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
					new KeyEvent(c, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
			Thread.sleep(100);
		}
	}

	/** The menu item that fires command. */
	AbstractButton item(String command) {
		// Each top-level menu is searched in turn, submenus included.
		for (MenuElement m : window.getJMenuBar().getSubElements()) {
			AbstractButton b = item((JMenu) m, command);
			if (b != null) return b;
		}
		throw new AssertionError(command);
	}

	private static AbstractButton item(JMenu menu, String command) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				AbstractButton b = item((JMenu) c, command);
				if (b != null) return b;
			} else if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/** Runs a menu item; a file dialog it opens is answered with file. */
	void menu(String command, File file) throws Exception {
		press(item(command), file);
	}

	/** Presses a button; a file dialog it opens is answered with file. */
	static void press(AbstractButton b, File file) throws Exception {
		// invokeLater rather than invokeAndWait, because a modal file dialog opened by the click
		// would hold up the Swing thread until answered, and the answer comes from this thread
		// below.
		SwingUtilities.invokeLater(b::doClick);
		if (file != null) {
			JFileChooser chooser = showing(JFileChooser.class);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			});
		}
		// Gives the action 200 ms to take effect before the test carries on.
		Thread.sleep(200);
	}

	/** The component of type in a window on screen, once there is one. */
	static <T> T showing(Class<T> type) throws InterruptedException {
		Object[] found = new Object[1];
		await(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				// A window counts if it is of the type itself or holds a component of it.
				if (w.isShowing() && (found[0] = type.isInstance(w) ? w : find((Container) w, type)) != null) return true;
			}
			return false;
		});
		return type.cast(found[0]);
	}
}
