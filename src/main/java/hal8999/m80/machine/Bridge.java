package hal8999.m80.machine;

import app.m80.MachineConfig;
import hal8999.core.Peripheral;

/**
 * The link between the trainer and its BS board.
 */
public final class Bridge implements Peripheral {
	public Bridge(MachineConfig config) {
	}

	public void bind(MachineConfig config, int index, int count) {
	}

	public void reset() {
	}
}
