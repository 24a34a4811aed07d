package hal8999.core;

import app.m80.MachineConfig;
import hal8999.core.wave.Renderer;
import hal8999.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A tape drive. A loaded image plays as samples, one per audio sample while the motor runs; the
 * bytes a recording decodes go to the file being saved.
 */
public abstract class CassetteDeck {
	/** A stream of samples; read gives the next one. */
	public interface Stream {
		int read();
	}

	/** The image being played, or null. */
	protected Stream playStream;
	protected boolean paused;
	/** Hears every played sample through update; null keeps the tape silent. */
	protected Registry monitor;
	protected Renderer waveform;
	private OutputStream recording;
	private File file;

	/** channel is the audio channel the deck is heard on. */
	protected CassetteDeck(MachineConfig config, int channel) {
	}

	/** A played sample: the level the machine reads (1 high, 0 low); the monitor hears it. */
	protected final int read(int sample) {
		if (monitor != null) {
			monitor.update(sample);
		}
		return sample != 0 ? 1 : 0;
	}

	public void reset() {
		clearBuffers();
	}

	/** The motor: while it is off the tape neither plays nor records. */
	public void setMotor(boolean on) {
		paused = !on;
	}

	protected void clearBuffers() {
	}

	protected abstract String getTypeName();

	/** The next played level. */
	public abstract int readLevel();

	/** The volume of the tape, 0 to 5; returns the level the wave tables now have. */
	public abstract int setLevel(int level);

	/** The stream the decoders write recorded bytes to. */
	public final OutputStream recorder() {
		return new OutputStream() {
			public void write(int b) throws IOException {
				if (recording != null) {
					recording.write(b);
				}
			}

			public void close() throws IOException {
				if (recording != null) {
					recording.flush();
				}
			}
		};
	}

	/** Plays the bytes of an image file; the tape starts at once, as a play key would. */
	public final void load(File image) {
		eject();
		try {
			playStream = waveform.render(Files.readAllBytes(image.toPath()));
			file = image;
			paused = false;
			Debug.log(getTypeName() + " CMT", "load " + image.getPath());
		} catch (IOException ex) {
			Debug.error(getTypeName() + " CMT", ex);
		}
	}

	/** Records to an image file. */
	public final void save(File image) {
		eject();
		try {
			recording = new FileOutputStream(image);
			file = image;
			Debug.log(getTypeName() + " CMT", "save " + image.getPath());
		} catch (IOException ex) {
			Debug.error(getTypeName() + " CMT", ex);
		}
	}

	public final void eject() {
		playStream = null;
		if (recording != null) {
			try {
				recording.close();
			} catch (IOException ex) {
				Debug.error(getTypeName() + " CMT", ex);
			}
			recording = null;
		}
		clearBuffers();
		file = null;
	}

	/** The file in the drive, or null. */
	public final File getFile() {
		return file;
	}

	public final void setMonitor(Registry monitor) {
		this.monitor = monitor;
	}
}
