package hal8999.i8080.disasm;

import hal8999.core.Registry;
import hal8999.core.format.Ucom80CodeFormat;
import hal8999.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The debugger front end of a CPU, and the loaders of ROM, INIT and memory files.
 */
public final class CpuFileLoader {
	/** A mark value with this bit stops the machine when its line is shown. */
	public static final int BREAK = 0x100;
	private final ControlPort[] cpus;
	private final Memory memory;
	private final Disassembler8080 disassembler;
	private Registry tracer;
	private boolean stopped;
	private boolean marked;

	public CpuFileLoader(ControlPort cpu, Memory mem, String machine, String cpuLabel) {
		cpus = new ControlPort[] { cpu, null };
		memory = mem;
		disassembler = cpu.getDisassembler();
		cpu.setTracing(false);
	}

	/** Runs one step of the main CPU; a traced step also prints its line and may break. */
	public int step() {
		ControlPort cpu = cpus[0];
		stopped = false;
		int cycles = cpu.runInstruction();
		if (cpu.tracing && disassembler.disassemble(false) && (disassembler.getCommand() & BREAK) != 0) {
			stopped = true;
			if (tracer != null) {
				tracer.refreshControls();
			}
		}
		return cycles;
	}

	/** The memory the CPU sees. */
	public Memory memory() {
		return memory;
	}

	/** Sets the trace's line suffix, line label and trace label (the cfg's Console.CPU#1). */
	public void setLabels(String[] labels) {
		disassembler.setLabels(labels);
	}

	/**
	 * Loads a debugger configuration (.dbg): "IN"/"OT port count" with sixteen bit labels names a
	 * port's bits, and "KIND addr count value" marks addresses (M1 fetch, MR read, MW write, PC
	 * execute, IN/OT ports, IM:0 and IM:1 interrupts); numbers are hex. A marked line is shown;
	 * with BREAK it also stops the machine. Without a file every line is traced again.
	 */
	public void loadDebugger(File file) {
		disassembler.clearState();
		marked = false;
		if (file != null && file.isFile()) {
			try {
				java.io.BufferedReader in = Debug.openReader(file);
				try {
					String line;
					while ((line = in.readLine()) != null) {
						String[] t = line.trim().split("\\s+");
						if (t[0].length() != 0 && !t[0].startsWith("//")) {
							marked |= debuggerLine(t);
						}
					}
				} finally {
					in.close();
				}
				Debug.log("DBG", file.getPath());
			} catch (IOException | RuntimeException ex) {
				Debug.error("DBG", ex);
			}
		}
		disassembler.updateSkip(cpus[0].tracing && !marked ? 0 : -1);
	}

	private boolean debuggerLine(String[] t) {
		int kind = cpus[0].typeForName(t[0], 0);
		if (kind < 0) {
			return false;
		}
		int offset = t.length > 1 ? hex(t[1]) : 0;
		int count = t.length > 2 ? hex(t[2]) : 1;
		if ((kind == 6 || kind == 7) && t.length >= 19) {
			String[] labels = new String[16];
			System.arraycopy(t, 3, labels, 0, 16);
			disassembler.setPortNames(kind, offset, count, labels);
			return false;
		}
		// Fetch marks are kept under code 4, read marks under 2 and write marks under 3.
		int[] codes = { 0, 1, 4, 2, 3, 5, 6, 7 };
		disassembler.storeValue(codes[kind], offset, count, hex(t[t.length - 1]));
		return true;
	}

	/** A hex number, with or without "0x" or "H". */
	private static int hex(String s) {
		s = s.toUpperCase();
		return Integer.parseInt(s.startsWith("0X") ? s.substring(2) : s.endsWith("H") ? s.substring(0, s.length() - 1) : s, 16);
	}

	/** Traces every instruction of CPU #1 to the console, or stops tracing. */
	public void setTracing(boolean on) {
		cpus[0].setTracing(on);
		disassembler.updateSkip(on && !marked ? 0 : -1);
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
		return new Ucom80CodeFormat().transfer("load", buf, -offset, file);
	}

	/** Writes buf from offset as an Intel HEX file; returns 0, as nothing is loaded. */
	public static int saveImage(String label, int[] buf, int offset, File file) {
		int[] image = new int[buf.length - offset];
		System.arraycopy(buf, offset, image, 0, image.length);
		new Ucom80CodeFormat().transfer("save", image, 0, file);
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
