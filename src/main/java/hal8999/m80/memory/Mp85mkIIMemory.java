/*
 * Models the MP-85mkII map: a 32K BIOS image at 0x0000-0x7FFF that write never changes, and RAM
 * from 0x8000 that write stores into. The vram constructor flag lets a subclass keep 0x5C00-0x5FFF
 * across the BIOS load, and the bank methods dump and reload the map.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;

import java.util.Arrays;

public class Mp85mkIIMemory extends BaseMemory
{
	public Mp85mkIIMemory (MachineConfig conf, int ramWait, int[] mem)
	{
		this (conf, mem, false);
		saveMemory();
		setMemoryWait (ramWait);
		restoreMemory (true);
	}

	/**
	 * When vram is set, 1024 entries at 0x5C00 are copied out before loadImage and back after it,
	 * so the BIOS image does not replace them.
	 */
	Mp85mkIIMemory (MachineConfig conf, int[] mem, boolean vram)
	{
		super (conf, mem);
		// keeps 0x5C00 - 0x5FFF across the BIOS load
		int[] b = null;
		if (vram)
		{
			b = new int [1024];
			System.arraycopy (memory, 0x5c00, b, 0, 1024);
		}
		// BIOS 0x0000-0x7fff
		CpuFileLoader.loadImage ("BIOS[R_86]", memory, 0x0000, 0x8000, conf.romFiles [7], conf.romOffsets [7]);
		if (b == null) return;
		System.arraycopy (b, 0, memory, 0x5c00, 1024);
	}

	/* ROM/RAM */

	protected int peek (final int addr) { return memory [addr]; }
	/**
	 * Below 0x8000 each fetch costs romWait, otherwise ramWait; read charges the same way.
	 */
	protected int fetchOpcode (final int addr)
	{
		if (addr < 0x8000)
		{
			waitCycles += romWait;
			return memory [addr];
		}
		waitCycles += ramWait;
		return memory [addr];
	}

	protected int read (final int addr)
	{
		if (addr < 0x8000)
		{
			waitCycles += romWait;
			return memory [addr];
		}
		waitCycles += ramWait;
		return memory [addr];
	}

	protected void write (final int addr, final int data)
	{
		// ramWait is charged before the check, so writes to ROM still cost it.
		waitCycles += ramWait;
		if (addr < 0x8000) return;
		memory [addr] = data;
	}

	public int[] copyRange (final int offset, final int len)
	{
		final int[] copy = CpuFileLoader.newBuffer (offset, len);
		System.arraycopy (memory, offset, copy, 0, len);
		return copy;
	}


	/* Dump */

	public int[][] getBankTable ()
	{
		return new int[][]
		{
			{0, 65536, 1},			// 0 : THIS
			{2, 32768, 1},			// 2 : 0x0000-0x7FFF
			{7, 32768, 1}
		};
	}

	public String[] getBankNames ()
	{ return new String[] {"MP-85mkII : Current Map","MP-85mkII : MONITOR ROM", "MP-85mkII : RAM"}; }

	public int dumpBank  (final int[] out, final int bank)
	{ switch (bank) {

		case 0 : return dumpAll (out);
		case 2 : System.arraycopy (memory, 0x0000, out, 0, out.length); return 0;
		case 7 : System.arraycopy (memory, 0x8000, out, 0, out.length); return 0x8000;
		default : Arrays.fill (out, 0xA5); return 0;

	}}

	protected int dumpAll (final int[] dest)
	{
		System.arraycopy (memory, 0, dest, 0, dest.length);
		return 0;
	}

	/**
	 * Bank 7 copies to 0x8000 + srcOff, so srcOff 0x100 lands at 0x8100. Every path returns false.
	 */
	public boolean loadBank (final int bank, final int[] src, final int srcOff, final int len)
	{ switch (bank) {

		case 0 : return loadRange (src, srcOff, len);
		case 2 : System.arraycopy (src, srcOff, memory, srcOff, len); break;
		case 7 : System.arraycopy (src, srcOff, memory, srcOff + 0x8000, len); break;

	} return false; }

	/**
	 * Copies the range in one piece, ROM area included. The result is always false.
	 */
	protected boolean loadRange (final int[] src, final int offset, int len)
	{
		System.arraycopy (src, offset, memory, offset, len);
		return false;
	}

}
