/*
 * Extends the 4K MP-80 map into a flat 64K map with a board added. 0-511 keeps the parent's
 * monitor images and 512-2559 its RAM, while the display, board RAM and 255-filled regions follow
 * the same layout as BasicMemory. Each access method that the parent defines by folding addresses
 * into 4K is overridden here with whole-address logic, so the parent's mirroring no longer
 * applies. loadBank mode 0 goes through loadRange and refreshes the caller's buffer only when the
 * display window was reached.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;
import hal8999.m80.machine.Machine;
import hal8999.m80.display.CrtDisplay;

import java.util.Arrays;

public final class Mp80BsMemory extends Mp80Memory {
	private CrtDisplay crt;

	public Mp80BsMemory(MachineConfig config, int waitConfig, int[] memory, Machine machine) {
		// The parent constructor has already taken a snapshot and set the waits; those steps run
		// again below after the board ROMs and fills, and the later snapshot is the one
		// restoreMemory uses.
		super(config, waitConfig, memory);
		Machine.loadBoardRoms(config, this.memory);
		crt = machine.ports.getDisplay();
		// The fill starts at 2560, so the parent's 0-2559 contents are kept.
		for (int addr = 2560; addr < 8192; addr++) {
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
		saveMemory();
		setMemoryWait(waitConfig);
		restoreMemory(true);
	}

	protected final int peek(int addr) {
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
		// The wait is charged first, so writes to addresses that are not writable still cost
		// ramWait.
		waitCycles += ramWait;
		if (addr < 512) {
			return;
		}
		// Unlike in the parent, 512-2559 is not mirrored; these addresses exist only once.
		if (addr < 2560) {
			this.memory[addr] = value;
			return;
		}
		if (addr < 23552) {
			return;
		}
		if (addr < 24576) {
			// Display writes go to the CrtDisplay, not to the memory array.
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
			// Same split as BasicMemory: copied directly below 0x5E00, folded with 65023 up to
			// 0x6000, and copied directly above that.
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
	 * Parent modes 2 and 7 plus board modes 8, 9 and 10; rows follow getBankNames.
	 */
	public final int[][] getBankTable() {
		return new int[][] { { 0, 65536, 1 }, { 2, 512, 1 }, { 7, 2048, 1 },
				{ 8, 8192, 1 }, { 10, 8192, 1 }, { 9, 512, 1 } };
	}

	public final String[] getBankNames() {
		return new String[] { "MP-80    : Current Map",
				"MP-80    : MONITOR ROM", "MP-80    : RAM",
				"BS Board : 4K BASIC ROM + [USR3]", "BS Board : RAM",
				"BS Board : VRAM" };
	}

	/**
	 * modeAndOffset picks a bank and the return value is its base address, for example 512 for
	 * mode 7.
	 */
	public final int dumpBank(int[] buffer, int modeAndOffset) {
		switch (modeAndOffset) {
		case 0:
			return dumpAll(buffer);
		case 2:
			System.arraycopy(memory, 0, buffer, 0, buffer.length);
			return 0;
		case 7:
			System.arraycopy(memory, 512, buffer, 0, buffer.length);
			return 512;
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
		System.arraycopy(memory, 24576, buffer, 24576, 40960);
		return 0;
	}

	public final void maskRegion(int[] buffer, int region) {
		switch (region) {
		case 0:
			System.arraycopy(memory, 23552, buffer, 23552, 512);
			// -1 marks the mirror so loadRange skips it and only 0x5C00-0x5DFF is loaded.
			Arrays.fill(buffer, 24064, 24576, -1);
			break;
		}
	}

	/**
	 * startOffset is passed on as a length: mode 0 hands it to loadRange as dataLen, and the other
	 * modes use it as the arraycopy count.
	 */
	public final boolean loadBank(int mode, int[] buffer, int startAddress, int startOffset) {
		switch (mode) {
		case 0:
			if (!loadRange(buffer, startAddress, startOffset)) {
				return false;
			}
			// Refreshes the caller's buffer once the whole range is in, so its mirror shows the
			// folded VRAM.
			dumpAll(buffer);
			return true;
		case 2:
			// Bank copies land at the bank base plus startAddress, with no region checks.
			System.arraycopy(buffer, startAddress, memory, startAddress,
					startOffset);
			return false;
		case 7:
			System.arraycopy(buffer, startAddress, memory, startAddress + 512,
					startOffset);
			return false;
		case 8:
			System.arraycopy(buffer, startAddress, memory, startAddress + 8192,
					startOffset);
			return false;
		case 9:
			System.arraycopy(buffer, startAddress, memory, startAddress + 23552,
					startOffset);
			return false;
		case 10:
			System.arraycopy(buffer, startAddress, memory, startAddress + 32768,
					startOffset);
			return false;
		default:
			return false;
		}
	}

	// Returns true when the VRAM area was written.
	protected final boolean loadRange(int[] buffer, int startAddress, int dataLen) {
		boolean written = false;
		// startAddress is both the buffer index and the target address. This step copies into
		// 0-2559, including the 0-511 area that write() refuses. Example: startAddress 500 and
		// dataLen 100 copy 100 values and return false.
		if (startAddress < 2560) {
			int copied = copyRange(buffer, startAddress, 2560, memory, startAddress,
					dataLen);
			if ((dataLen -= copied) == 0) {
				return false;
			}
			startAddress += copied;
		}
		if (startAddress < 8192) {
			// These values are counted but not copied, so 2560-8191 keeps its contents.
			int copied = copyRange(null, startAddress, 8192, null, startAddress,
					dataLen);
			if ((dataLen -= copied) == 0) {
				return false;
			}
			startAddress += copied;
		}
		if (startAddress < 16384) {
			int copied = copyRange(buffer, startAddress, 16384, memory,
					startAddress, dataLen);
			if ((dataLen -= copied) == 0) {
				return false;
			}
			startAddress += copied;
		}
		if (startAddress < 23552) {
			int copied = copyRange(null, startAddress, 23552, null, startAddress,
					dataLen);
			if ((dataLen -= copied) == 0) {
				return false;
			}
			startAddress += copied;
		}
		if (startAddress < 24576) {
			// Example: startAddress 24000 and dataLen 1000 take 576 values here, folding
			// 24064-24575 onto 23552-24063, and leave 424 for the later steps.
			int len = startAddress + dataLen > 24576 ? 24576 - startAddress
					: dataLen;
			int end = startAddress + len;
			for (; startAddress < end; startAddress++) {
				int value;
				// Negative values, such as the -1 from maskRegion, are skipped.
				if ((value = buffer[startAddress]) >= 0) {
					this.memory[startAddress & 65023] = value;
				}
			}
			if ((dataLen -= len) == 0) {
				return true;
			}
			written = true;
		}
		if (startAddress < 32768) {
			int copied = copyRange(null, startAddress, 32768, null, startAddress,
					dataLen);
			if ((dataLen -= copied) == 0) {
				return written;
			}
			startAddress += copied;
		}
		// Values beyond 40960 are dropped.
		if (startAddress < 40960) {
			int copied = copyRange(buffer, startAddress, 40960, memory,
					startAddress, dataLen);
			if ((dataLen -= copied) == 0) {
				return written;
			}
		}
		return written;
	}
}
