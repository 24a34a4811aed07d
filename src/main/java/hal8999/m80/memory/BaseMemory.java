/*
 * Holds the state shared by the memory maps in this package: a 64K array indexed by address, a
 * snapshot of it for resets, and a wait-cycle counter. Subclass read, fetch and write paths add to
 * that counter, and the caller drains it with takeWaitCycles. Subclass constructors build their
 * map, then call saveMemory, setMemoryWait and restoreMemory(true) in that order. File transfer,
 * save and disassembly choose the Ucom80 or Ucom85 classes from the variant fixed in the
 * constructor.
 */
package hal8999.m80.memory;

import hal8999.core.Registry;
import hal8999.core.format.FileFormat;
import hal8999.core.format.Ucom80CodeFormat;
import hal8999.core.format.Ucom80DataFormat;
import hal8999.core.format.Ucom85CodeFormat;
import hal8999.core.format.Ucom85DataFormat;
import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.i8080.disasm.Memory;
import hal8999.i8080.disasm.Ucom80Cpu;
import hal8999.i8080.disasm.Ucom85Cpu;
import app.m80.MachineConfig;
import hal8999.util.Debug;

import java.io.File;

public abstract class BaseMemory extends Memory implements Registry {
	int[] memory;
	private int[] savedMemory;
	int ramWait;
	int romWait;
	int waitCycles;
	/**
	 * 0 when the config is MP-80, otherwise 2; no other value is ever set.
	 */
	private int variant;
	private FileFormat codeFormat;
	private FileFormat dataFormat;

	// Copies at most maxCount values of [srcStart, srcEnd) when both arrays are given; returns the count covered.
	static final int copyRange(int[] src, int srcStart, int srcEnd, int[] dst, int dstStart, int maxCount) {
		int available;
		if ((available = srcEnd - srcStart) <= 0) {
			return 0;
		}
		// Example: srcStart 30, srcEnd 32 and maxCount 10 give available 2, so count is 2; with
		// maxCount 1 the count is 1.
		int count = srcStart + maxCount <= srcEnd ? maxCount : available;
		// With null arrays nothing is copied, so callers can step over a region they must not
		// write and still count it.
		if (src != null && dst != null) {
			System.arraycopy(src, srcStart, dst, dstStart, count);
		}
		return count;
	}

	BaseMemory(MachineConfig config, int[] memory) {
		variant = config.isMp80 ? 0 : 2;
		this.memory = memory;
		// The full-map image goes in first, so the pattern below keeps some of its bits and the
		// init values overwrite both.
		CpuFileLoader.loadImage(null, this.memory, 0, 65536, config.romFiles[2], config.romOffsets[2]);
		// Power-on pattern: alternating masks every 128 bytes, chosen by address bits 8-9
		int evenPattern = 105;
		int oddPattern = 150;
		int[] patterns = { 85, 90, 165, 170 };
		int addr = 0;
		int index = 0;
		while (addr < 65536) {
			int mask;
			// The mask keeps image bits in even bytes, and its inverse keeps the other bits in odd
			// bytes.
			int invMask = (mask = patterns[(addr & 0x300) >>> 8]) ^ 255;
			int end = addr + 128;
			for (; addr < end; addr += 2) {
				this.memory[addr] = evenPattern | this.memory[addr] & mask;
				this.memory[addr + 1] = oddPattern | this.memory[addr + 1] & invMask;
			}
			// 105 ^ 255 is 150, so the even and odd patterns swap after each 128-byte block.
			evenPattern ^= 255;
			oddPattern ^= 255;
		}
		CpuFileLoader.loadInitValues("INIT", this.memory, config.initFiles, config.initAddresses);
	}

	final void saveMemory() {
		if (savedMemory == null) {
			savedMemory = new int[65536];
		}
		System.arraycopy(memory, 0, savedMemory, 0, 65536);
	}

	public final void restoreMemory(boolean restore) {
		if (restore) {
			// Needs an earlier saveMemory, since savedMemory stays null until then.
			System.arraycopy(savedMemory, 0, memory, 0, 65536);
		}
		waitCycles = 0;
	}

	public final void setMemoryWait(int config) {
		// A clear bit means 64 wait cycles per access: bit 0 controls RAM and bit 1 controls ROM.
		ramWait = (config & 1) == 1 ? 0 : 64;
		romWait = (config & 2) == 2 ? 0 : 64;
		// ROM also waits whenever RAM does: config 2 gives ramWait 64 and romWait 0|64 = 64, and
		// config 3 gives both 0.
		romWait |= ramWait;
		Debug.log("Memory", "WAIT@ROM=" + (romWait >>> 6) + ", WAIT@RAM=" + (ramWait >>> 6));
	}

	public final void addRamWait() {
		waitCycles += ramWait;
	}

	protected final void addRamWaitCycles() {
		waitCycles += ramWait;
	}

	protected final void idleCycle() {
	}

	/**
	 * Returns the cycles added since the last call and restarts the count at zero.
	 */
	public final int takeWaitCycles() {
		int cycles = waitCycles;
		waitCycles = 0;
		return cycles;
	}

	public final int getLoadType(String name) {
		if (name.startsWith("MAIN=")) {
			return 15;
		}
		return -1;
	}

	/**
	 * No-op here; the map subclasses override it to mark their mirrored addresses.
	 */
	public void maskRegion(int[] buffer, int region) {
	}

	public final int transferFile(String operation, int[] buffer, int bufferOffset, File file, int fileType) {
		switch (fileType) {
		case 7:
			// Created on first use and shared with saveFile, so both methods use the same format
			// object.
			if (codeFormat == null) {
				codeFormat = variant == 2 ? new Ucom85CodeFormat() : new Ucom80CodeFormat();
			}
			return codeFormat.transfer(operation, buffer, bufferOffset, file);
		case 8:
			if (dataFormat == null) {
				dataFormat = variant == 2 ? new Ucom85DataFormat() : new Ucom80DataFormat();
			}
			return dataFormat.transfer(operation, buffer, bufferOffset, file);
		default:
			return 0;
		}
	}

	public final String formatDump(int[] data, int startAddr, int endAddr,
			int origin, int fileType) {
		switch (fileType) {
		case 7:
			// Variant 0 uses the Ucom80 disassembler, and any other value uses Ucom85.
			switch (variant) {
			case 0:
				return Ucom80Cpu.disassemble(data, startAddr, origin, endAddr - startAddr);
			default:
				return Ucom85Cpu.disassemble(data, startAddr, origin, endAddr - startAddr);
			}
		default:
			return null;
		}
	}

	public final int saveFile(int[] data, String path, int fileType) {
		switch (fileType) {
		case 7:
			if (codeFormat == null) {
				codeFormat = variant == 2 ? new Ucom85CodeFormat() : new Ucom80CodeFormat();
			}
			return codeFormat.save(data, path);
		case 8:
			if (dataFormat == null) {
				dataFormat = variant == 2 ? new Ucom85DataFormat() : new Ucom80DataFormat();
			}
			return dataFormat.save(data, path);
		default:
			return 0;
		}
	}
}
