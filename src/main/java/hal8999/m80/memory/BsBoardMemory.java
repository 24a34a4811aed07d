package hal8999.m80.memory;

import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;
import hal8999.m80.machine.Machine;
import hal8999.m80.display.CrtDisplay;

import java.util.Arrays;

/** BS Board
 *  Extension of the MITEC-85A memory map with BASIC ROM, RAM and VRAM.
 */
public final class BsBoardMemory extends MitecMemory {
    /**
     * Serves 0x5C00-0x6000 for CPU reads, writes and peeks. copyRange, dumpAll, dumpBank and
     * loadRange use the array copy of that range instead.
     */
    private CrtDisplay vram;

    /**
     * The package-private constructor skips the MITEC fills of 0x2000-0x7F00 and 0x8000 upward.
     * The fills here leave 0x2000-0x4000, 0x5C00-0x6000 and 0x7F00-0xA000 untouched.
     */
    public BsBoardMemory( MachineConfig config, int memoryWait, int[] image, Machine m ) {
        super(config, image);
        Machine.loadBoardRoms(config, memory);
        vram = m.ports.getDisplay();

        // blank 0x0400 - 0x0800
        for (int t = 0x0400; t < 0x0800; t++)
            memory[t] = 0x0000FF;

        // blank bank #3 (unless RAM)
        for (int t = bank3Ram ? 0x2000 : 0x1800; t < 0x2000; t++)
            memory[t] = 0x0000FF;

        // blank 0x4000 - 0x5C00
        for (int t = 0x4000; t < 0x5C00; t++)
            memory[t] = 0x0000FF;

        // blank 0x6000 - 0x7F00
        for (int t = 0x6000; t < 0x7F00; t++)
            memory[t] = 0x0000FF;

        // blank 0xA000 - 0x10000
        for (int t = 0xA000; t < 0x10000; t++)
            memory[t] = 0x0000FF;

        // Called once, after vram is set and every fill is done.
        saveMemory();
        setMemoryWait(memoryWait);
        restoreMemory(true);
    }

    /**
     * The whole 0x5C00-0x6000 window goes to vram with its absolute address.
     */
    @Override protected final int peek( int addr )    { if (addr >= 0x5C00 && addr < 0x6000) return vram.peek(addr); return memory[addr]; }
    /**
     * VRAM reads are charged romWait, like the rest of 0x0000-0x8000.
     */
    @Override protected final int fetchOpcode( int addr ) {
        // 0x0000 - 0x8000
        if (addr < 0x8000) {
            waitCycles += romWait;
            // 0x5C00 - 0x6000 = VRAM
            if (addr >= 0x5C00 && addr < 0x6000) // VRAM
                return vram.read(addr);

            return memory[addr];
        }

        // 0x8000 - 0x10000
        waitCycles += ramWait;
        return memory[addr];
    }

    @Override protected final int read( int addr ) {
        // 0x0000 - 0x8000
        if (addr < 0x8000) {
            waitCycles += romWait;
            // 0x5C00 - 0x6000 = VRAM
            if (addr >= 0x5C00 && addr < 0x6000)  // VRAM
                return vram.read(addr);

            return memory[addr];
        }

        // 0x8000 - 0x10000
        waitCycles += ramWait;
        return memory[addr];
    }

    /**
     * CPU writes to 0x5C00-0x6000 reach only vram.writeVideo and leave the array copy unchanged.
     * Addresses from 0xA000 up are discarded.
     */
    @Override protected final void write( int addr, int value ) {
        // every write costs the RAM wait
        waitCycles += ramWait;

        // 0x0000 - 0x0800 = BIOS[R_8A]
        if (addr < 0x0800)
            return;

        // 0x0800 - 0x1000 = BANK #1
        if (addr < 0x1000) {
            if (bank1Ram)
                memory[addr] = value;
            return;
        }

        // 0x1000 - 0x1800 = BANK #2
        if (addr < 0x1800) {
            if (bank2Ram)
                memory[addr] = value;
            return;
        }

        // 0x1800 - 0x2000 = BANK #3
        if (addr < 0x2000) {
            if (bank3Ram)
                memory[addr] = value;
            return;
        }

        // 0x2000 - 0x5C00 = read-only
        if (addr < 0x5C00) {
            return;
        }

        // 0x5C00 - 0x6000 = VRAM
        if (addr < 0x6000) {
            vram.writeVideo(addr, value);
            return;
        }

        // 0x6000 - 0x7F00 = read-only
        if (addr < 0x7F00) {
            return;
        }

        // 0x7F00 - 0xA000 = RAM
        if (addr < 0xA000) {
            memory[addr] = value;
            return;
        }
    }

    /**
     * 0x5E00-0x6000 is taken from 0x5C00-0x5E00. For example, addr 0x5DF0 with len 0x20 copies
     * 0x10 words from 0x5DF0, then 0x10 words from 0x5C00 for 0x5E00-0x5E0F.
     */
    @Override public final int[] copyRange( int addr, int len ) {
        int[] data = CpuFileLoader.newBuffer(addr, len);

        int i, o = 0;

        // < 0x5E00
        if (addr < 0x5E00) {
            if (addr + len > 0x5E00) i = 0x5E00 - addr;
            else                          i = len;

            System.arraycopy(memory, addr, data, 0, i);

            if ((len -= i) == 0)
                return data;

            o = i;
            addr += i;
        }

        // < 0x6000 (VRAM mirror)
        if (addr < 0x6000) {
            if (addr + len > 0x6000) i = 0x6000 - addr;
            else                          i = len;

            // Clearing bit 9 (0x0200) folds 0x5E00-0x5FFF onto 0x5C00-0x5DFF.
            System.arraycopy(memory, addr & 0xFDFF, data, o, i);

            if ((len -= i) == 0)
                return data;

            o += i;
            addr += i;
        }

        // rest
        System.arraycopy(memory, addr, data, o, len);
        return data;
    }

    /**
     * Adds BASIC ROM (index 8, 0x2000 words at 0x2000), RAM (index 10, 0x2000 words at 0x8000) and
     * VRAM (index 9, 0x200 words at 0x5C00). The rows keep getBankNames order, not index order.
     */
    @Override public final int[][] getBankTable() {
        return new int[][]{
            {0, 0x10000, 1},
            {2, 0x0400, 1},
            {4, 0x0800, bank1Ram || !bank1Blank ? 1 : 0},
            {5, 0x0800, bank2Ram || !bank2Blank ? 1 : 0},
            {6, 0x0800, bank3Ram ? 1 : 0},
            {7, 0x0100, 1},
            {8, 0x2000, 1},
            {10, 0x2000, 1},
            {9, 0x0200, 1},
        };
    }

    public final String[] getBankNames() {
        return new String[]{
            "MITEC-85A : Current Map",
            "MITEC-85A : MONITOR ROM + [USR0]",
            "MITEC-85A : BANK #1 - R" + (bank1Ram ? "AM" : "OM[USR1]"),
            "MITEC-85A : BANK #2 - R" + (bank2Ram ? "AM" : "OM[USR2]"),
            "MITEC-85A : BANK #3 - " + (bank3Ram ? "RAM" : "blank"),
            "MITEC-85A : RAM",
            "BS Board  : 4K BASIC ROM + [USR3]",
            "BS Board  : RAM",
            "BS Board  : VRAM",
        };
    }

    /* PUBLIC API */
    @Override public final int dumpBank( int[] dat, int i ) {
        switch (i) {
        case 0: return dumpAll(dat);
        case 2:
            System.arraycopy(memory, 0, dat, 0, dat.length);
            return 0;
        case 4:
            System.arraycopy(memory, 0x0800, dat, 0, dat.length);
            return 0x0800;
        case 5:
            System.arraycopy(memory, 0x1000, dat, 0, dat.length);
            return 0x1000;
        case 6:
            System.arraycopy(memory, 0x1800, dat, 0, dat.length);
            return 0x1800;
        case 7:
            System.arraycopy(memory, 0x7F00, dat, 0, dat.length);
            return 0x7F00;
        case 8:
            System.arraycopy(memory, 0x2000, dat, 0, dat.length);
            return 0x2000;
        case 10:
            System.arraycopy(memory, 0x8000, dat, 0, dat.length);
            return 0x8000;
        case 9:
            System.arraycopy(memory, 0x5C00, dat, 0, dat.length);
            return 0x5C00;
        }

        Arrays.fill(dat, 0xA5);
        return 0;
    }

    /**
     * dat and the memory array must both hold at least 0x10000 words, or arraycopy throws.
     */
    @Override protected final int dumpAll( int[] dat ) {
        // copy 0x0000 - 0x5E00
        // mirror VRAM 0x5C00 - 0x5E00 into 0x5E00 - 0x6000
        // copy 0x6000 - 0x10000
        
        System.arraycopy(memory, 0, dat, 0, 0x5E00);

        System.arraycopy(memory, 0x5C00, dat, 0x5E00, 0x0200);

        System.arraycopy(memory, 0x6000, dat, 0x6000, 0xA000);
        return 0;
    }

    /**
     * Only index 0 does anything. It copies the 0x200 VRAM words to their absolute offsets and
     * sets the mirror half to -1. loadRange skips -1, so writing this buffer back stores each
     * VRAM word once.
     */
    public final void maskRegion( int[] dat, int i ) {
        switch (i) {
        case 0:
            System.arraycopy(memory, 0x5C00, dat, 0x5C00, 0x200);
            Arrays.fill(dat, 0x5E00, 0x6000, -1);
        }
    }

    /* PUBLIC API */
    @Override public final boolean loadBank( int i, int[] dat, int o, int l ) {
        // As in MitecMemory, o indexes dat and the block alike. Index 9 writes the array copy of
        // VRAM, not vram.
        switch (i) {
            case 0:
                // Once the whole range is in, a load that reached VRAM refreshes dat with the
                // current map, so that its mirror shows the folded VRAM.
                if (!loadRange(dat, o, l))
                    return false;
                dumpAll(dat);
                return true;
            case 2:
                System.arraycopy(dat, o, memory, o, l);
                break;
            case 4:
                System.arraycopy(dat, o, memory, o + 0x0800, l);
                break;
            case 5:
                System.arraycopy(dat, o, memory, o + 0x1000, l);
                break;
            case 6:
                System.arraycopy(dat, o, memory, o + 0x1800, l);
                break;
            case 7:
                System.arraycopy(dat, o, memory, o + 0x7F00, l);
                break;
            case 8:
                System.arraycopy(dat, o, memory, o + 0x2000, l);
                break;
            case 10:
                System.arraycopy(dat, o, memory, o + 0x8000, l);
                break;
            case 9:
                System.arraycopy(dat, o, memory, o + 0x5C00, l);
                break;
        }

        return false;
    }

    /**
     * Steps work as in MitecMemory, and this version also stores 0x2000-0x4000 and 0x7F00-0xA000.
     * The result is true only when the range reaches 0x5C00-0x6000.
     */
    @Override protected final boolean loadRange( int[] dat, int min, int len ) {
        int i, l = len;
        boolean update;

        int max;

        // 0x0000 - 0x0400 = monitor
        if (min < 0x0400) {
            if ((l -= (i = copyRange(dat, min, 0x0400, memory, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x0400 - 0x0800 = skipped
        if (min < 0x0800) {
            if ((l -= (i = copyRange(null, min, 0x0800, null, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x0800 - 0x2000 = banks #1 - #3
        if (min < 0x2000) {
            if ((l -= (i = copyRange(dat, min, 0x2000, memory, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x2000 - 0x4000 = BASIC ROM + [USR3]
        if (min < 0x4000) {
            if ((l -= (i = copyRange(dat, min, 0x4000, memory, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x4000 - 0x5C00 = skipped
        if (min < 0x5C00) {
            if ((l -= (i = copyRange(null, min, 0x5C00, null, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x5C00 - 0x6000 = VRAM (0x5E00 - 0x6000 mirrors 0x5C00 - 0x5E00)
        update = false;
        if (min < 0x6000) {
            // Takes the words up to 0x6000, or all that remain. For example, min 0x5F00 with l
            // 0x300 gives i 0x100 and leaves l 0x200. min advances in the loop, not by i.
            l -= (i = min + l > 0x6000 ? 0x6000 - min : l);
            
            // Negative entries are skipped. Both halves fold onto 0x5C00-0x5DFF, so 0x5E10 stores
            // to 0x5C10. Where both halves hold values, the mirror half is written last and wins.
            for (max = min + i; min < max; min++)
                if ((dat[min]) >= 0)
                    memory[0x5C00 | (min & 0x01FF)] = dat[min];

            if (l == 0)
                return true;
            update = true;
        }

        // 0x6000 - 0x7F00 = skipped
        if (min < 0x7F00) {
            if ((l -= (i = copyRange(null, min, 0x7F00, null, min, l))) == 0)
                return update;
            min += i;
        }

        // 0x7F00 - 0xA000 = RAM
        if (min < 0xA000 && (l -= copyRange(dat, min, 0xA000, memory, min, l)) == 0)
            return update;

        return update;
    }
}
