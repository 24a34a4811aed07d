package hal8999.core;

import java.io.PrintStream;

/**
 * Decodes the trainers' tape while it records: high pulses longer than threshold samples are
 * 1200 Hz (longPulses of them make a 0 bit), shorter ones 2400 Hz (shortPulses make a 1 bit).
 * The deck's recording hook counts the pulses into these fields.
 */
public final class PulseDecoder {
	public int highCount, lowCount, shortCount, longCount;
	public final int threshold;
	public final int shortPulses = 8, longPulses = 4;
	/** -1 while waiting for a start bit, else the data bit being built (8: the stop bit). */
	public int bitIndex = -1;
	public int shiftRegister;
	public final PrintStream output;

	/** source holds the samples the recording is heard as. */
	public PulseDecoder(CassetteDeck deck, int[][] source, int threshold) {
		this.threshold = threshold;
		this.output = new PrintStream(deck.recorder());
	}

	public void clear() {
		highCount = lowCount = shortCount = longCount = 0;
		bitIndex = -1;
		shiftRegister = 0;
	}
}
