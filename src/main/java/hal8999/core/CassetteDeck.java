package hal8999.core;

import app.m80.MachineConfig;
import hal8999.core.wave.Renderer;
import hal8999.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A tape drive. A loaded image plays as samples, one per audio sample while the motor runs; the
 * bytes a recording decodes go to the file being saved. Images are the bytes themselves (.cmt,
 * .cas) or a .t88 image, whose data tags hold them.
 */
public abstract class CassetteDeck {
	/** A stream of samples; read gives the next one. */
	public interface Stream {
		int read();
	}

	/** The header of a .t88 image; tags follow, each a 16-bit id and length (little endian). */
	private static final String T88 = "PC-8801 Tape Image(T88)\0";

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

	/** Records a sample of the line; returns what is heard of the recording. */
	public abstract int processLevel(int level);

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

			public void flush() throws IOException {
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
			playStream = waveform.render(unpack(Files.readAllBytes(image.toPath())));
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
			recording = image.getName().toLowerCase().endsWith(".t88") ? t88(image) : new FileOutputStream(image);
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

	/** The bytes of an image: those of a .t88 image's data tags (0101, after their 12-byte head). */
	private static byte[] unpack(byte[] image) {
		if (!new String(image, 0, Math.min(image.length, T88.length()), StandardCharsets.ISO_8859_1).equals(T88)) {
			return image;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteBuffer tags = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
		tags.position(T88.length());
		while (tags.remaining() >= 4) {
			int tag = tags.getShort(), length = tags.getShort() & 0xffff;
			if (tag == 0 || length > tags.remaining()) {
				break;
			}
			if (tag == 0x0101 && length > 12) {
				data.write(image, tags.position() + 12, length - 12);
			}
			tags.position(tags.position() + length);
		}
		return data.toByteArray();
	}

	/**
	 * Records a .t88 image, written whole on each flush: the header, the version tag (0001), a data
	 * tag per block of bytes (start and length in 1/4800 s at 1200 baud, type 0100, byte count) and
	 * the end tag.
	 */
	private static OutputStream t88(final File image) {
		return new ByteArrayOutputStream() {
			public void flush() throws IOException {
				ByteBuffer out = ByteBuffer.allocate(T88.length() + 10 + count + (count / 0xff00 + 1) * 16)
						.order(ByteOrder.LITTLE_ENDIAN);
				out.put(T88.getBytes(StandardCharsets.ISO_8859_1));
				out.putShort((short) 1).putShort((short) 2).putShort((short) 0x100);
				for (int i = 0; i < count; i += 0xff00) {
					int n = Math.min(0xff00, count - i);
					out.putShort((short) 0x0101).putShort((short) (n + 12)).putInt(i * 44).putInt(n * 44);
					out.putShort((short) 0x100).putShort((short) n).put(buf, i, n);
				}
				out.putInt(0);
				Files.write(image.toPath(), java.util.Arrays.copyOf(out.array(), out.position()));
			}

			public void close() throws IOException {
				flush();
			}
		};
	}

	/** The file in the drive, or null. */
	public final File getFile() {
		return file;
	}

	public final void setMonitor(Registry monitor) {
		this.monitor = monitor;
	}
}
