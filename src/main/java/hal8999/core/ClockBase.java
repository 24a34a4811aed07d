package hal8999.core;

import app.m80.MachineConfig;
import hal8999.m80.boards.NullOptionBoard;
import hal8999.m80.boards.NullPpiBoard;
import hal8999.m80.boards.NullPrinterBoard;
import hal8999.m80.bus.handlers.BaseHandler;
import hal8999.m80.hw.M80Devices;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.BusState;
import hal8999.m80.machine.Machine;

/**
 * The machine's sound: each sample follows the tape output bit at the volume set as property 0,
 * and the BS board's tape is played and recorded sample by sample. install joins it to the port
 * handler and the board chosen by -bus.
 */
public class ClockBase extends TapeSignal {
	private static final String[] VOLUMES = { "OFF", "1", "2", "3", "4", "5" };
	protected final BusState bus;
	private final int rate;
	private final long sliceCycles;
	private int volume = 3;
	private boolean smooth;
	private int previous;
	private int last;
	private BaseHandler handler;
	private Bridge bridge;
	private final M80Devices boards = new M80Devices();

	public ClockBase(MachineConfig config, BusState bus) {
		this.bus = bus;
		this.rate = config.audioRates[1];
		this.sliceCycles = (long) (config.cpuClock / 600) << 6;
	}

	/** Samples a second. */
	public final int getSampleRate() {
		return rate;
	}

	/** Bus cycles in 1/600 s. */
	public final long getSliceCycles() {
		return sliceCycles;
	}

	/** Smoothing averages each sample with the one before. */
	public final void setSmooth(boolean on) {
		smooth = on;
	}

	public void install(MachineConfig config, BaseHandler handler, Machine bsBoard, Bridge bridge) {
		boards.board = handler.ppiBoard = new NullPpiBoard((byte) 0);
		boards.option = NullOptionBoard.create();
		boards.printer = new NullPrinterBoard((byte) 0);
		this.handler = handler;
		this.bridge = bridge;
	}

	/** The boards -bus, -opt and -prn chose. */
	public final M80Devices getBoards() {
		return boards;
	}

	/** Adds a device that receives what the machine prints. */
	public final void attachPrinter(Registry printer) {
		handler.attach(printer);
	}

	private int level() {
		return outputBit == 0 || volume == 0 ? 0 : 1024 << volume;
	}

	/** One sample of the output. */
	public int readOutput(int rate) {
		return level();
	}

	/** One sample of the output, kept for getLastValue. */
	public int readLatchedOutput(int rate) {
		return last = level();
	}

	public void resetState() {
		outputBit = 0;
	}

	public int getLastValue() {
		return last;
	}

	/** The left sample covering period bus cycles: the machine and its tapes. */
	public final int nextLeft(int period) {
		int tape = bridge == null ? 0 : bridge.exchange(this);
		int sample = readLatchedOutput(rate) + tape;
		int out = smooth ? (sample + previous) / 2 : sample;
		previous = sample;
		return out;
	}

	public final int nextRight() {
		return getLastValue();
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
