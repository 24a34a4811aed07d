/*
 * Models the MP-85 memory map with the BS board. The base constructor loads the monitor and user
 * ROMs, this constructor adds the board ROMs, and peek, fetchOpcode, read and write send
 * 0x5C00-0x5FFF to the CRT display while charging wait cycles. The dump methods expose numbered
 * banks, and loadBank writes edited images back. maskRegion marks the VRAM mirror with -1, and
 * loadRange skips negative entries, so a masked map loaded back takes VRAM only from
 * 0x5C00-0x5DFF.
 */
package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.m80.display.CrtDisplay;
import hal8999.m80.machine.Machine;
import app.m80.MachineConfig;

import java.util.Arrays;

/**
 * Adds the BS board: 0x2000-0x3FFF from loadBoardRoms, VRAM 0x5C00-0x5DFF routed to the CRT display
 * with its mirror at 0x5E00-0x5FFF, and RAM up to 0x9FFF.
 */
final public class Mp85BsMemory extends Mp85Memory
{
	private CrtDisplay crt;
	public Mp85BsMemory (MachineConfig conf, int ramWait, int[] mem, Machine machine)
	{
		// Uses the loading constructor so the base 0xff fill of 0x2000-0x7BFF cannot overwrite
		// what loadBoardRoms places there.
		super (conf, mem);
		Machine.loadBoardRoms (conf, memory);
		// Every access to 0x5C00-0x5FFF dereferences crt with no null check, so it must be set
		// before any such access.
		crt = machine.ports.getDisplay ();
		// RAM
		for (int i = 0x4000; i < 0x5c00; i++) memory [i] = 0xff;
		for (int i = 0x6000; i < 0x7c00; i++) memory [i] = 0xff;
		for (int i = 0xa000; i < 0x10000; i++) memory [i] = 0xff;
		// Runs after the fills and the board ROM load, so the saved image holds them. write
		// ignores 0x4000-0x5BFF, 0x6000-0x7BFF and 0xA000 upward, so those areas keep reading
		// 0xFF.
		saveMemory();
		// wait
		setMemoryWait (ramWait);
		restoreMemory (true);
	}

	/* ROM/RAM */

	protected final int  peek (final int addr) { return (addr >= 0x5c00 && addr < 0x6000) ? crt.peek (addr): memory [addr]; }
	/**
	 * Below 0x8000 every fetch costs romWait, including VRAM and the RAM at 0x7C00-0x7FFF. VRAM is
	 * read through crt.read, while peek uses crt.peek; read charges and routes the same way.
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
	 * ramWait is charged even for writes that are dropped. Data lands only in the switch areas
	 * when their flag is set, in 0x7C00-0x9FFF, and in VRAM via crt.writeVideo, which this method
	 * does not store into memory. A write to 0xA000 passes every branch and is dropped.
	 */
	protected final void write (final int addr, final int data)
	{
		waitCycles += ramWait;
		if (addr < 0x1000) return;
		else if (addr < 0x1800) { if (sw1Ram) memory [addr] = data; return; }
		else if (addr < 0x2000) { if (sw2Ram) memory [addr] = data; return; }
		else if (addr < 0x5c00) return;
		else if (addr < 0x6000) { crt.writeVideo (addr, data); return; }
		else if (addr < 0x7c00) return;
		else if (addr < 0xa000) { memory [addr] = data; return; }
	}

	/**
	 * The mirror 0x5E00-0x5FFF is read from VRAM through & 0xFDFF. For offset 0x5DF0 and len 0x40,
	 * 0x10 entries come from 0x5DF0, then 0x30 entries come from 0x5C00, and the second stage
	 * returns.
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
	{
		return new int[][]
		{
			{0, 65536, 1},			// 0 : THIS
			{2, 4096, 1},			// 2 : 0x0000-0x0FFF
			{4, 2048, 1},			// 4 : 0x1000-0x17FF
			{5, 2048, 1},			// 5 : 0x1800-0x1FFF
			{7, 1024, 1},			// 7 : 0x7C00-0x7FFF
			{8, 8192, 1},			// 8 : 0x2000-0x3FFF
			{10, 8192, 1},			// 10 : 0x8000-0x9FFF
			{9, 512, 1},			// 9 : 0x5C00-0x5DFF
		};
	}

	/**
	 * Name i labels row i of getBankTable, not bank id i, so the VRAM name for bank 9 comes last.
	 */
	public final String[] getBankNames ()
	{
		return new String[]
		{
			"MP-85  : Current Map",
			"MP-85  : MONITOR ROM",
			"MP-85  : SW1(4K~)" + (sw1Ram ? "RAM": "ROM[USR1]"),
			"MP-85  : SW2(6K~)" + (sw2Ram ? "RAM": "ROM[USR2]"),
			"MP-85  : ROM/RAM",
			"BS Board : 4K BASIC ROM + [USR3]",
			"BS Board : RAM",
			"BS Board : VRAM"
		};
	}

	/**
	 * Copies dest.length entries from the bank's base address and returns that base. An unknown
	 * bank yields 0xA5 throughout and base 0.
	 */
	public final int dumpBank (final int[] dest, final int bank)
	{ switch (bank) {

		case 0 : return dumpAll (dest);
		case 2 : System.arraycopy (memory, 0x0000, dest, 0, dest.length); return 0;
		case 4 : System.arraycopy (memory, 0x1000, dest, 0, dest.length); return 0x1000;
		case 5 : System.arraycopy (memory, 0x1800, dest, 0, dest.length); return 0x1800;
		case 7 : System.arraycopy (memory, 0x7c00, dest, 0, dest.length); return 0x7c00;
		case 8 : System.arraycopy (memory, 0x2000, dest, 0, dest.length); return 0x2000;
		case 9 : System.arraycopy (memory, 0x5c00, dest, 0, dest.length); return 0x5c00;
		case 10: System.arraycopy (memory, 0x8000, dest, 0, dest.length); return 0x8000;
		default : Arrays.fill (dest, 0xA5); return 0;

	}}

	/**
	 * Writes 0x5E00 + 0x200 + 0xA000 = 65536 entries, so dest needs that length.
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
	 * Other banks copy src[srcOff..] to the same offset inside the bank and return false, as an
	 * unknown bank does. For example, bank 8 with srcOff 0x100 writes from 0x2100.
	 */
	public final boolean loadBank (final int bank, final int[] src, final int srcOff, final int len)
	{ switch (bank) {

		// A load that reached VRAM refreshes src (65536 entries) once the whole range is in.
		case 0 : if (!loadRange (src, srcOff, len)) return false; dumpAll (src); return true;
		case 2 : System.arraycopy (src, srcOff, memory, srcOff, len); break;
		case 4 : System.arraycopy (src, srcOff, memory, srcOff + 0x1000, len); break;
		case 5 : System.arraycopy (src, srcOff, memory, srcOff + 0x1800, len); break;
		case 7 : System.arraycopy (src, srcOff, memory, srcOff + 0x7c00, len); break;
		case 8 : System.arraycopy (src, srcOff, memory, srcOff + 0x2000, len); break;
		case 9 : System.arraycopy (src, srcOff, memory, srcOff + 0x5c00, len); break;
		case 10: System.arraycopy (src, srcOff, memory, srcOff + 0x8000, len); break;

	} return false; }

	/**
	 * Consumes the range region by region. 0x0000-0x3FFF and 0x7C00-0x9FFF are loaded,
	 * 0x4000-0x5BFF and 0x6000-0x7BFF are passed over, and the result is true only if the range
	 * reached 0x5C00-0x5FFF.
	 */
	protected final boolean loadRange (final int[] src, int offset, int len)
	{
		if (offset < 0x4000) // Memory 0x0 - 0x3FFF
		{
			final int n = copyRange (src, offset, 0x4000, memory, offset, len);
			if ((len -= n) == 0) return false;
			offset += n;
		}
		if (offset < 0x5c00) // Memory 0x4000 - 0x5BFF
		{
			final int n = copyRange (null, offset, 0x5c00, null, offset, len); // no arrays: the range is passed over
			if ((len -= n) == 0) return false;
			offset += n;
		}
		boolean vram = false;
		if (offset < 0x6000) // RAM 0x5C00 - 0x5FFF ... VRAM + mirror
		{
			// Mirror entries fold onto VRAM: 0x5E05 writes 0x5C05, overwriting what the same call
			// loaded there unless maskRegion set the mirror entry to -1.
			final int count = (offset + len > 0x6000) ? 0x6000 - offset: len;
			final int end = offset + count;
			// negative entries are left out
			for (; offset < end; offset++) if (src [offset] >= 0) memory [offset & 0xfdff] = src [offset];
			if ((len -= count) == 0) return true;
			vram = true;
		}
		if (offset < 0x7c00) // 0x6000 - 0x7BFF
		{
			final int n = copyRange (null, offset, 0x7c00, null, offset, len); // no arrays: the range is passed over
			if ((len -= n) == 0) return vram;
			offset += n;
		}
		// RAM 0x7C00 - 0x9FFF
		if (offset < 0xa000 && len - copyRange (src, offset, 0xa000, memory, offset, len) == 0) return vram;
		return vram;
	}
}
