package hal8999.core;

import java.io.PrintStream;

/**
 * Decodes the BS board's tape while it records: the line level held for a cell of maxCount
 * samples is one bit. state is -2 before the tape starts, -1 idle (high), 0 in a low run and
 * 1 in a high run; the deck's recording hook drives it.
 */
public final class FskDecoder {
	/** The samples a recorded level is heard as (table n for level n), stepped by position. */
	public final int[][] samples;
	public int position;
	public final int length;
	public int state = -2;
	public int lowCount, highCount, byteCount;
	/** Samples of high line after a byte that end the recording. */
	public final int silenceLimit;
	public int bitIndex = -1;
	public final int minCount, maxCount;
	public final PrintStream output;
	private int shiftRegister;

	public FskDecoder(CassetteDeck deck, int[][] tables, int[][] source, int silence) {
		samples = tables;
		length = tables[0].length;
		maxCount = length;
		minCount = length / 2;
		silenceLimit = silence;
		output = new PrintStream(deck.recorder()) {
			/** The end of a recorded stream: flushes, and the next stream is recorded too. */
			public void close() {
				flush();
			}
		};
	}

	/** Takes one bit; true when it was the stop bit of a byte, which then goes to output. */
	public boolean pushBit(int bit) {
		if (bitIndex < 0) {
			if (bit == 0) {
				bitIndex = 0;
				shiftRegister = 0;
			}
			return false;
		}
		if (bitIndex < 8) {
			shiftRegister |= bit << bitIndex++;
			return false;
		}
		bitIndex = -1;
		if (bit == 0) {
			return false;
		}
		output.write(shiftRegister);
		byteCount++;
		return true;
	}

	public void clear() {
		state = -2;
		lowCount = highCount = byteCount = position = 0;
		bitIndex = -1;
	}
}
