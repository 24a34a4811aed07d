package hal8999.m80.machine;

import app.m80.MachineConfig;
import hal8999.core.CassetteDeck;
import hal8999.core.Peripheral;
import hal8999.core.Registry;
import hal8999.m80.hw.Cassette85;

/**
 * The MP-85's cassette interface behind port C: bit 4 runs the motor, bit 5 is the tape output
 * (low while set) and bit 6 reads the tape back. The switched clock reads it once an audio
 * sample: playSample plays, recordSample records.
 */
public final class PortDevice implements Peripheral, Registry {
	private final Cassette85 deck;
	private int heard;

	public PortDevice(MachineConfig config) {
		deck = new Cassette85(config);
		deck.setLevel(3);
		deck.setMotor(false);
	}

	/** Plugged in, the tape is heard. */
	public void bind(MachineConfig config, int index, int count) {
		deck.setMonitor(this);
	}

	public void reset() {
		deck.reset();
	}

	public CassetteDeck getDeck() {
		return deck;
	}

	/** Plays a sample: the sound in the high byte, the status in the low byte (bit 6 set: low). */
	public int playSample() {
		heard = 0;
		int level = deck.readLevel();
		return heard & 0xff00 | (level != 0 ? 0 : 0x40);
	}

	/** Records a sample of the output bit. */
	public void recordSample(int tapeOutput) {
		deck.processLevel(tapeOutput == 0 ? 0x60 : 0x20);
	}

	public void setMotor(boolean on) {
		deck.setMotor(on);
	}

	/** The level the output has while it is high. */
	public int highLevel(int setting) {
		return 0x2000 + (setting << 8);
	}

	public String getDescription() {
		return "CMT : " + (deck.getFile() == null ? "== NC ==" : deck.getFile().getName());
	}

	public void update(int sample) {
		heard = sample;
	}
}
