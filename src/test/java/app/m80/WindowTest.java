package app.m80;

import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window of each model on the stub ROMs; runs where there is a display (xvfb-run in CI). */
public class WindowTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Gui gui;

	@Before public void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After public void close() throws Exception {
		if (gui != null) gui.close();
	}

	Gui open(String model) throws Exception {
		return gui = new Gui(model, dir.getRoot());
	}

	int[] shown(LcdDisplay lcd) {
		return (int[]) gui.field(hal8999.app.gui.Display.class, lcd, "shownPatterns");
	}

	/** Pixels of color in the first text row of the CRT window. */
	int pixels(int color) {
		Object monitor = gui.field(MachineWindow.class, gui.window, "monitor");
		BufferedImage image = (BufferedImage) gui.field(hal8999.app.gui.PanelBase.class, monitor, "image");
		int n = 0;
		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 256; x++) {
				n += (image.getRGB(x, y) & 0xffffff) == color ? 1 : 0;
			}
		}
		return n;
	}

	@Test public void everyModelOpensAndRunsItsMonitor() throws Exception {
		String[] models = { "mp80", "mitec85a", "mp85", "mp85mk2", "mp80bs", "mitec85abs", "mp85bs", "mp85mk2bs", "mybasic" };
		int[] vars = { 0x9F0, 0x7FF0, 0x83F0, 0xFFF0, 0x9F0, 0x7FF0, 0x83F0, 0xFFF0, 0x9F02 };
		int[] start = { 0x0200, 0x1800, 0x7C00, 0x8000, 0x0200, 0x1800, 0x7C00, 0x8000, 0xFF };
		for (int i = 0; i < models.length; i++) {
			open(models[i]);
			int v = vars[i], word = i < 8 ? 1 : 0, expected = start[i];
			Gui.await(models[i], () -> (gui.peek(v) | gui.peek(v + word) << 8 * word) == expected);
			LcdDisplay lcd = Gui.find(gui.window.getContentPane(), LcdDisplay.class);
			if (lcd != null) {
				int[] digit = { 0x5B, 0x06, 0x07, 0x7F };
				int first = digit[i & 3];
				Gui.await("LED of " + models[i], () -> shown(lcd)[0] == first);
			}
			if (i >= 4) {
				// the BS editor's banner (MY BASIC), else the blocks of the CRT before text mode
				int color = i == 8 ? 0x00ff00 : 0xff8c00;
				Gui.await("CRT of " + models[i], () -> pixels(color) > 0);
			}
			close();
			gui = null;
		}
	}

	/** A STEP click on the MITEC-85A keypad, whose keys the monitor scans itself, runs one instruction. */
	@Test public void mitecStepClickRunsOneInstruction() throws Exception {
		open("mitec85a");
		gui.machine().loadFile(gui.write("prog.hex", ":05184000" + "3E1206343C" + "00\n")); // MVI A; MVI B; INR A
		gui.machine().resume();
		KeyboardPanel keypad = Gui.find(gui.window.getContentPane(), KeyboardPanel.class);
		Gui.keys(keypad, "mitec85a", "1", "8", "4", "0", "ADRS");
		for (int next : new int[] { 0x1842, 0x1844, 0x1845 }) {
			Gui.keys(keypad, "mitec85a", "STEP");
			Gui.await("step to " + Integer.toHexString(next), () -> (gui.peek(0x7FF0) | gui.peek(0x7FF1) << 8) == next);
		}
	}

	/** HEX -full1 drops the keypad for the full layout, which opens the first virtual keyboard. */
	@Test public void hexFullOpensTheVirtualKeyboard() throws Exception {
		java.io.File cfg = new java.io.File(dir.getRoot(), "full.cfg");
		java.nio.file.Files.write(cfg.toPath(), ("R_85\t" + new java.io.File("stubs/mp85.rom").getAbsolutePath()
				+ "\nR_BS\t" + new java.io.File("stubs/bs.rom").getAbsolutePath() + "\nHEX:\t-full1\n").getBytes("UTF-8"));
		gui = new Gui(cfg, dir.getRoot(), true);
		Gui.await("virtual keyboard", () -> {
			Object dialog = gui.field(hal8999.emu.gui.EmulatorFrame.class, gui.window, "virtualKeyboard");
			return dialog != null && ((java.awt.Window) dialog).isShowing();
		});
	}

	@Test public void keypadClickAndPcKeyReachTheProgram() throws Exception {
		open("mp85bs");
		gui.keypad("1");
		Gui.await("keypad entry", () -> gui.peek(0x83F2) == 1);
		gui.keypad("2", "0", "0", "0", "RUN"); // the BS editor
		Gui.await("editor", () -> gui.peek(0x9F00) == 0x20 && gui.peek(0x9F01) == 0x5C);
		Gui.type(gui.window, KeyEvent.VK_A);
		Gui.await("typed A", () -> gui.peek(0x5C20) == 1);
	}
}
