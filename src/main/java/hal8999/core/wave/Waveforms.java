package hal8999.core.wave;

/**
 * The wave tables of a deck: 0, 1 and 3 hold one bit cell (cycle samples), filled by the deck's
 * setLevel with one or two periods; 2 holds half a cell of silence.
 */
public final class Waveforms {
	private Waveforms() {
	}

	public static int[][] create(int cycle, int half) {
		return new int[][] { new int[cycle], new int[cycle], new int[half], new int[cycle] };
	}
}
