package hal8999.core.i8080.io;

import hal8999.core.io.chips.Latch;
import hal8999.m80.display.KeyMatrix;
import hal8999.m80.machine.Controller;

/**
 * An 8279-style keyboard/display controller: display RAM rows go to the LED matrix, and keys
 * pressed on the controller are queued in an eight-entry FIFO read at the data port.
 */
public final class DeviceRouter extends Latch {
	private final Controller keys;
	private final KeyMatrix display;
	private final int[] fifo = new int[8];
	private final int[] displayRam = new int[16];
	private int head, count;
	private boolean overrun;
	private int address;
	private boolean autoIncrement;
	private boolean readDisplay;

	public DeviceRouter(Controller keys, KeyMatrix display) {
		this.keys = keys;
		this.display = display;
	}

	/** A hard reset also clears the display; otherwise only the keys and the FIFO. */
	public void reset(boolean hard) {
		keys.exit();
		head = count = 0;
		overrun = false;
		if (hard) {
			address = 0;
			autoIncrement = false;
			readDisplay = false;
			java.util.Arrays.fill(displayRam, 0);
		}
	}

	private void collect() {
		int code;
		while ((code = keys.nextKey()) >= 0) {
			if (count == fifo.length) {
				overrun = true;
			} else {
				fifo[(head + count++) & 7] = code;
			}
		}
	}

	public int readData() {
		if (readDisplay) {
			int value = displayRam[address];
			step();
			return value;
		}
		collect();
		if (count == 0) {
			return 0;
		}
		int code = fifo[head];
		head = (head + 1) & 7;
		count--;
		return code;
	}

	public void writeData(int value) {
		displayRam[address] = value;
		display.setRowValue(address, value);
		step();
	}

	private void step() {
		if (autoIncrement) {
			address = (address + 1) & 15;
		}
	}

	public void writeControl(int value) {
		switch (value >> 5) {
		case 1: // program clock
			display.setCyclePeriod(value);
			break;
		case 2: // read FIFO
			readDisplay = false;
			break;
		case 3: // read display RAM
		case 4: // write display RAM
			readDisplay = value >> 5 == 3;
			address = value & 15;
			autoIncrement = (value & 0x10) != 0;
			break;
		case 5: // blank the nibbles of bits 1 (high) and 0 (low)
			display.setRowMask(((value & 2) != 0 ? 0 : 0xf0) | ((value & 1) != 0 ? 0 : 0x0f));
			display.refreshSegments();
			break;
		case 6: // clear: CD bits clear the display, CF the FIFO
			if ((value & 0x10) != 0) {
				for (int i = 0; i < displayRam.length; i++) {
					displayRam[i] = 0xff;
					display.setRowValue(i, 0xff);
				}
				display.refreshSegments();
			}
			if ((value & 0x03) != 0) {
				head = count = 0;
				overrun = false;
			}
			break;
		default: // mode set and end of interrupt
			break;
		}
	}

	/** The FIFO count in bits 0-2, full in bit 3 and overrun in bit 5. */
	public int readStatus() {
		collect();
		return (count == 8 ? 8 : count) | (overrun ? 0x20 : 0);
	}
}
