/*
 * Builds and starts a machine from a ROM given as int values plus a generated cfg, and is passed
 * as each of the four arguments to connect, so LED rows, frames, printed characters and the
 * keyboard handle land in its fields. Tests poll those fields, or memory images saved through the
 * machine, with await.
 */
package hal8999.m80.machine;

import app.m80.M80Config;
import hal8999.core.Registry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test harness: a machine built from a cfg naming one ROM, its LED rows seen at a sink. */
final class Board implements Registry {
	final File dir;
	final M80Config config;
	final Upd8080Machine machine;
	/**
	 * Volatile because await reads it from the test thread while update replaces it; it starts
	 * empty so length checks fail until the first update.
	 */
	volatile int[] shown = new int[0];
	private int[] rows;
	int[] frame;
	volatile int frames;
	final StringBuilder printed = new StringBuilder();
	hal8999.core.Logger keyboard;

	Board(File dir, String slot, String extra, int... rom) throws IOException {
		this.dir = dir;
		byte[] bytes = new byte[rom.length];
		for (int i = 0; i < rom.length; i++) bytes[i] = (byte) rom[i];
		Files.write(new File(dir, "rom.bin").toPath(), bytes);
		File cfg = new File(dir, "m80.cfg");
		// The slot line names rom.bin and extra appends further cfg lines; the file must exist
		// before M80Config reads it.
		Files.write(cfg.toPath(), (slot + "\trom.bin\n" + extra).getBytes("UTF-8"));
		config = new M80Config(cfg);
		machine = new Upd8080Machine(config);
		machine.attach(config, () -> true);
		machine.connect(this, this, this, this);
		machine.powerOn();
		machine.start();
	}

	public void attachBuffer(int[] rows) { this.rows = rows; }

	public void update(int row) {
		// Copies the whole buffer whatever row changed, and does nothing until attachBuffer has
		// supplied one.
		if (rows != null) shown = rows.clone();
	}

	public void beginFrame() { frames++; }

	public void attachBuffer(int[] frame, int background) { this.frame = frame; }

	public void print(int value) { printed.append((char) value); }

	public void setKeyboard(hal8999.core.Logger keyboard) { this.keyboard = keyboard; }

	void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
			Thread.sleep(5);
		}
	}

	/** The memory image as the Monitor GUI saves it. */
	int[] memory() throws IOException {
		// After saving as Intel HEX, each record's length (chars 1-3) and address (chars 3-7)
		// place its data bytes, read from char 9 on; the end record has length 0 and adds nothing,
		// and addresses absent from the file stay 0.
		File f = new File(dir, "mem.hex");
		machine.saveFile(f);
		machine.resume();
		int[] m = new int[65536];
		for (String line : Files.readAllLines(f.toPath())) {
			int n = Integer.parseInt(line.substring(1, 3), 16), a = Integer.parseInt(line.substring(3, 7), 16);
			for (int i = 0; i < n; i++) m[a + i] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
		}
		return m;
	}
}
