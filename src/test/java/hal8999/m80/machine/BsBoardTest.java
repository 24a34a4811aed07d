/*
 * Tests the BS board's video, key input and memory map, and MP-86 serial, by running short
 * hand-built programs on Board and checking the frame buffer, printed output or saved memory
 * images. Each test keeps its Board in the field so the @After hook can exit the machine.
 */
package hal8999.m80.machine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BsBoardTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Board board;

	@After public void stop() {
		if (board != null) board.machine.exit();
	}

	/**
	 * Each call saves and parses a full 64K image, so an await on it repeats that work on every
	 * poll.
	 */
	int peek(int addr) {
		try {
			return board.memory()[addr];
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Glyph 1 is solid, so VRAM 5C00 = 01 in text mode lights the first cell in colour 9. */
	Board showGlyph(String slot, String extra) throws Exception {
		// Glyphs take 12 bytes each, so filling bytes 12-23 makes every row of glyph 1 solid.
		byte[] font = new byte[64 * 12];
		Arrays.fill(font, 12, 24, (byte) 0xFF);
		Files.write(new File(dir.getRoot(), "font.bin").toPath(), font);
		board = new Board(dir.getRoot(), slot, extra + "FONT\tfont.bin\n",
				0x3E, 0x92, 0xD3, 0x5B, 0x3E, 0x00, 0xD3, 0x5A, // BS PPI: C out, CPU access
				0x3E, 0x01, 0x32, 0x00, 0x5C, 0x3E, 0x10, 0xD3, 0x5A, 0x76); // 'A' at 5C00, text mode
		board.await("frame", () -> board.frames > 2);
		// With rows 256 entries apart, frame[0] and frame[7 + 256 * 11] are pixels (0,0) and
		// (7,11), opposite corners of an 8x12 cell.
		assertEquals(0xFF00FF00, board.frame[0]);
		assertEquals(0xFF00FF00, board.frame[7 + 256 * 11]);
		return board;
	}

	@Test public void mp80bsShowsVramTextInLoadedColours() throws Exception {
		showGlyph("R_80", "R_BS\tnone.rom\n");
		File map = new File(dir.getRoot(), "green.rgb");
		// The ten entries after the comment line put #123456 at index 9, the colour the glyph is
		// drawn in.
		Files.write(map.toPath(), "// colour map\n0\n0\n0\n0\n0\n0\n0\n0\n0\n#123456\n".getBytes("UTF-8"));
		board.machine.getDisplay().loadColorMap(0, map);
		board.await("new colour", () -> board.frame[0] == 0xFF123456);
	}

	@Test public void myBasicShowsVramText() throws Exception { showGlyph("R_4K", "R_BS\tnone.rom\n"); }

	@Test public void bsKeyIsReadThroughThePpi() throws Exception {
		board = new Board(dir.getRoot(), "R_80", "R_BS\tnone.rom\n", 0x31, 0x00, 0x0A,
				0x3E, 0x92, 0xD3, 0x5B, 0x3E, 0x02, 0xD3, 0x5A, // row 2
				0xDB, 0x58, 0xFE, 0xFF, 0xCA, 0x0B, 0x00, 0x32, 0x00, 0x09, 0x76); // wait for a key
		// Row 2, bit 3: the PPI read then returns 0xFF with bit 3 cleared, 0xF7, which the program
		// stores at 0900 once its wait ends.
		board.machine.getController().press(hal8999.m80.hw.Keyboard.BS_KEYS + 2 * 8 + 3);
		board.await("key", () -> peek(0x900) == 0xF7);
	}

	@Test public void mkIISerialSendsAndReceives() throws Exception {
		int[] rom = new int[0x40];
		int[] code = { 0x31, 0x00, 0x90, 0x3E, 0x4E, 0xD3, 0x65, 0x3E, 0x37, 0xD3, 0x65,
				0x3E, 0x41, 0xD3, 0x66, 0x3E, 0x0D, 0x30, 0xFB, 0x76 };
		// Copied to 0x34, the 8085 RST 6.5 vector; it stores the byte read from the serial port at
		// 8000.
		int[] rst65 = { 0xDB, 0x66, 0x32, 0x00, 0x80, 0x76 };
		System.arraycopy(code, 0, rom, 0, code.length);
		System.arraycopy(rst65, 0, rom, 0x34, rst65.length);
		board = new Board(dir.getRoot(), "R_86", "", rom);
		board.await("sent", () -> board.printed.indexOf("A") >= 0);
		board.await("halt", () -> board.machine.getMonitor().cpu(0).isHalted());
		// Bytes pushed into the handle given to setKeyboard arrive as serial input.
		board.keyboard.push(0x42);
		board.await("received", () -> peek(0x8000) == 0x42);
	}

	/** A memory file that runs from the VRAM on into the RAM loads both parts, on every BS map. */
	@Test public void loadAcrossVramKeepsTheRamPart() throws Exception {
		File hex = new File(dir.getRoot(), "both.hex");
		// Three Intel HEX records: one byte 41 at 5C00 in the VRAM, one byte 5A at 8000 in the
		// RAM, and the end record.
		Files.write(hex.toPath(), ":015C00004162\n:018000005A25\n:00000001FF\n".getBytes("UTF-8"));
		for (String slot : new String[] { "R_80", "R_8A", "R_85", "R_86", "R_4K" }) {
			board = new Board(dir.getRoot(), slot, "R_BS\tnone.rom\n", 0x76);
			board.machine.loadFile(hex);
			int[] m = board.memory();
			assertEquals(slot, 0x41, m[0x5C00]);
			assertEquals(slot, 0x5A, m[0x8000]);
			board.machine.exit();
		}
		// Cleared because each machine was already exited in the loop, so @After has nothing left
		// to stop.
		board = null;
	}

	/** 5E00-5FFF mirrors the VRAM at 5C00 while the CPU may reach it. */
	@Test public void vramMirrorFoldsOntoVram() throws Exception {
		board = new Board(dir.getRoot(), "R_85", "R_BS\tnone.rom\n", 0x3E, 0x92, 0xD3, 0x5B, 0x3E, 0x00, 0xD3, 0x5A,
				0x3E, 0x2A, 0x32, 0x05, 0x5E, 0x3A, 0x05, 0x5C, 0x32, 0x00, 0x80, 0x76);
		board.await("halt", () -> board.machine.getMonitor().cpu(0).isHalted());
		// Both checks expect 2A: the copy the program leaves at 8000 and the mirror address 5E05
		// itself, read back through the saved image.
		assertEquals(0x2A, peek(0x8000));
		assertEquals(0x2A, peek(0x5E05));
	}
}
