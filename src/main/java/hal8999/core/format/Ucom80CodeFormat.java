/*
 * Reads and writes memory as Intel HEX text: read copies each data record's bytes that fall inside
 * the buffer and returns the span they covered, and write emits the buffer as records of up to 16
 * bytes, then an end record.
 */
package hal8999.core.format;

import hal8999.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Object code as Intel HEX records: ":LLAAAA00DD..CC", ending with ":00000001FF".
 */
public class Ucom80CodeFormat extends FileFormat {
	protected int read(int[] buffer, int offset, File file) throws IOException {
		// These start-up extremes make span return 0 when no byte lands in the buffer.
		int low = 0x10000, high = 0;
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Only data records (type 00 at characters 7-8) are used; other record types and
				// other lines are skipped.
				if (!line.startsWith(":") || line.length() < 11 || !line.startsWith("00", 7)) {
					continue;
				}
				int count = Integer.parseInt(line.substring(1, 3), 16);
				int addr = Integer.parseInt(line.substring(3, 7), 16);
				for (int i = 0; i < count; i++, addr++) {
					int index = addr - offset;
					// Bytes outside the buffer are dropped; with offset 0x100, a byte at 0xFF is
					// skipped.
					if (index >= 0 && index < buffer.length) {
						buffer[index] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
						low = Math.min(low, addr);
						high = Math.max(high, addr + 1);
					}
				}
			}
		} finally {
			in.close();
		}
		return span(low, high);
	}

	protected int write(int[] buffer, int offset, File file) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file));
		try {
			for (int i = 0; i < buffer.length; i += 16) {
				// The last record can be short: a 20-byte buffer gives records of 16 and 4 bytes.
				int n = Math.min(16, buffer.length - i);
				int addr = offset + i & 0xffff;
				StringBuilder sb = new StringBuilder(":").append(Debug.toHex(n, 1)).append(Debug.toHex(addr, 2)).append("00");
				int sum = n + (addr >>> 8) + addr;
				for (int j = 0; j < n; j++) {
					int v = buffer[i + j] & 0xff;
					sb.append(Debug.toHex(v, 1));
					sum += v;
				}
				out.println(sb.append(Debug.toHex(-sum, 1)));
			}
			out.println(":00000001FF");
		} finally {
			out.close();
		}
		return buffer.length;
	}
}
