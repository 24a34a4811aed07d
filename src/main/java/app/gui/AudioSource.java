package app.gui;

import hal8999.app.ConfigBase;
import hal8999.core.ClockBase;
import hal8999.core.Registry;
import hal8999.util.Debug;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The machine's sound. The run loop hands over each instruction's bus cycles (fillBuffer); one
 * stereo sample is taken from the generator every period cycles, and each 1/600 s slice goes to
 * the sound line (refresh). Without a line the samples are still taken, since the tapes run on
 * them, and then dropped.
 */
public abstract class AudioSource implements Registry {
	protected int state, period, position, periodIndex;
	protected int[] periods;
	protected byte[] buffer = new byte[1 << 16];
	protected final ClockBase generator;
	private SourceDataLine line;

	protected AudioSource(ConfigBase config, ClockBase clock) {
		generator = clock;
		int rate = clock.getSampleRate();
		int samples = rate / 600;
		long slice = clock.getSliceCycles();
		periods = new int[samples];
		for (int i = 0; i < samples; i++) {
			periods[i] = (int) ((i + 1) * slice / samples - i * slice / samples);
		}
		generator.setProperty(0, config.mute[0] ? 0 : config.volume[0]);
		period = periods[0];
		periodIndex = 1 % samples;
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(rate, 16, 2, true, true));
			line.open();
			line.start();
		} catch (LineUnavailableException | IllegalArgumentException ex) {
			Debug.log("SOUND", "no sound line, running silent (" + ex.getMessage() + ")");
			line = null;
		}
	}

	/** The sound of clock, as the emulator's config sets it up. */
	public static AudioSource open(ConfigBase config, ClockBase clock) {
		return new SampleWriter(config, clock);
	}

	/** Takes the samples that n more bus cycles cover; returns n. */
	public abstract int fillBuffer(int n);

	/** A slice is complete: its samples go to the line as far as it has room. */
	public void refresh() {
		if (line != null) {
			line.write(buffer, 0, Math.min(position, line.available() & ~3));
		}
		position = 0;
	}

	public void setSmooth(boolean on) {
		generator.setSmooth(on);
	}

	/** Port 0 is the tape and the machine's own sound. */
	public void setVolume(int port, int level) {
		if (port == 0) {
			generator.setProperty(0, level);
		}
	}
}
