/*
 * Copies bytes between the buffer and a file with no header or addresses: read fills the buffer
 * from its start until the file or the buffer ends, and write emits every element.
 */
package hal8999.core.format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw data bytes, the first one at the buffer's start address.
 */
public class Ucom80DataFormat extends FileFormat {
	protected int read(int[] buffer, int offset, File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		int n = 0;
		try {
			int b;
			while (n < buffer.length && (b = in.read()) >= 0) {
				buffer[n++] = b;
			}
		} finally {
			in.close();
		}
		// The span starts at offset: with offset 0x8000, a 3-byte file gives 3 << 16 | 0x8000.
		return span(offset, offset + n);
	}

	protected int write(int[] buffer, int offset, File file) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			for (int v : buffer) {
				// OutputStream.write keeps only the low 8 bits of each value.
				out.write(v);
			}
		} finally {
			out.close();
		}
		return buffer.length;
	}
}
