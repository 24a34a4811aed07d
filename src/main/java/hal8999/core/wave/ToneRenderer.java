package hal8999.core.wave;

import hal8999.core.CassetteDeck;

/**
 * The BS board's tape: each bit holds the line at its level for one cell (a 0 low, a 1 high);
 * each byte has a start bit, eight data bits from bit 0 and two stop bits, after a second of
 * high leader.
 */
public final class ToneRenderer extends Renderer {
	public ToneRenderer(int[][] tables, int rate) {
		super(tables, rate);
	}

	public CassetteDeck.Stream render(byte[] data) {
		int cell = tables[0].length;
		int[] samples = new int[rate + data.length * 11 * cell + rate / 10];
		java.util.Arrays.fill(samples, 1);
		int n = rate;
		for (byte b : data) {
			int word = (b & 0xff) << 1 | 0x600;
			for (int i = 0; i < 11; i++) {
				java.util.Arrays.fill(samples, n, n += cell, word >> i & 1);
			}
		}
		return stream(samples, samples.length);
	}
}
