package hal8999.i8080.disasm;

import hal8999.core.Registry;
import hal8999.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 * The debugger front end of a CPU, and the loaders of ROM, INIT and memory files.
 */
public final class CpuFileLoader {
	private final ControlPort[] cpus;
	private final Disassembler8080 disassembler;
	private Registry tracer;
	private boolean stopped;

	public CpuFileLoader(ControlPort cpu, Memory mem, String machine, String cpuLabel) {
		cpus = new ControlPort[] { cpu, null };
		disassembler = cpu.getDisassembler();
		cpu.setTracing(false);
	}

	/** Runs one step of the main CPU; a traced step also prints its line. */
	public int step() {
		ControlPort cpu = cpus[0];
		int cycles = cpu.runInstruction();
		if (cpu.tracing) {
			disassembler.disassemble(false);
		}
		return cycles;
	}

	/** Traces every instruction of CPU #1 to the console, or stops tracing. */
	public void setTracing(boolean on) {
		cpus[0].setTracing(on);
		disassembler.updateSkip(on ? 0 : -1);
	}

	/** Adds the register line to every traced step. */
	public void setRegisterTrace(boolean on) {
		disassembler.setTrace(on);
	}

	/** True while the debugger steps the CPU itself. */
	public boolean isSingleStep() {
		return cpus[0].tracing;
	}

	public boolean isStopped() {
		return stopped;
	}

	/** Called after memory was loaded or saved. */
	public void refresh() {
		disassembler.reset(true);
		if (tracer != null) {
			tracer.refreshControls();
		}
	}

	public void addTracer(Registry tracer) {
		this.tracer = tracer;
	}

	/** CPU #i, or null when there is none. */
	public ControlPort cpu(int i) {
		return cpus[i];
	}

	// ---------------------------------------------------------------------------------------

	public static int[] newBuffer(int start, int len) {
		return new int[len];
	}

	/** Loads up to len bytes of romFile, from fileOffset on, to mem[addr]; returns the count. */
	public static int loadImage(String label, int[] mem, int addr, int len, String romFile,
			long fileOffset) {
		if (romFile == null) {
			return 0;
		}
		int count = 0;
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(romFile));
			for (long skip = 0; skip < fileOffset; skip++) {
				in.read();
			}
			int b;
			while (count < len && (b = in.read()) >= 0) {
				mem[addr + count++] = b;
			}
			Debug.log(label, romFile);
		} catch (IOException ex) {
			Debug.log(label, ex.toString());
		} finally {
			close(in);
		}
		return count;
	}

	/** Loads each INIT file at its address. */
	public static void loadInitValues(String label, int[] mem, String[] files, long[] addresses) {
		for (int i = 0; files != null && i < files.length; i++) {
			int addr = (int) addresses[i] & 0xffff;
			loadImage(label + ":" + i, mem, addr, 65536 - addr, files[i], 0);
		}
	}

	/**
	 * Reads an Intel HEX file into buf (buf[offset] is address 0). Returns (length << 16) | start
	 * of the span it wrote; 0 when nothing was read.
	 */
	public static int loadImage(String label, int[] buf, int offset, File file) {
		int low = 0x10000, high = 0;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (!line.startsWith(":") || line.length() < 11) {
					continue;
				}
				int count = Integer.parseInt(line.substring(1, 3), 16);
				int addr = Integer.parseInt(line.substring(3, 7), 16);
				if (Integer.parseInt(line.substring(7, 9), 16) != 0) {
					continue;
				}
				for (int i = 0; i < count; i++, addr++) {
					buf[offset + (addr & 0xffff)] = Integer.parseInt(line.substring(9 + 2 * i, 11 + 2 * i), 16);
					low = Math.min(low, addr & 0xffff);
					high = Math.max(high, (addr & 0xffff) + 1);
				}
			}
			Debug.log(label == null ? "LOAD" : label, file.getPath());
		} catch (IOException | RuntimeException ex) {
			Debug.log(label == null ? "LOAD" : label, ex.toString());
		} finally {
			close(in);
		}
		return low < high ? (high - low) << 16 | low : 0;
	}

	/** Writes buf[offset..offset+65535] as an Intel HEX file; returns 0, as nothing is loaded. */
	public static int saveImage(String label, int[] buf, int offset, File file) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file));
			for (int addr = 0; addr < 0x10000; addr += 16) {
				StringBuilder sb = new StringBuilder(":10").append(Debug.toHex(addr, 2)).append("00");
				int sum = 16 + (addr >>> 8) + addr;
				for (int i = 0; i < 16; i++) {
					int v = buf[offset + addr + i] & 0xff;
					sb.append(Debug.toHex(v, 1));
					sum += v;
				}
				out.println(sb.append(Debug.toHex(-sum, 1)));
			}
			out.println(":00000001FF");
			Debug.log(label == null ? "SAVE" : label, file.getPath());
		} catch (IOException ex) {
			Debug.log(label == null ? "SAVE" : label, ex.toString());
		} finally {
			close(out);
		}
		return 0;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				Debug.log(null, ex.toString());
			}
		}
	}
}
