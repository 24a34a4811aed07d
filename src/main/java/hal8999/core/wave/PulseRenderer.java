package hal8999.core.wave;

import hal8999.core.CassetteDeck;

/**
 * The trainers' tape: a 0 bit is four cells of table 0 (1200 Hz), a 1 bit four cells of table 3
 * (2400 Hz). Each byte has a start bit (0), eight data bits from bit 0 and two stop bits (1);
 * a second of 1 bits leads in.
 */
public final class PulseRenderer extends Renderer {
	public PulseRenderer(int[][] tables, int rate) {
		super(tables, rate);
	}

	public CassetteDeck.Stream render(byte[] data) {
		int cell = tables[0].length;
		int leader = rate / (cell * 4);
		int[] samples = new int[(leader + data.length * 11) * 4 * cell + tables[2].length];
		int n = 0;
		for (int i = 0; i < leader; i++) {
			n = bit(samples, n, 1);
		}
		for (byte b : data) {
			int word = (b & 0xff) << 1 | 0x600;
			for (int i = 0; i < 11; i++) {
				n = bit(samples, n, word >> i & 1);
			}
		}
		return stream(samples, samples.length);
	}

	private int bit(int[] samples, int n, int value) {
		int[] t = tables[value == 0 ? 0 : 3];
		for (int i = 0; i < 4; i++, n += t.length) {
			System.arraycopy(t, 0, samples, n, t.length);
		}
		return n;
	}
}
