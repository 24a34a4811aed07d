package hal8999.core;

import app.m80.MachineConfig;
import hal8999.m80.boards.NullPpiBoard;
import hal8999.m80.bus.handlers.BaseHandler;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.BusState;
import hal8999.m80.machine.Machine;

/**
 * The machine's sound and tape source: each sample follows the tape output bit at the volume set
 * as property 0. install joins it to the port handler and the board chosen by -bus.
 */
public class ClockBase extends TapeSignal {
	private static final String[] VOLUMES = { "OFF", "1", "2", "3", "4", "5" };
	protected final BusState bus;
	private int volume = 3;

	public ClockBase(MachineConfig config, BusState bus) {
		this.bus = bus;
	}

	public void install(MachineConfig config, BaseHandler handler, Machine peer, Bridge bridge) {
		handler.scheduler = new NullPpiBoard((byte) 0);
	}

	/** One sample of the output. */
	public int readOutput(int rate) {
		return outputBit == 0 || volume == 0 ? 0 : 1024 << volume;
	}

	public int readLatchedOutput(int rate) {
		return readOutput(rate);
	}

	public void resetState() {
		outputBit = 0;
	}

	public int getLastValue() {
		return readOutput(0);
	}

	/** Property 0 is the volume, 0 to 5. */
	public void setProperty(int id, int value) {
		if (id == 0) {
			volume = Math.max(0, Math.min(5, value));
		}
	}

	public String getPropertyText(int id) {
		return id == 0 ? "Volume : " + VOLUMES[volume] : null;
	}
}
