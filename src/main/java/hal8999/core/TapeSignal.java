package hal8999.core;

/**
 * The tape lines of a board: the bit the program writes and the bits it reads back.
 */
public class TapeSignal {
	public int outputBit;
	public int inputBits;
}
