/*
 * Round-trips data through emulated cassette decks using stub ROMs from stubs/, read relative to
 * the working directory: a block saved by the MP-85 monitor and a screen saved by the BS editor.
 * Each test attaches an AudioSource sampler, arms the deck with save, drives the ROM with key
 * presses, ejects, cold-resets, then loads the image back and checks memory.
 */
package hal8999.m80.machine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.gui.AudioSource;
import hal8999.core.CassetteDeck;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TapeTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Board board;

	@After public void stop() {
		if (board != null) board.machine.exit();
	}

	int[] memory() {
		try {
			return board.memory();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each key is held 30 ms and released for 30 ms before the next, in the given order.
	 */
	void keys(int... codes) throws InterruptedException {
		for (int c : codes) {
			board.machine.getController().press(c);
			Thread.sleep(30);
			board.machine.getController().release(c);
			Thread.sleep(30);
		}
	}

	/** The MP-85 stub saves 256 bytes from 7C00 to tape and loads them back after a cold reset. */
	@Test public void mp85SavesAndLoadsThroughItsTapePort() throws Exception {
		byte[] rom = Files.readAllBytes(Paths.get("stubs/mp85.rom"));
		int[] code = new int[rom.length];
		// Masking with 0xff turns Java's signed bytes back into 0-255 values for the Board
		// constructor.
		for (int i = 0; i < code.length; i++) code[i] = rom[i] & 0xff;
		board = new Board(dir.getRoot(), "R_85", "", code);
		board.machine.setSampler(AudioSource.open(board.config, board.machine.getClockDevice()));
		board.await("monitor", () -> memory()[0x83F0] == 0x00 && memory()[0x83F1] == 0x7C);
		File hex = new File(dir.getRoot(), "data.hex");
		StringBuilder sb = new StringBuilder();
		int[] data = new int[256];
		for (int line = 0; line < 16; line++) {
			// Checksum seed: record length 0x10 plus the address bytes 0x7C and line * 16, with
			// type 00 adding nothing; data bytes are added below and the record ends with the low
			// byte of the negated sum.
			int sum = 16 + 0x7C + line * 16;
			sb.append(String.format(":10%04X00", 0x7C00 + line * 16));
			for (int i = 0; i < 16; i++) {
				// Addition binds tighter than ^, so byte n of the block is n ^ 0x5A: 0x5A for byte
				// 0 and 0xA5 for byte 255.
				data[line * 16 + i] = line * 16 + i ^ 0x5A;
				sb.append(String.format("%02X", data[line * 16 + i]));
				sum += data[line * 16 + i];
			}
			sb.append(String.format("%02X%n", -sum & 0xff));
		}
		Files.write(hex.toPath(), sb.toString().getBytes("UTF-8"));
		board.machine.loadFile(hex);
		board.machine.resume();
		CassetteDeck deck = board.machine.getTapeDeck(0);
		File image = new File(dir.getRoot(), "data.cmt");
		deck.save(image);
		keys(0, 7, 0, 0, 19); // RUN 0700
		// At least 257 bytes means more than the 256-byte block was written; the image must then
		// begin with data[0], 0x5A.
		board.await("saved", () -> image.length() >= 257);
		deck.eject();
		assertEquals(0x5A, Files.readAllBytes(image.toPath())[0] & 0xff);
		board.machine.halt();
		board.machine.release(true);
		deck.load(image);
		keys(0, 7, 8, 0, 19); // RUN 0780
		board.await("loaded", () -> memory()[0x7CFF] == (0xFF ^ 0x5A));
		assertArrayEquals(data, Arrays.copyOfRange(memory(), 0x7C00, 0x7D00));
	}

	/** The BS editor saves its screen to the BS board's tape (CTRL+S, as .t88) and loads it back (CTRL+L). */
	@Test public void bsBoardSavesAndLoadsTheScreen() throws Exception {
		int[] ipl = { 0xC3, 0x00, 0x20 };
		// Made absolute because the cfg is written into the temporary folder, not the working
		// directory.
		File bs = new File("stubs/bs.rom").getAbsoluteFile();
		board = new Board(dir.getRoot(), "R_4K", "R_BS\t" + bs + "\n", ipl);
		board.machine.setSampler(AudioSource.open(board.config, board.machine.getClockDevice()));
		// 'B' & 0x3F is 0x42 & 0x3F = 2, the screen code the editor is awaited to write at 5C00.
		board.await("editor", () -> memory()[0x5C00] == ('B' & 0x3F));
		int a = hal8999.m80.hw.Keyboard.BS_KEYS + 22, ctrl = hal8999.m80.hw.Keyboard.BS_STATUS + 1;
		// a + 18, a + 11 and a + 2 are S, L and C, so a and a + 1 type A and B, stored as screen
		// codes 1 and 2 at 5C20 and 5C21.
		keys(a, a + 1);
		board.await("typed", () -> memory()[0x5C21] == 2);
		CassetteDeck deck = board.machine.getTapeDeck(0);
		File image = new File(dir.getRoot(), "screen.t88");
		deck.save(image);
		board.machine.getController().press(ctrl);
		keys(a + 18); // S
		board.machine.getController().release(ctrl);
		// Still held when the await starts, so 5C22 reaching 3 shows the editor took input again
		// after the save.
		board.machine.getController().press(a + 2); // C, typed once the save is done
		board.await("saved", () -> memory()[0x5C22] == 3);
		board.machine.getController().release(a + 2);
		deck.eject();
		assertEquals("PC-8801 Tape Image(T88)", new String(Files.readAllBytes(image.toPath()), 0, 23, "US-ASCII"));
		board.machine.halt();
		board.machine.release(true);
		// After the cold reset 5C20 must read 0x20, the space code, so the later 1 there can only
		// come from the tape.
		board.await("cleared", () -> memory()[0x5C20] == 0x20);
		board.machine.getController().press(ctrl);
		keys(a + 11); // L
		board.machine.getController().release(ctrl);
		deck.load(image);
		board.await("loaded", () -> memory()[0x5C20] == 1 && memory()[0x5C21] == 2);
	}
}
