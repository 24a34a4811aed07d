/*
 * Models a 4K map repeated across all 64K by masking each address with 4095. 0-511 holds two
 * 256-byte images and charges romWait on reads, 512-2559 is the only writable range, and 2560-4095
 * reads back 255. The public constructor lets the private one load the images, then fills, takes a
 * snapshot and sets the waits. loadRange treats the 64K buffer as 16 copies of the 4K, and
 * maskRegion marks every copy but the first as -1.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;

import java.util.Arrays;

public class Mp80Memory extends BaseMemory {
	public Mp80Memory(MachineConfig config, int waitConfig, int[] memory) {
		this(config, memory);
		// 512-2559 keeps the base class power-on pattern and init values.
		for (int addr = 2560; addr < 4096; addr++) {
			this.memory[addr] = 255;
		}
		saveMemory();
		setMemoryWait(waitConfig);
		restoreMemory(true);
	}

	private Mp80Memory(MachineConfig config, int[] memory) {
		super(config, memory);
		CpuFileLoader.loadImage("BIOS[R_80]", this.memory, 0, 256, config.romFiles[0],
				config.romOffsets[0]);
		CpuFileLoader.loadImage("BIOS[USR0]", this.memory, 256, 256, config.romFiles[1],
				config.romOffsets[1]);
	}

	protected int peek(int addr) {
		return memory[addr & 4095];
	}

	// The 4K address space repeats across the whole 64K map.
	protected int fetchOpcode(int addr) {
		int index;
		if ((index = addr & 4095) < 512) {
			waitCycles += romWait;
			return memory[index];
		}
		waitCycles += ramWait;
		return memory[index];
	}

	protected int read(int addr) {
		int index;
		if ((index = addr & 4095) < 512) {
			waitCycles += romWait;
			return memory[index];
		}
		waitCycles += ramWait;
		return memory[index];
	}

	protected void write(int addr, int value) {
		int index = addr & 4095;
		waitCycles += ramWait;
		// Writes to the image or the filler range are dropped but still cost ramWait.
		if (index >= 512 && index < 2560) {
			this.memory[index] = value;
			return;
		}
	}

	public int[] copyRange(int start, int count) {
		int[] data = CpuFileLoader.newBuffer(start, count);
		int end = start + data.length;
		int k = 0;
		// Walks data.length addresses, wrapping at 4K: start 4090 with count 10 reads 4090-4095
		// and then 0-3.
		for (; start < end; start++) {
			data[k++] = memory[start & 4095];
		}
		return data;
	}

	public int[][] getBankTable() {
		return new int[][] { { 0, 65536, 1 }, { 2, 512, 1 }, { 7, 2048, 1 } };
	}

	public String[] getBankNames() {
		return new String[] { "MP-80 : Current Map", "MP-80 : MONITOR ROM",
				"MP-80 : RAM" };
	}

	public int dumpBank(int[] buffer, int offset) {
		switch (offset) {
		case 0:
			return dumpAll(buffer);
		case 2:
			System.arraycopy(memory, 0, buffer, 0, buffer.length);
			return 0;
		case 7:
			System.arraycopy(memory, 512, buffer, 0, buffer.length);
			return 512;
		default:
			Arrays.fill(buffer, 165);
			return 0;
		}
	}

	protected int dumpAll(int[] buffer) {
		for (int offset = 0; offset < 65536; offset += 4096) {
			// Each pass copies the whole 4K, so buffer[n] equals memory[n & 4095].
			System.arraycopy(memory, 0, buffer, offset, 4096);
		}
		return 0;
	}

	public void maskRegion(int[] buffer, int region) {
		switch (region) {
		case 0:
			System.arraycopy(memory, 0, buffer, 0, 4096);
			// Mirrors above 4096 become -1 so loadRange ignores them.
			Arrays.fill(buffer, 4096, 65536, -1);
			break;
		}
	}

	public boolean loadBank(int mode, int[] buffer, int startAddress, int startOffset) {
		switch (mode) {
		case 0:
			return loadRange(buffer, startAddress, startOffset);
		case 2:
			System.arraycopy(buffer, startAddress, memory, startAddress,
					startOffset);
			return false;
		case 7:
			System.arraycopy(buffer, startAddress, memory, startAddress + 512,
					startOffset);
			return false;
		default:
			return false;
		}
	}

	/**
	 * maxAddr is used as a count of values starting at addr. Each non-negative value whose folded
	 * index is at most 2559 is written, so later mirrors overwrite earlier ones unless maskRegion
	 * set them to -1; the buffer is then refreshed and the result is always true.
	 */
	protected boolean loadRange(int[] data, int addr, int maxAddr) {
		int end = addr + maxAddr;
		for (; addr < end; addr++) {
			int value;
			int index;
			if ((value = data[addr]) >= 0
					&& (index = addr & 4095) <= 2559) {
				this.memory[index] = value;
			}
		}
		dumpAll(data);
		return true;
	}
}
