package hal8999.m80.machine;

import app.m80.MachineConfig;
import hal8999.core.CassetteDeck;
import hal8999.core.Peripheral;
import hal8999.core.Registry;
import hal8999.core.TapeSignal;
import hal8999.m80.hw.CassetteBs;

/**
 * The BS board's cassette interface: the tape records the PPI's tape output bit (port C bit 7)
 * and plays into its tape input bit (port B bit 6).
 */
public final class Bridge implements Peripheral, Registry {
	private final CassetteBs deck;
	private int heard;

	public Bridge(MachineConfig config) {
		deck = new CassetteBs(config);
		deck.setLevel(3);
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

	/** One audio sample of the tape; returns what is heard of it. */
	public int exchange(TapeSignal tape) {
		heard = deck.processLevel(tape.outputBit);
		tape.inputBits = deck.readLevel() != 0 ? 0x40 : 0;
		return heard;
	}

	public void update(int sample) {
		heard += sample & 0xff00;
	}
}
