/*
 * Builds and serves a flat 64K map: a 32-byte IPL image at 0, board ROMs loaded by Machine, a
 * display window at 0x5C00-0x5FFF handled by the CrtDisplay, and RAM at 0x8000-0x9FFF. Addresses
 * filled with 255 read back that value, and every write outside the display and RAM is dropped.
 * Read and fetch charge romWait below 0x8000 and ramWait above it, while every write charges
 * ramWait. copyRange, dumpAll, maskRegion and loadBank all show 0x5E00-0x5FFF as a copy of
 * 0x5C00-0x5DFF.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;
import hal8999.m80.machine.Machine;
import hal8999.m80.display.CrtDisplay;

import java.util.Arrays;

public final class BasicMemory extends BaseMemory {
	private CrtDisplay crt;

	public BasicMemory(MachineConfig config, int waitConfig, int[] memory, Machine machine) {
		// The base constructor has already placed the full image, pattern and init values, and the
		// ROM loads below overwrite them.
		super(config, memory);
		CpuFileLoader.loadImage("BIOS[R_4K]", this.memory, 0, 32, config.romFiles[8],
				config.romOffsets[8]);
		Machine.loadBoardRoms(config, this.memory);
		crt = machine.ports.getDisplay();
		// The fills run after the loads, so 0-31, 8192-16383 and 23552-24575 keep what was loaded
		// there.
		for (int addr = 32; addr < 8192; addr++) {
			this.memory[addr] = 255;
		}
		for (int addr = 16384; addr < 23552; addr++) {
			this.memory[addr] = 255;
		}
		for (int addr = 24576; addr < 32768; addr++) {
			this.memory[addr] = 255;
		}
		for (int addr = 40960; addr < 65536; addr++) {
			this.memory[addr] = 255;
		}
		// The snapshot comes after the fills so restoreMemory(true) returns to this state; the
		// restore here only clears waitCycles.
		saveMemory();
		setMemoryWait(waitConfig);
		restoreMemory(true);
	}

	protected final int peek(int addr) {
		// Peek reads the display without adding wait cycles.
		if (addr >= 23552 && addr < 24576) {
			return crt.peek(addr);
		}
		return this.memory[addr];
	}

	protected final int fetchOpcode(int addr) {
		if (addr < 32768) {
			waitCycles += romWait;
			if (addr >= 23552 && addr < 24576) {
				return crt.read(addr);
			}
			return memory[addr];
		}
		waitCycles += ramWait;
		return memory[addr];
	}

	protected final int read(int addr) {
		if (addr < 32768) {
			waitCycles += romWait;
			if (addr >= 23552 && addr < 24576) {
				return crt.read(addr);
			}
			return memory[addr];
		}
		waitCycles += ramWait;
		return memory[addr];
	}

	protected final void write(int addr, int value) {
		// The wait is charged before the address checks, so dropped writes still cost ramWait.
		waitCycles += ramWait;
		if (addr < 23552) {
			return;
		}
		if (addr < 24576) {
			crt.writeVideo(addr, value);
			return;
		}
		if (addr < 32768) {
			return;
		}
		if (addr < 40960) {
			this.memory[addr] = value;
			return;
		}
	}

	public final int[] copyRange(int start, int count) {
		int[] data = CpuFileLoader.newBuffer(start, count);
		int offset = 0;
		if (start < 24064) {
			// Example: start 24000 and count 200 copy 64 values here, then 136 from 23552 onward
			// through the mask below.
			int n = start + count > 24064 ? 24064 - start : count;
			System.arraycopy(memory, start, data, 0, n);
			if ((count -= n) == 0) {
				return data;
			}
			start += n;
			offset = n;
		}
		if (start < 24576) {
			// 0x5E00-0x5FFF mirrors the VRAM at 0x5C00
			int n = start + count > 24576 ? 24576 - start : count;
			// 65023 is 0xFDFF; clearing bit 9 turns 0x5E00 into 0x5C00.
			System.arraycopy(memory, start & 65023, data, offset, n);
			if ((count -= n) == 0) {
				return data;
			}
			start += n;
			offset += n;
		}
		System.arraycopy(memory, start, data, offset, count);
		return data;
	}

	/**
	 * Each row is mode, size, 1; modes match dumpBank and loadBank cases and rows follow
	 * getBankNames.
	 */
	public final int[][] getBankTable() {
		return new int[][] { { 0, 65536, 1 }, { 2, 32, 1 }, { 8, 8192, 1 },
				{ 10, 8192, 1 }, { 9, 512, 1 } };
	}

	public final String[] getBankNames() {
		return new String[] { "MyBASIC4K : Current Map",
				"CPU Board : IPL ROM", "BS Board  : 4K BASIC ROM + [USR3]",
				"BS Board  : RAM", "BS Board  : VRAM" };
	}

	/**
	 * Returns the bank's base address and copies as many values as the buffer holds; an unknown
	 * mode fills the buffer with 165 and returns 0.
	 */
	public final int dumpBank(int[] buffer, int modeAndOffset) {
		switch (modeAndOffset) {
		case 0:
			return dumpAll(buffer);
		case 2:
			System.arraycopy(memory, 0, buffer, 0, buffer.length);
			return 0;
		case 8:
			System.arraycopy(memory, 8192, buffer, 0, buffer.length);
			return 8192;
		case 9:
			System.arraycopy(memory, 23552, buffer, 0, buffer.length);
			return 23552;
		case 10:
			System.arraycopy(memory, 32768, buffer, 0, buffer.length);
			return 32768;
		default:
			Arrays.fill(buffer, 165);
			return 0;
		}
	}

	protected final int dumpAll(int[] buffer) {
		System.arraycopy(memory, 0, buffer, 0, 24064);
		// Writes the first 512 display bytes again at 24064, so the dump shows the mirror.
		System.arraycopy(memory, 23552, buffer, 24064, 512);
		// 24576 plus 40960 is 65536, so this copies the rest of the map.
		System.arraycopy(memory, 24576, buffer, 24576, 40960);
		return 0;
	}

	public final void maskRegion(int[] buffer, int region) {
		switch (region) {
		case 0:
			System.arraycopy(memory, 23552, buffer, 23552, 512);
			// Mirror bytes become -1 so loadBank ignores them.
			Arrays.fill(buffer, 24064, 24576, -1);
			break;
		}
	}

	// Returns true when the VRAM area was written.
	public final boolean loadBank(int mode, int[] buffer, int srcStart, int dataLen) {
		switch (mode) {
		case 0:
			int pos = srcStart;
			int[] src = buffer;
			BasicMemory self = this;
			// srcStart is both the buffer index and the target address, and dataLen counts values
			// from there. Example: srcStart 0 and dataLen 100 copy 32 values into the IPL area,
			// skip the other 68 and return false.
			if (pos < 32) {
				int copied = copyRange(src, pos, 32, self.memory, pos, dataLen);
				if ((dataLen -= copied) == 0) {
					return false;
				}
				pos += copied;
			}
			if (pos < 8192) {
				// Null arrays only count the values in 0x0020-0x1FFF, so that range is left as it
				// is.
				int copied = copyRange(null, pos, 8192, null, pos, dataLen);
				if ((dataLen -= copied) == 0) {
					return false;
				}
				pos += copied;
			}
			if (pos < 16384) {
				int copied = copyRange(src, pos, 16384, self.memory, pos, dataLen);
				if ((dataLen -= copied) == 0) {
					return false;
				}
				pos += copied;
			}
			if (pos < 23552) {
				int copied = copyRange(null, pos, 23552, null, pos, dataLen);
				if ((dataLen -= copied) == 0) {
					return false;
				}
				pos += copied;
			}
			boolean flag = false;
			if (pos < 24576) {
				int len = pos + dataLen > 24576 ? 24576 - pos : dataLen;
				int end = pos + len;
				for (; pos < end; pos++) {
					int value;
					// Negative values, such as the -1 that maskRegion puts in the mirror, leave
					// memory untouched; the others fold onto 0x5C00-0x5DFF.
					if ((value = src[pos]) >= 0) {
						self.memory[pos & 65023] = value;
					}
				}
				// The caller's buffer is refreshed with the current map once the whole range is in.
				if ((dataLen -= len) == 0) {
					self.dumpAll(src);
					return true;
				}
				flag = true;
			}
			if (pos < 32768) {
				int copied = copyRange(null, pos, 32768, null, pos, dataLen);
				if ((dataLen -= copied) == 0) {
					// dumpAll runs only when the display range was reached, so the caller's buffer
					// is replaced only then.
					if (flag) {
						self.dumpAll(src);
					}
					return flag;
				}
				pos += copied;
			}
			if (pos < 40960) {
				copyRange(src, pos, 40960, self.memory, pos, dataLen);
			}
			if (flag) {
				self.dumpAll(src);
			}
			return flag;
		case 2:
			// Bank modes copy raw to the bank base plus srcStart, with no masking, and never
			// report a display change.
			System.arraycopy(buffer, srcStart, memory, srcStart, dataLen);
			return false;
		case 8:
			System.arraycopy(buffer, srcStart, memory, srcStart + 8192, dataLen);
			return false;
		case 9:
			System.arraycopy(buffer, srcStart, memory, srcStart + 23552, dataLen);
			return false;
		case 10:
			System.arraycopy(buffer, srcStart, memory, srcStart + 32768, dataLen);
			return false;
		default:
			return false;
		}
	}
}
