/*
 * JUnit tests that write config text into a temporary folder and check the fields M80Config fills
 * from it: the model chosen by the ROM slots, file and address entries, a section file,
 * command-line style options with a state file, and how a malformed number is reported. The write
 * and load helpers give each test a fresh m80.cfg.
 */
package app.m80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	File write(String name, String text) throws IOException {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	M80Config load(String text) throws IOException {
		return new M80Config(write("m80.cfg", text));
	}

	/**
	 * Slot text at index n must yield model n; each config opens with a comment line, so parsing
	 * has to skip it.
	 */
	@Test public void romSlotsPickTheNineModels() throws IOException {
		String[] slots = { "", "R_8A\ta.rom\n", "R_85\ta.rom\n", "R_86\ta.rom\n", "R_BS\tb.rom\n",
				"R_8A\ta.rom\nR_BS\tb.rom\n", "R_85\ta.rom\nR_BS\tb.rom\n", "R_86\ta.rom\nR_BS\tb.rom\n",
				"R_4K\tk.rom\nR_86\ta.rom\n" };
		for (int model = 0; model < 9; model++) {
			M80Config c = load("// model " + model + "\n" + slots[model]);
			assertEquals(model, c.model);
			assertEquals(model == 0 || model == 4, c.isMp80);
			assertEquals(model == 3 || model == 7, c.isMp85mkII);
			assertEquals(model == 8, c.isMyBasic);
		}
		// The third column is the file offset, and the file name is resolved against the config
		// file's folder.
		M80Config c = load("R_85\ta.rom\t0x100\n");
		assertEquals(new File(dir.getRoot(), "a.rom").getPath(), c.romFiles[4]);
		assertEquals(0x100L, c.romOffsets[4]);
	}

	@Test public void entriesAndSectionFile() throws IOException {
		// The Display entry names a section file whose PITCH and WINDOW entries must reach the
		// config.
		write("disp.txt", "PITCH\t120\nWINDOW\t-150\t1\n");
		M80Config c = load("R_EX:3\tx.rom\t0x10\nINIT:2\tinit.bin\t0x8000\nLED:\tled.png\n"
				+ "HEX:\t-full1\thex.png\nKEY:1\tbskey.png\t-bg=0x102030\nDisplay\tdisp.txt\nMODE\t0x3\n");
		assertEquals(new File(dir.getRoot(), "init.bin").getPath(), c.initFiles[2]);
		assertEquals(0x8000L, c.initAddresses[2]);
		assertEquals("led.png", c.ledName);
		assertEquals("hex.png", c.hexName);
		assertEquals(1, c.hexFullLevel);
		assertEquals("bskey.png", c.keyLabels[1]);
		assertEquals(0x102030, c.keyBackgrounds[1]);
		// Key 0 has no -bg option, so it keeps the -1 default.
		assertEquals(-1, c.keyBackgrounds[0]);
		assertEquals(120, c.pitch);
		assertEquals(-150, c.windowBounds[0]);
		assertEquals(3, c.mode);
	}

	@Test public void optionsAndStateFile() throws IOException {
		// The MAIN line of the state file supplies the window position checked below.
		File ini = write("state.ini", "MAIN=120,80\n");
		M80Config c = load("R_85\ta.rom\n-filter -flicker2 -bus0 -vkey1\n-INI\t" + ini.getName()
				+ "\n-CMD\trun.cmd\n");
		assertTrue(c.filterEnabled);
		assertEquals(2, c.flickerLevels.level);
		assertEquals(1, c.virtualKey);
		assertEquals(ini.getPath(), c.configFile.getPath());
		assertEquals(new File(dir.getRoot(), "run.cmd").getPath(), c.commandFile.getPath());
		assertFalse(c.protectedFlag);
		assertEquals(new Point(120, 80), c.windowPosition);
		// With *protect the protected flag is set and no state file is taken.
		c = load("-INI\t*protect\tnew.ini\n");
		assertTrue(c.protectedFlag);
		assertEquals(null, c.stateFile);
	}

	@Test public void malformedNumberReportsItsLine() throws IOException {
		// System.out is swapped for a buffer so the warning text can be checked, and it is
		// restored in finally even if load throws.
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			load("// first\nR_85\ta.rom\tzz\n");
		} finally {
			System.setOut(saved);
		}
		assertTrue(out.toString(), out.toString().contains("Line(2) : R_85\ta.rom\tzz"));
		// PPI and PRN given without a value leave their lists at level 0.
		M80Config c = load("R_85\ta.rom\nPPI\nPRN\t// no value: the Null board\n");
		assertEquals(2, c.model);
		assertEquals(0, c.busBoard.level);
		assertEquals(0, c.printer.level);
	}
}
