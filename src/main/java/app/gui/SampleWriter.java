/*
 * Turns elapsed clock ticks into stereo PCM frames: fillBuffer adds n to the inherited state
 * counter and writes one 4-byte frame for each whole period, taking the next period from the
 * periods table in turn.
 */
package app.gui;

import hal8999.core.ClockBase;
import hal8999.app.ConfigBase;

public final class SampleWriter extends AudioSource {

//------------------------------------------------------------------------------

SampleWriter(
	final ConfigBase d,
	final ClockBase clock
	) {
	super(d, clock);
}

//------------------------------------------------------------------------------

// Writes 16-bit big-endian stereo samples; an underflow stored as 32768 yields 0x8000
public final int fillBuffer(final int n) {
	int x;
	state += n;
	// With state at 0, a period of 100 and n of 250, two frames are written and 50 ticks carry
	// over to the next call.
	while (state >= period) {
		x = generator.nextLeft(period);
		if (x < -32768) {
			x = 32768;
		} else if (x > 32767) {
			x = 32767;
		}
		buffer[position] = (byte)(x >>> 8);
		buffer[position + 1] = (byte)x;
		x = generator.nextRight();
		if (x < -32768) {
			x = 32768;
		} else if (x > 32767) {
			x = 32767;
		}
		buffer[position + 2] = (byte)(x >>> 8);
		buffer[position + 3] = (byte)x;
		position += 4;
		state -= period;
		period = periods[periodIndex];
		periodIndex = (periodIndex + 1) % periods.length;
	}
	// Reports all n ticks as taken, whatever number of frames was written.
	return n;
}

//------------------------------------------------------------------------------

} // end of SampleWriter
