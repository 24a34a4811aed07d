/*
 * Exercises the Utilities menu items and the dialogs they open on the stub ROMs. System.out is
 * captured into console so tests can poll the trace and log text the machine prints. display skips
 * the tests when there is no screen and swaps System.out; close restores it and shuts the Gui.
 * button polls the showing windows for a JButton with exact text through the recursive find, so a
 * dialog opened by a menu item can be driven once it appears.
 */
package app.m80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import app.gui.TracerDialog;
import hal8999.i8080.disasm.ControlPort;
import hal8999.util.swing.TerminalPane;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Utilities menu and its dialogs, run in the window on the stub ROMs. */
public class UtilitiesTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Gui gui;
	/**
	 * Collects everything printed during a test and keeps growing, so checks that need only new
	 * text remember a starting length.
	 */
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	PrintStream saved;

	@Before public void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Saved after the assumption, so a skipped test leaves saved null and close does not
		// restore anything.
		saved = System.out;
		// Autoflush makes each println visible to console() at once.
		System.setOut(new PrintStream(console, true));
	}

	@After public void close() throws Exception {
		if (saved != null) System.setOut(saved);
		if (gui != null) gui.close();
	}

	String console() {
		return console.toString();
	}

	static JButton button(String text) throws InterruptedException {
		// A one-element array lets the polling lambda hand the found button out.
		JButton[] b = new JButton[1];
		Gui.await(text, () -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				// b[0] is replaced for each window, so a null from one window does not end the
				// search.
				if (w.isShowing()) b[0] = find(w, text);
				if (b[0] != null) return true;
			}
			return false;
		});
		return b[0];
	}

	static JButton find(java.awt.Container c, String text) {
		for (java.awt.Component child : c.getComponents()) {
			// Searches depth-first through child containers; the first button whose text matches
			// exactly is returned.
			if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
			if (child instanceof java.awt.Container) {
				JButton b = find((java.awt.Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The cfg's Console.CPU#1 labels the trace's lines, also after a .dbg file is loaded. */
	@Test public void traceAndDebuggerConfigBreak() throws Exception {
		File cfg = new File(dir.getRoot(), "labels.cfg");
		// Console.CPU#1 gets three tab-separated values; the checks expect ;end at the end of
		// trace lines, [L] before disassembly lines and [T] before register lines.
		java.nio.file.Files.write(cfg.toPath(), ("R_85\t" + new File("stubs/mp85.rom").getAbsolutePath()
				+ "\nConsole.CPU#1\t;end\t[L]\t[T]\n").getBytes("UTF-8"));
		gui = new Gui(cfg, dir.getRoot(), true);
		// Debug:0 prints each instruction; the stub monitor's input at 0167 must appear with the
		// [L] prefix.
		gui.menu("Debug:0", null);
		Gui.await("trace", () -> console().contains("[L]0167 : DB 81       : IN   81H"));
		gui.menu("Trace:1", null);
		// Trace:1 adds a register line made of [T], a hex value, SP, PSW and then ;end.
		Gui.await("registers", () -> console().matches("(?s).*\n\\[T\\]0\\w+ SP:[^\n]* PSW:[^\n]*;end\n.*"));
		gui.menu("+DBG", gui.write("break.dbg", "// stop where RUN goes\nPC 7C00 1 0x101\n"));
		// The starting length keeps the last check to output printed after the .dbg file was
		// loaded.
		int mark = console().length();
		gui.keypad("RUN");
		Gui.await("break", () -> !gui.machine().isRunning());
		ControlPort cpu = gui.machine().getMonitor().cpu(0);
		assertEquals(0x7C00, cpu.getRegister(0)); // stopped before the marked instruction
		// Trace lines printed after the .dbg load must still carry the cfg's labels.
		assertTrue(console().substring(mark).matches("(?s).*\\[L\\]\\w+ : E9 +: PCHL[^\n]*;end\n.*"));
	}

	@Test public void monitorGuiShowsBanksAndMovesMemoryFiles() throws Exception {
		gui = new Gui("mp85", dir.getRoot());
		gui.keypad("5", "A", "INC");
		Gui.await("stored", () -> gui.peek(0x7C00) == 0x5A);
		gui.menu("Util:6", null);
		// The monitor dialog's text area and its Refresh button; after a refresh, the dump must
		// show the byte stored at 7C00.
		JTextArea text = Gui.showing(JTextArea.class);
		JButton refresh = button("Refresh");
		Gui.press(refresh, null);
		Gui.await("dump", () -> text.getText().contains("7C00 : 5A"));
		// Ticking the checkbox found in the dialog must switch the text to disassembly.
		Gui.press(Gui.showing(JCheckBox.class), null);
		Gui.await("disassembly", () -> text.getText().contains("JMP"));
		File image = new File(dir.getRoot(), "ram.hex");
		// Save writes memory to ram.hex, which a fresh machine then loads back.
		Gui.press(button("Save..."), image);
		Gui.await("saved", () -> image.length() > 0);
		gui.close();
		gui = new Gui("mp85", dir.getRoot());
		Gui.await("monitor", () -> gui.peek(0x83F1) == 0x7C);
		// The new machine must start without 5A at 7C00, or the load below would prove nothing.
		assertFalse(gui.peek(0x7C00) == 0x5A);
		gui.menu("Util:6", null);
		Gui.press(button("Load..."), image);
		Gui.await("loaded", () -> gui.peek(0x7C00) == 0x5A);
	}

	@Test public void monitorGuiLoadThatReadsNothingLeavesBankAndRuns() throws Exception {
		gui = new Gui("mp85", dir.getRoot());
		gui.keypad("5", "A", "INC");
		Gui.await("stored", () -> gui.peek(0x7C00) == 0x5A);
		gui.menu("Util:6", null);
		JComboBox<?> banks = Gui.showing(JComboBox.class);
		// Index 4 is the RAM bank at 7C00, which the loads below write to.
		SwingUtilities.invokeAndWait(() -> banks.setSelectedIndex(4)); // the RAM at 7C00
		// An empty file and a HEX record with non-hex digits must each be refused without stopping
		// the machine or changing 7C00.
		for (File f : new File[] { gui.write("empty.bin", ""), gui.write("bad.hex", ":027C0000GGHH00\n") }) {
			Gui.press(button("Load..."), f);
			// An empty task on the event thread waits until the load work already queued there has
			// run.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(f.getName(), gui.machine().isRunning());
			assertEquals(0x5A, gui.peek(0x7C00));
		}
		// A one-byte binary holding 0x11 shows that a good load still works into the same bank.
		Gui.press(button("Load..."), gui.write("good.bin", "\u0011"));
		Gui.await("loaded", () -> gui.peek(0x7C00) == 0x11);
	}

	@Test public void tracerGuiLoadsEditsAndSavesDebuggerConfig() throws Exception {
		gui = new Gui("mp85", dir.getRoot());
		// The dbg file is loaded through +DBG before the tracer opens, so the editor must start
		// with its text.
		File dbg = gui.write("marks.dbg", "PC 7C00 1 1\n");
		gui.menu("+DBG", dbg);
		gui.menu("Util:7", null);
		TracerDialog tracer = Gui.showing(TracerDialog.class);
		JTextPane editor = Gui.find(tracer.getContentPane(), JTextPane.class);
		Gui.await("loaded", () -> editor.getText().contains("PC 7C00"));
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor.getDocument().insertString(0, "// edited\n", null);
			} catch (javax.swing.text.BadLocationException e) {
				throw new RuntimeException(e);
			}
		});
		// Update must write the edited text back to marks.dbg.
		Gui.press(button("Update"), null);
		Gui.await("saved", () -> new String(Gui.read(dbg)).startsWith("// edited"));
		File other = gui.write("other.dbg", "MW 7C00 4 1\n");
		// After loadFile, other.dbg is the file that Update saves to.
		SwingUtilities.invokeAndWait(() -> tracer.loadFile(other)); // as a dropped file
		Gui.await("dropped", () -> editor.getText().contains("MW 7C00"));
		SwingUtilities.invokeAndWait(() -> editor.setText("MR 7C00 4 1\n"));
		other.delete();
		// With a folder in place of other.dbg the save fails, and Update must stay enabled.
		other.mkdir(); // the file can no longer be written
		Gui.press(button("Update"), null);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(button("Update").isEnabled()); // the edit is still unsaved
		// Loading a missing .dbg must disable the editor.
		gui.menu("+DBG", new File(dir.getRoot(), "missing.dbg"));
		Gui.await("unreadable file locks the editor", () -> !editor.isEnabled());
	}

	@Test public void terminalEchoesTypedText() throws Exception {
		gui = new Gui("mp85mk2", dir.getRoot());
		// On mp85mk2 the terminal shows on its own with the stub monitor's greeting, and Util:8
		// must be selected.
		TerminalPane pane = Gui.showing(TerminalPane.class); // the greeting opens it
		Gui.await("greeting", () -> pane.getText().contains("stub monitor"));
		assertTrue(gui.item("Util:8").isSelected());
		app.gui.TerminalDialog terminal = (app.gui.TerminalDialog) gui.field(hal8999.emu.gui.EmulatorFrame.class,
				gui.window, "terminal");
		// typeKey sends each character to the machine, which must echo it into the pane.
		for (char c : "HELLO".toCharArray()) terminal.typeKey(c);
		Gui.await("echo", () -> pane.getText().endsWith("HELLO"));
		// Choosing Util:8 again must hide the terminal.
		gui.menu("Util:8", null);
		assertFalse(pane.isShowing());
	}

	@Test public void noticesCursorAttributesAndAbout() throws Exception {
		gui = new Gui("mp85bs", dir.getRoot());
		// Each of the three items opens a JOptionPane, which is disposed here on the event thread
		// so the next one can open.
		for (String command : new String[] { "Util:1", "Util:2", "+About" }) {
			gui.menu(command, null);
			JOptionPane pane = Gui.showing(JOptionPane.class);
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		}
		// The console must then contain Util:1 and MemoryMap.
		Gui.await("notices", () -> console().contains("Util:1") && console().contains("MemoryMap"));
		gui.menu("Util:5", null); // console attributes: bold log tags
		gui.menu("Util:4", null);
		Gui.await("position", () -> console().contains("\u001b[1mScreen Pos.") && console().contains("MAIN="));
		Object monitor = gui.field(MachineWindow.class, gui.window, "monitor");
		java.awt.Cursor cursor = ((java.awt.Component) monitor).getCursor();
		gui.menu("Cursor", null);
		// Choosing Cursor must change the monitor's mouse cursor.
		assertFalse(cursor.equals(((java.awt.Component) monitor).getCursor()));
	}
}
