package hal8999.m80.machine;

import app.m80.MachineConfig;
import hal8999.core.Peripheral;
import hal8999.m80.boards.NullPpiBoard;

/**
 * The MP-85 expansion port and the board chosen by -bus. With no board fitted the port reads an
 * idle status and no sample; the setting is the output level.
 */
public final class PortDevice implements Peripheral {
	private final NullPpiBoard board;
	private boolean active;
	private int address;

	public PortDevice(MachineConfig config) {
		board = new NullPpiBoard((byte) 0);
	}

	public void bind(MachineConfig config, int index, int count) {
		active = false;
	}

	public void reset() {
		active = false;
		address = 0;
	}

	/** The sample in the high byte and the status in the low byte. */
	public int readPort() {
		return active && address == 0 ? 0x00ff : 0x0000;
	}

	public void selectAddress(int address) {
		this.address = address;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int applySetting(int value) {
		return value << 8;
	}

	public String getDescription() {
		return board.getDescription();
	}
}
