/*
 * Checks the trainer boards' LED digits, key matrices, keyboard controller, control keys, resets,
 * single-step trap and memory map, each by starting a Board on a slot with a tiny program and
 * polling LEDs or memory until the expected value shows. One test exercises RstController alone,
 * without a machine.
 */
package hal8999.m80.machine;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainerTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Board board;

	@After public void stop() {
		if (board != null) board.machine.exit();
	}

	Board start(String slot, int... rom) throws Exception {
		return board = new Board(dir.getRoot(), slot, "", rom);
	}

	void awaitDigit(int row, int pattern) throws InterruptedException {
		// Checks the length first because shown starts empty and changes only when the LED buffer
		// is copied.
		board.await("LED row " + row, () -> board.shown.length > row && board.shown[row] == pattern);
	}

	@Test public void mp80LightsDigitAndReadsKey() throws Exception {
		start("R_80", 0x3E, 0x90, 0xD3, 0x03, 0x3E, 0x05, 0xD3, 0x02, // A in, B and C out; C = 5
				0x3E, 0x7F, 0xD3, 0x01, 0x3E, 0xFF, 0xD3, 0x01, // strobe digit 0
				0x3E, 0x7F, 0xD3, 0x01, 0xDB, 0x00, 0x32, 0x00, 0x09, 0xC3, 0x08, 0x00); // key line 7
		awaitDigit(0, 0x6D);
		board.machine.getController().press(7 * 8 + 2);
		board.await("key", () -> { try { return board.memory()[0x900] == 0xFB; } catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test public void mitecLightsLatchedDigitAndReadsKey() throws Exception {
		start("R_8A", 0x3E, 0x80, 0xD3, 0x7F, 0x3E, 0x92, 0xD3, 0x7C, // all out; segments of 5
				0x3E, 0x20, 0xD3, 0x7E, // column of digit 0
				0x3E, 0x88, 0xD3, 0x7F, 0x3E, 0x01, 0xD3, 0x7E, 0xDB, 0x7E, 0x32, 0x00, 0x7F, // C high in
				0xC3, 0x00, 0x00);
		awaitDigit(0, 0x6D);
		board.machine.getController().press(0 * 8 + 1);
		board.await("key", () -> { try { return board.memory()[0x7F00] == 0xD1; } catch (Exception e) { throw new RuntimeException(e); } });
	}

	/**
	 * Shared by the MP-85 and MP-85 mkII slots, which run the same program on the same port
	 * numbers.
	 */
	void keyboardController(String slot) throws Exception {
		start(slot, 0x3E, 0x90, 0xD3, 0x81, 0x3E, 0x92, 0xD3, 0x80, // display RAM 0 = 5
				0xDB, 0x81, 0xE6, 0x07, 0xCA, 0x08, 0x00, // wait for a key
				0x3E, 0x40, 0xD3, 0x81, 0xDB, 0x80, 0x32, 0x00, 0x80, 0x76); // read FIFO
		awaitDigit(5, 0x6D);
		// The key code 0x12 is expected unchanged from the FIFO at 8000.
		board.machine.getController().press(0x12);
		board.await("key", () -> { try { return board.memory()[0x8000] == 0x12; } catch (Exception e) { throw new RuntimeException(e); } });
	}

	@Test public void mp85KeyboardController() throws Exception { keyboardController("R_85"); }

	@Test public void mp85mkIIKeyboardController() throws Exception { keyboardController("R_86"); }

	int peek(int addr) {
		try {
			return board.memory()[addr];
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test public void mp80MonitorKeyTakesRst7() throws Exception {
		int[] rom = new int[0x40];
		int[] code = { 0x31, 0x00, 0x0A, 0xFB, 0x76 };
		int[] rst7 = { 0x3E, 0x77, 0x32, 0x00, 0x09, 0x76 };
		System.arraycopy(code, 0, rom, 0, code.length);
		// Copied to 0x38, the RST 7 vector; the handler stores 77 at 0900 so the test can see it
		// ran.
		System.arraycopy(rst7, 0, rom, 0x38, rst7.length);
		start("R_80", rom);
		board.await("halt", () -> board.machine.getMonitor().cpu(0).isHalted());
		// Control key -2, pressed while the CPU is halted, must enter the RST 7 handler on R_80.
		board.machine.onControlKey(-2, true);
		board.await("RST 7", () -> peek(0x900) == 0x77);
	}

	void intAndMonKeys(String slot, int ram) throws Exception {
		int[] rom = new int[0x40];
		int[] code = { 0x31, ram & 0xff, ram >> 8, 0x3E, 0x08, 0x30, 0xFB, 0x76 };
		System.arraycopy(code, 0, rom, 0, code.length);
		// Both handlers store into the page below ram: for ram 0x8000 TRAP writes 7F00 and RST 5.5
		// writes 7F01, matching peek(ram - 0x100) and peek(ram - 0xFF).
		int[] trap = { 0x3E, 0x24, 0x32, 0x00, (ram >> 8) - 1, 0x76 };
		int[] rst55 = { 0x3E, 0x2C, 0x32, 0x01, (ram >> 8) - 1, 0x76 };
		// 0x24 and 0x2C are the 8085 TRAP and RST 5.5 vectors.
		System.arraycopy(trap, 0, rom, 0x24, trap.length);
		System.arraycopy(rst55, 0, rom, 0x2C, rst55.length);
		start(slot, rom);
		board.await("halt", () -> board.machine.getMonitor().cpu(0).isHalted());
		// On these slots key -3 must raise RST 5.5 and key -2 TRAP.
		board.machine.onControlKey(-3, true);
		board.await("RST 5.5", () -> peek(ram - 0xFF) == 0x2C);
		board.machine.onControlKey(-2, true);
		board.await("TRAP", () -> peek(ram - 0x100) == 0x24);
	}

	@Test public void mitecKeysTakeRst55AndTrap() throws Exception { intAndMonKeys("R_8A", 0x8000); }

	@Test public void mp85KeysTakeRst55AndTrap() throws Exception { intAndMonKeys("R_85", 0x8400); }

	@Test public void resetWithClearRamRestoresPowerOnImage() throws Exception {
		start("R_85", 0x3A, 0x01, 0x80, 0x3C, 0x32, 0x01, 0x80, 0x76); // boot counter at 8001
		board.await("boot", () -> board.machine.getMonitor().cpu(0).isHalted());
		int first = peek(0x8001);
		board.machine.halt();
		board.machine.release(false);
		// A warm reset keeps RAM, so the program increments the counter again; & 0xff wraps 0xFF
		// to 0.
		board.await("warm boot", () -> peek(0x8001) == (first + 1 & 0xff));
		board.machine.halt();
		board.machine.release(true);
		// release(true) restores the power-on image, so the counter reads its first value again.
		board.await("cold boot", () -> peek(0x8001) == first);
	}

	@Test public void singleStepCounterTrapsAfterOneInstruction() throws Exception {
		// 0x210 bytes so the user code copied to 0x200 fits in the ROM.
		int[] rom = new int[0x210];
		int[] code = { 0x31, 0x00, 0x80, 0x3E, 0x80, 0xD3, 0x7F, 0x3E, 0x40, 0xD3, 0x7E, 0x3E, 0x00,
				0xD3, 0x7E, 0xC3, 0x00, 0x02 };
		int[] trap = { 0x32, 0x01, 0x7F, 0x76 };
		int[] user = { 0x3E, 0x11, 0x3E, 0x22, 0x76 };
		System.arraycopy(code, 0, rom, 0, code.length);
		System.arraycopy(trap, 0, rom, 0x24, trap.length);
		System.arraycopy(user, 0, rom, 0x200, user.length);
		start("R_8A", rom);
		// The trap handler stores A at 7F01; 0x11 there, not 0x22, shows the trap fired after the
		// first user instruction.
		board.await("trap", () -> peek(0x7F01) == 0x11);
	}

	@Test public void rstLinesVectorAsRimReportsThem() {
		RstController c = new RstController();
		c.requestInterrupt(8);
		// Requesting 8 sets mask bit 0x40 and vector 0x100, which acknowledge returns; requesting
		// 2 sets 0x10 and gives 0x300.
		assertEquals(0x40, c.getMask() & 0x70);
		assertEquals(0x100, c.pendingVector());
		assertEquals(0x100, c.acknowledge());
		c.requestInterrupt(2);
		assertEquals(0x10, c.getMask() & 0x70);
		assertEquals(0x300, c.acknowledge());
		c.requestInterrupt(8);
		// After setMask(0x10) with 8 pending, none of the 0x70 bits reads as set.
		c.setMask(0x10);
		assertEquals(0, c.getMask() & 0x70);
	}

	/** MP-80: the 4K map repeats over 64K, ROM ignores writes, and INIT files load at power-on. */
	@Test public void mp80MapWrapsAndInitFilesLoad() throws Exception {
		java.nio.file.Files.write(new java.io.File(dir.getRoot(), "init.bin").toPath(), new byte[] { 0x12, 0x34 });
		// The INIT:0 line loads init.bin at 0x0980, so 12 lands at 0980 and 34 at 0981.
		board = new Board(dir.getRoot(), "R_80", "INIT:0\tinit.bin\t0x0980\n",
				0x3E, 0x77, 0x32, 0x00, 0x19, // STA 1900, the mirror of 0900
				0x32, 0x10, 0x00, // STA 0010, into ROM
				0x3A, 0x81, 0x09, 0x32, 0x01, 0x09, 0x76); // the INIT byte at 0981 to 0901
		board.await("halt", () -> board.machine.getMonitor().cpu(0).isHalted());
		int[] m = board.memory();
		assertEquals(0x77, m[0x900]);
		// 0x1900 and 0xF900 both fold to 0x0900 under the 4K repeat, where only the low 12 bits
		// select the cell.
		assertEquals(0x77, m[0xF900]);
		assertEquals(0x69, m[0x10]); // still the power-on pattern
		assertEquals(0x12, m[0x980]);
		assertEquals(0x34, m[0x901]);
	}
}
