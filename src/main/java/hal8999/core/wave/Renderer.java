package hal8999.core.wave;

import hal8999.core.CassetteDeck;

/**
 * Turns the bytes of a tape image into the samples a deck plays, built from wave tables.
 */
public abstract class Renderer {
	protected final int[][] tables;
	protected final int rate;

	protected Renderer(int[][] tables, int rate) {
		this.tables = tables;
		this.rate = rate;
	}

	/** The samples of data: a leader, then each byte with its start and stop bits. */
	public abstract CassetteDeck.Stream render(byte[] data);

	/** The samples a recording on audio channel channel is heard as: table n for level n. */
	public final int[][] source(int channel) {
		return tables;
	}

	/** A stream over samples; it gives 0 once they run out. */
	protected static CassetteDeck.Stream stream(final int[] samples, final int length) {
		return new CassetteDeck.Stream() {
			private int position;

			public int read() {
				return position < length ? samples[position++] : 0;
			}
		};
	}
}
