/*
 * Models the MP-85mkII memory map with the BS board. The base constructor loads the 32K BIOS while
 * keeping 0x5C00-0x5FFF, and this class adds the board ROMs and the CRT display. The accessors
 * route 0x5C00-0x5FFF to the display. The bank methods dump and reload the map, and maskRegion and
 * loadRange share the -1 marker that keeps the VRAM mirror from overwriting VRAM on load.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.m80.display.CrtDisplay;
import hal8999.m80.machine.Machine;
import app.m80.MachineConfig;

import java.util.Arrays;

final public class Mp85mkIIBsMemory extends Mp85mkIIMemory
{
	/**
	 * Set in the constructor. Every VRAM access goes through it with no null check.
	 */
	private CrtDisplay crt;

	public Mp85mkIIBsMemory (MachineConfig conf, int ramWait, int[] mem, Machine machine)
	{
		// true keeps 0x5C00-0x5FFF from the BIOS load. loadBoardRoms runs before saveMemory so the
		// image includes the board.
		super (conf, mem, true);
		Machine.loadBoardRoms (conf, memory);
		crt = machine.ports.getDisplay ();
		saveMemory();
		setMemoryWait (ramWait);
		restoreMemory (true);
	}

	/* ROM/RAM */

	protected final int  peek (final int addr) { return (addr >= 0x5c00 && addr < 0x6000) ? crt.peek (addr): memory [addr]; }
	/**
	 * Below 0x8000 each fetch costs romWait, VRAM included. VRAM is read through crt.read, while
	 * peek uses crt.peek; read does the same as this method.
	 */
	protected final int fetchOpcode (final int addr)
	{
		if (addr < 0x8000)
		{
			waitCycles += romWait;
			return  (addr >= 0x5c00 && addr < 0x6000) ? crt.read (addr): memory [addr];
		}
		waitCycles += ramWait;
		return memory [addr];
	}

	protected final int read (final int addr)
	{
		if (addr < 0x8000)
		{
			waitCycles += romWait;
			return  (addr >= 0x5c00 && addr < 0x6000) ? crt.read (addr): memory [addr];
		}
		waitCycles += ramWait;
		return memory [addr];
	}

	/**
	 * Only VRAM, which is sent to crt.writeVideo, and 0x8000-0xFFFF take data. Everything else
	 * below 0x8000 is dropped after ramWait is charged.
	 */
	protected final void write (final int addr, final int data)
	{
		waitCycles += ramWait;
		if (addr < 0x5c00) return;
		else if (addr < 0x6000) { crt.writeVideo (addr, data); return; }
		else if (addr < 0x8000) return;
		memory [addr] = data;
	}

	/**
	 * Reads the mirror from VRAM: for offset 0x5E10 and len 8, the entries come from
	 * 0x5C10-0x5C17.
	 */
	public final int[] copyRange (int offset, int len)
	{
		final int[] copy = CpuFileLoader.newBuffer (offset, len);
		int off = 0;
		if (offset < 0x5e00) // Memory 0x0000 - 0x5DFF
		{
			final int n = (offset + len > 0x5e00) ? 0x5e00 - offset: len;
			System.arraycopy (memory, offset, copy, 0, n);
			if ((len -= n) == 0) return copy;
			offset += n;
			off = n;
		}
		if (offset < 0x6000) // 0x5E00 - 0x5FFF ... mirror of VRAM 0x5C00 - 0x5DFF
		{
			final int n = (offset + len > 0x6000) ? 0x6000 - offset: len;
			System.arraycopy (memory, offset & 0xfdff, copy, off, n);
			if ((len -= n) == 0) return copy;
			offset += n;
			off += n;
		}
		System.arraycopy (memory, offset, copy, off, len);
		return copy;
	}


	/* Dump */

	public final int[][] getBankTable ()
	{ return new int[][] {{0, 65536, 1}, { 2, 32768, 1 }, {7, 32768, 1}, {9, 512, 1} }; }

	/**
	 * Names follow the getBankTable rows in order, for ids 0, 2, 7 and 9.
	 */
	public final String[] getBankNames ()
	{ return new String[] {"MP-85mkII : Current Map","MP-85mkII : ROM", "MP-85mkII : RAM", "BS Board  : VRAM"}; }

	public final int dumpBank (final int[] dest, final int bank)
	{ switch (bank) {

		case 0 : return dumpAll (dest);
		case 2 : System.arraycopy (memory, 0x0000, dest, 0, dest.length); return 0;
		case 7 : System.arraycopy (memory, 0x8000, dest, 0, dest.length); return 0x8000;
		case 9 : System.arraycopy (memory, 0x5c00, dest, 0, dest.length); return 0x5c00;
		default : Arrays.fill (dest, 0xA5); return 0;

	}}

	/**
	 * Fills 65536 entries, with the mirror copied from VRAM at 0x5C00.
	 */
	protected final int dumpAll (final int[] dest)
	{
		System.arraycopy (memory, 0, dest, 0, 0x5e00);		// memory 0x0000 - 0x5DFF
		System.arraycopy (memory, 0x5c00, dest, 0x5e00, 0x0200);	// VRAM into its mirror 0x5E00 - 0x5FFF
		System.arraycopy (memory, 0x6000, dest, 0x6000, 0xa000);	// memory
		return 0;
	}

	public final void maskRegion (final int[] dest, final int bank)
	{ switch (bank) {

		case 0 : System.arraycopy (memory, 0x5c00, dest, 0x5c00, 0x0200); Arrays.fill (dest, 0x5e00, 0x6000, -1); return;

	}}

	/**
	 * Other banks copy src[srcOff..] to the bank base plus srcOff and return false. For example,
	 * bank 9 with srcOff 0x20 writes from 0x5C20.
	 */
	public final boolean loadBank (final int bank, final int[] src, final int srcOff, final int len)
	{ switch (bank) {

		// A load that reached VRAM refreshes src (65536 entries) once the whole range is in.
		case 0 : if (!loadRange (src, srcOff, len)) return false; dumpAll (src); return true;
		case 2 : System.arraycopy (src, srcOff, memory, srcOff, len); break;
		case 7 : System.arraycopy (src, srcOff, memory, srcOff + 0x8000, len); break;
		case 9 : System.arraycopy (src, srcOff, memory, srcOff + 0x5c00, len); break;

	} return false; }

	/**
	 * Loads 0x0000-0x5BFF first, then VRAM and its mirror with -1 entries skipped, then the rest
	 * straight from src. The result is true only if the range reached 0x5C00-0x5FFF.
	 */
	protected final boolean loadRange (final int[] src, int offset, int len)
	{
		// Memory 0x0000 - 0x5BFF
		if (offset < 0x5c00)
		{
			final int n = copyRange (src, offset, 0x5c00, memory, offset, len);
			if ((len -= n) == 0) return false;
			offset += n;
		}
		// RAM 0x5C00 - 0x5FFF ... VRAM + mirror
		boolean vram = false;
		if (offset < 0x6000)
		{
			// Mirror addresses fold onto VRAM, so 0x5E40 writes 0x5C40 after any VRAM entry loaded
			// there.
			final int count = (offset + len > 0x6000) ? 0x6000 - offset: len;
			final int end = offset + count;
			// negative entries are left out
			for (; offset < end; offset++) if (src [offset] >= 0) memory [offset & 0xfdff] = src [offset];
			if ((len -= count) == 0) return true;
			vram = true;
		}
		System.arraycopy (src, offset, memory, offset, len);
		return vram;
	}
}
