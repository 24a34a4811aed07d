package hal8999.core.format;

import hal8999.util.Debug;

import java.io.File;
import java.io.IOException;

/**
 * A memory file format. buffer[i] holds address offset + i; "load" returns (length << 16) | start
 * of the addresses it wrote (0 when none), "save" the number of bytes it wrote.
 */
public abstract class FileFormat {
	public final int transfer(String operation, int[] buffer, int offset, File file) {
		try {
			int result = operation.equals("save") ? write(buffer, offset, file) : read(buffer, offset, file);
			Debug.log(operation.toUpperCase(), file.getPath());
			return result;
		} catch (IOException | RuntimeException ex) {
			Debug.error(operation.toUpperCase(), ex);
			return 0;
		}
	}

	/** Writes all of data, data[0] being address 0. */
	public final int save(int[] data, String path) {
		return transfer("save", data, 0, new File(path));
	}

	protected abstract int read(int[] buffer, int offset, File file) throws IOException;

	protected abstract int write(int[] buffer, int offset, File file) throws IOException;

	/** (length << 16) | start of the span low..high (high exclusive); the length stops at 0xFFFF. */
	static int span(int low, int high) {
		return low < high ? Math.min(high - low, 0xffff) << 16 | low : 0;
	}
}
