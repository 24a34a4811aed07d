/*
 * Models the plain MP-85 memory map. The package constructor loads the monitor ROM and two
 * optional user ROMs, and it makes each switch area without a file into writable RAM. The public
 * constructor then fills everything but 0x0000-0x1FFF and 0x7C00-0x83FF with 0xFF before saving
 * the image and setting waits. read, fetchOpcode and write charge wait cycles and gate writes,
 * while the bank methods dump and reload regions.
 */
package hal8999.m80.memory;

import hal8999.util.Debug;
import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;

import java.util.Arrays;

public class Mp85Memory extends BaseMemory
{
	/**
	 * Set when no ROM file is configured for 0x1000-0x17FF. write then accepts data there, and the
	 * bank name shows RAM.
	 */
	boolean sw1Ram;
	boolean sw2Ram;

	public Mp85Memory (MachineConfig conf, int ramWait, int[] mem)
	{
		this (conf, mem);
		// RAM
		for (int i = 0x2000; i < 0x7c00; i++) memory[i] = 0xff;
		// 0x7C00-0x83FF, the only area outside the switch areas that write accepts, is left
		// unfilled.
		for (int i = 0x8400; i < 0x10000; i++) memory[i] = 0xff;
		saveMemory();
		// wait
		setMemoryWait (ramWait);
		restoreMemory (true);
	}

	/**
	 * Loads ROM images only. Filling RAM and saving the image are left to the caller.
	 */
	Mp85Memory (MachineConfig conf, int[] mem)
	{
		super (conf, mem);
		// BIOS (MP-85) 0x0000-0x07ff
		CpuFileLoader.loadImage ("BIOS[R_85]", memory, 0x0000, 0x0800, conf.romFiles [4], conf.romOffsets [4]);
		// ROM[USR0] 0x0800-0x0fff
		CpuFileLoader.loadImage ("BIOS[USR0]", memory, 0x0800, 0x0800, conf.romFiles [1], conf.romOffsets [1]);
		// ROM[USR1] 0x1000-0x17ff (4K~), RAM when no file is set
		if (conf.romFiles [5] == null) sw1Ram = true;
		else CpuFileLoader.loadImage ("BIOS[USR1]", memory, 0x1000, 0x0800, conf.romFiles [5], conf.romOffsets [5]);
		// ROM[USR2] 0x1800-0x1fff (6K~), RAM when no file is set
		if (conf.romFiles [6] == null) sw2Ram = true;
		else CpuFileLoader.loadImage ("BIOS[USR2]", memory, 0x1800, 0x0800, conf.romFiles [6], conf.romOffsets [6]);
		Debug.info ("SW:1(4K~) - 0x1000-17FF", (sw1Ram) ? "RAM": "ROM[USR1] <= " + conf.romFiles [5]);
		Debug.info ("SW:2(6K~) - 0x1800-1FFF", (sw2Ram) ? "RAM": "ROM[USR2] <= " + conf.romFiles [6]);
	}

	/* ROM/RAM */

	protected int peek (final int addr) { return memory [addr]; }
	/**
	 * Below 0x8000 each fetch costs romWait, which covers RAM at 0x7C00-0x7FFF too; from 0x8000 up
	 * it costs ramWait. read charges the same way.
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

	/**
	 * ramWait is charged before the address check, so dropped writes still cost it. ROM,
	 * 0x2000-0x7BFF and 0x8400 upward keep their contents.
	 */
	protected void write (final int addr, final int data)
	{
		waitCycles += ramWait;
		if (addr < 0x1000) return;
		else if (addr < 0x1800) { if (sw1Ram) memory [addr] = data; return; }
		else if (addr < 0x2000) { if (sw2Ram) memory [addr] = data; return; }
		else if (addr < 0x7c00) return;
		else if (addr < 0x8400) { memory [addr] = data; return; }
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
			{2, 4096, 1},			// 2 : 0x0000-0x0FFF
			{4, 2048, 1},			// 4 : 0x1000-0x17FF
			{5, 2048, 1},			// 5 : 0x1800-0x1FFF
			{7, 2048, 1},			// 7 : 0x7C00-0x83FF
		};
	}

	public String[] getBankNames ()
	{
		return new String[]
		{
			"MP-85 : Current Map",
			"MP-85 : MONITOR ROM",
			"MP-85 : SW1(4K~)" + (sw1Ram ? "RAM": "ROM[USR1]"),
			"MP-85 : SW2(6K~)" + (sw2Ram ? "RAM": "ROM[USR2]"),
			"MP-85 : RAM"		
		};
	}

	public int dumpBank  (final int[] out, final int bank)
	{ switch (bank) {

		case 0 : return dumpAll (out);
		case 2 : System.arraycopy (memory, 0x0000, out, 0, out.length); return 0;
		case 4 : System.arraycopy (memory, 0x1000, out, 0, out.length); return 0x1000;
		case 5 : System.arraycopy (memory, 0x1800, out, 0, out.length); return 0x1800;
		case 7 : System.arraycopy (memory, 0x7c00, out, 0, out.length); return 0x7c00;
		default : Arrays.fill (out, 0xA5); return 0;

	}}

	/**
	 * Copies dest.length entries from address 0, so a 65536-entry dest gets the whole map.
	 */
	protected int dumpAll (final int[] dest)
	{
		System.arraycopy (memory, 0, dest, 0, dest.length);
		return 0;
	}

	/**
	 * Bank loads put src[srcOff..] at the same offset inside the bank; for example, bank 7 with
	 * srcOff 0x10 writes from 0x7C10. Every path returns false, including case 0, because
	 * loadRange always returns false.
	 */
	public boolean loadBank (final int bank, final int[] src, final int srcOff, final int len)
	{ switch (bank) {

		case 0 : return loadRange (src, srcOff, len);
		case 2 : System.arraycopy (src, srcOff, memory, srcOff, len); break;
		case 4 : System.arraycopy (src, srcOff, memory, srcOff + 0x1000, len); break;
		case 5 : System.arraycopy (src, srcOff, memory, srcOff + 0x1800, len); break;
		case 7 : System.arraycopy (src, srcOff, memory, srcOff + 0x7c00, len); break;

	} return false; }

	/**
	 * Loads 0x0000-0x1FFF, ROM areas included, then passes over 0x2000-0x7BFF and loads
	 * 0x7C00-0x83FF. It stops as soon as len is used up.
	 */
	protected boolean loadRange (final int[] src, int offset, int len)
	{
		if (offset < 0x2000) // Memory 0x0 - 0x1FFF ...	BIOS + SW1 + SW2
		{
			final int n = copyRange (src, offset, 0x2000, memory, offset, len);
			if ((len -= n) == 0) return false;
			offset += n;
		}
		if (offset < 0x7c00) // 0x2000 - 0x7BFF
		{
			final int n = copyRange (null, offset, 0x7c00, null, offset, len); // no arrays: the range is passed over
			if ((len -= n) == 0) return false;
			offset += n;
		}
		if (offset < 0x8400) // RAM 0x7C00 - 0x83FF
		{
			if (len - copyRange (src, offset, 0x8400, memory, offset, len) == 0) return false;
		}
		return false;
	}

}
