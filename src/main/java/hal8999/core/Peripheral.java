package hal8999.core;

import app.m80.MachineConfig;

/**
 * A device plugged into one of the machine's slots.
 */
public interface Peripheral {
	/** Plugs the device in as device index of count. */
	void bind(MachineConfig config, int index, int count);

	void reset();

	/** The tape drive the device has, or null. */
	default CassetteDeck getDeck() {
		return null;
	}
}
