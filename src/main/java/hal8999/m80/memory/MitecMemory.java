/*
 * Models the MITEC-85A 64K address space as one int array. The package-private constructor picks
 * which of banks #1 to #3 are RAM from the configured ROM files and loads the ROM images; the
 * public constructor then fills unused regions with 0xFF before calling saveMemory, setMemoryWait
 * and restoreMemory. fetchOpcode, read and write add ROM or RAM wait cycles by address, write
 * drops stores outside RAM, and peek reads with no wait. copyRange, dumpBank and dumpAll copy
 * words out, and loadBank and loadRange copy them in, using the block indices that getBankTable
 * lists and getBankNames names in the same order.
 */
package hal8999.m80.memory;

import hal8999.util.Debug;
import hal8999.i8080.disasm.CpuFileLoader;
import app.m80.MachineConfig;

import java.util.Arrays;

public class MitecMemory extends BaseMemory {
    /**
     * Set only in the package constructor. A RAM flag lets write store into that 2K bank. A Blank
     * flag marks bank #1 or #2 as having no ROM file, and getBankTable gives such a bank flag 0
     * unless it is RAM.
     */
    boolean 
        bank1Ram,
        bank2Ram,
        bank3Ram,
        bank1Blank,
        bank2Blank;

    /**
     * Bank #3 is filled from 0x1800 only when it is not RAM; otherwise the fill starts at 0x2000
     * and leaves it untouched. 0x7F00-0x8000 is not filled.
     */
    public MitecMemory( MachineConfig config, int memoryWait, int[] image ) {
        this(config, image);
        
        // blank 0x0400 - 0x0800
        for (int t = 0x0400; t < 0x0800; t++)
            memory[t] = 0x0000FF;

        // blank bank #3 (unless RAM) up to 0x7F00
        for (int t = bank3Ram ? 0x2000 : 0x1800; t < 0x7F00; t++)
            memory[t] = 0x0000FF;

        // blank 0x8000 - 0x10000
        for (int t = 0x8000; t < 0x10000; t++)
            memory[t] = 0x0000FF;

        saveMemory();
        setMemoryWait(memoryWait);
        restoreMemory(true);
    }

    MitecMemory( MachineConfig config, int[] image ) {
        super(config, image);

        // Worked cases: files 5 and 6 both set gives banks #1 and #2 ROM and bank #3 RAM. Only
        // file 6 missing gives bank #2 RAM and bank #3 not RAM. Both missing gives blank ROM for
        // banks #1 and #2 after the reset below, and bank #3 RAM.
        if (config.romFiles[5] == null) {
            bank1Ram = true;
            bank1Blank = true;
        }

        if (config.romFiles[6] == null) {
            bank2Ram = true;
            bank2Blank = true;
        }

        // Only the RAM flags are cleared, so both Blank flags stay true.
        if (bank1Ram && bank2Ram) { // no USR1/USR2 at all: banks #1 and #2 stay blank ROM
            bank1Ram = false;
            bank2Ram = false;
        }

        // Banks #1 and #2 are never both RAM after the reset above, so exactly one of the three
        // banks ends up as RAM in every case.
        bank3Ram = !bank1Ram && !bank2Ram;

        Debug.log("BANK #1", bank1Ram ? "RAM" : "ROM[USR1] <= " + (bank1Blank ? "blank" : config.romFiles[5]));
        Debug.log("BANK #2", bank2Ram ? "RAM" : "ROM[USR2] <= " + (bank2Blank ? "blank" : config.romFiles[6]));
        Debug.log("BANK #3", bank3Ram ? "RAM" : "blank");
        
        CpuFileLoader.loadImage("BIOS[R_8A]", memory, 0x0000, 0x800, config.romFiles[3], config.romOffsets[3]);
        CpuFileLoader.loadImage("BIOS[USR0]", memory, 0x0800, 0x800, config.romFiles[1], config.romOffsets[1]);

        if (!bank1Ram) // bank #1
            CpuFileLoader.loadImage("BIOS[USR1]", memory, 0x0800, 0x800, config.romFiles[5], config.romOffsets[5]);

        if (!bank2Ram) // bank #2
            CpuFileLoader.loadImage("BIOS[USR2]", memory, 0x1000, 0x800, config.romFiles[6], config.romOffsets[6]);
    }

    @Override protected int peek( int addr )    { return memory[addr]; }
    /**
     * Opcode fetches and data reads are charged alike: romWait below 0x8000, which includes the
     * RAM at 0x7F00-0x7FFF, and ramWait from 0x8000 up.
     */
    @Override protected int fetchOpcode( int addr ) {
        // 0x0000 - 0x8000
        if (addr < 0x8000) {
            waitCycles += romWait;
            return memory[addr];
        }

        // 0x8000 - 0x10000
        waitCycles += ramWait;
        return memory[addr];
    }

    @Override protected int read( int addr ) {
        // 0x0000 - 0x8000
        if (addr < 0x8000) {
            waitCycles += romWait;
            return memory[addr];
        }

        // 0x8000 - 0x10000
        waitCycles += ramWait;
        return memory[addr];
    }

    /**
     * ramWait is charged even when the store is dropped. Stores happen only in a RAM bank among #1
     * to #3 or in 0x7F00-0x7FFF; addresses from 0x8000 up fall through with no store.
     */
    @Override protected void write( int addr, int value ) {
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

        // 0x2000 - 0x7F00 = read-only
        if (addr < 0x7F00)
            return;

        // 0x7F00 - 0x8000 = RAM
        if (addr < 0x8000) {
            memory[addr] = value;
            return;
        }
    }

    /**
     * addr + len must not pass the end of memory, or arraycopy throws IndexOutOfBoundsException.
     */
    @Override public int[] copyRange( int addr, int len ) {
        int[] data = CpuFileLoader.newBuffer(addr, len);
        System.arraycopy(memory, addr, data, 0, len);
        return data;
    }

    // current map, monitor, bank #1, bank #2, bank #3, RAM
    @Override public int[][] getBankTable() {
        // Each row is {block index, length in words, flag}. The index is the one dumpBank and
        // loadBank take, and the rows follow getBankNames order. Banks #1 and #2 get flag 0 only
        // as blank ROM; bank #3 gets 1 only as RAM.
        return new int[][]{
            {0, 0x10000, 1},
            {2, 0x0400, 1},
            {4, 0x0800, bank1Ram || !bank1Blank ? 1 : 0},
            {5, 0x0800, bank2Ram || !bank2Blank ? 1 : 0},
            {6, 0x0800, bank3Ram ? 1 : 0},
            {7, 0x0100, 1},
        };
    }

    @Override public String[] getBankNames() {
        return new String[]{
            "MITEC-85A : Current Map",
            "MITEC-85A : MONITOR ROM + [USR0]",
            "MITEC-85A : BANK #1 - R" + (bank1Ram ? "AM" : "OM[USR1]"),
            "MITEC-85A : BANK #2 - R" + (bank2Ram ? "AM" : "OM[USR2]"),
            "MITEC-85A : BANK #3 - " + (bank3Ram ? "RAM" : "blank"),
            "MITEC-85A : RAM",
        };
    }

    /**
     * The caller sets the word count through dat.length. The return value is the address the dump
     * starts at, for example 0x1000 for bank #2. An index with no case leaves 0xA5 in every word
     * and returns 0.
     */
    @Override public int dumpBank( int[] dat, int i ) {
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
        }

        Arrays.fill(dat, 0xA5);
        return 0;
    }

    /**
     * Copies from address 0, so the length of dat decides how much of memory is copied.
     */
    @Override protected int dumpAll( int[] dat ) {
        System.arraycopy(memory, 0, dat, 0, dat.length);
        return 0;
    }

    /**
     * For indices other than 0, o is bank-relative: l words from dat[o] go to the bank base plus
     * o, and false is returned. Index 0 passes the absolute range to loadRange, and an index with
     * no case copies nothing.
     */
    @Override public boolean loadBank( int i, int[] dat, int o, int l ) {
        switch (i) {
            case 0: return loadRange(dat, o, l);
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
        }

        return false;
    }

    /**
     * Walks the range upward through fixed regions in address order. Each stage runs only while
     * min is below its end, and each call's result i is the count taken, subtracted from l and
     * added to min. Stages with null arrays move past a region without storing anything. Every
     * path returns false.
     */
    @Override protected boolean loadRange( int[] dat, int min, int len ) {
        int i, l = len;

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

        // 0x2000 - 0x7F00 = skipped
        if (min < 0x7F00) {
            if ((l -= (i = copyRange(null, min, 0x7F00, null, min, l))) == 0)
                return false;
            min += i;
        }

        // 0x7F00 - 0x8000 = RAM
        if ((min < 0x8000 && (l -= (i = copyRange(dat, min, 0x8000, memory, min, l))) == 0))
            return false;

        return false;
    }
}
