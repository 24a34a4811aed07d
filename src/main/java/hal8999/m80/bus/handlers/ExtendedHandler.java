package hal8999.m80.bus.handlers;

import hal8999.core.Registry;
import hal8999.core.io.chips.Latch;
import hal8999.core.io.chips.Ppi;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Machine;
import hal8999.m80.machine.NmiController;
import hal8999.m80.boards.ModeSwitchedDevice;
import hal8999.m80.memory.BaseMemory;

/**
 * Local PPI at 0x7c-0x7f, latch at 0x80-0x81, and an optional BS board PPI at 0x58-0x5b.
 */
public final class ExtendedHandler extends BaseHandler implements Registry {

    private BaseMemory memory;

    private Latch latch;
    private NmiController interrupts;
    private Ppi ppi;

    private Machine bsBoard;
    // 0 without a BS board, so its ports never match
    private int mask;
    private ModeSwitchedDevice tapePort;

    public ExtendedHandler(MachineConfig config, BaseMemory memory, Latch latch, NmiController interrupts, ModeSwitchedDevice tapePort) {
        this(config, memory, latch, interrupts, tapePort, null, null);
    }

    public ExtendedHandler(MachineConfig config, BaseMemory memory, Latch latch, NmiController interrupts, ModeSwitchedDevice tapePort, Machine bsBoard, Bridge bridge) {
        this.memory = memory;

        this.latch = latch;
        this.interrupts = interrupts;
        this.ppi = new Ppi(this, null);

        this.tapePort = tapePort;

        if( bsBoard != null ) {
            this.bsBoard = bsBoard;
            // A mask of -1 keeps every bit, so p & mask == p. With 0, every port masks to 0,
            // matches no case, and the null BS board is never touched.
            mask = -1;
        }
        // Installation goes through the mode-switched device rather than a clock base.
        tapePort.install(config, this, bsBoard, bridge);
    }

    @Override public final void reset() {
        ppi.reset();
    }

    @Override protected final int read(int p) {
        memory.addRamWait();

        // The fixed ports are checked first, so they win over the BS board range.
        switch( p ) {
            case 0x7c: return ppi.readPortA();
            case 0x7d: return ppi.readPortB();
            case 0x7e: return ppi.readPortC();

            case 0x80: return latch.readData();
            case 0x81: return latch.readStatus();
        }

        // Reads of 0x7f and 0x5b match nothing and give 0xff.
        switch( p & mask ) {
            case 0x58: return bsBoard.ppi.readPortA();
            case 0x59: return bsBoard.ppi.readPortB();
            case 0x5a: return bsBoard.ppi.readPortC();
        }

        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        memory.addRamWait();

        switch( p ) {
            case 0x7c: ppi.writePortA(v); return;
            case 0x7d: ppi.writePortB(v); return;
            case 0x7e: ppi.writePortC(v); return;
            case 0x7f: ppi.writeControl(v); return;

            case 0x80: latch.writeData(v); return;
            case 0x81: latch.writeControl(v); return;
        }

        switch( p & mask ) {
            case 0x58: bsBoard.ppi.writePortA(v); return;
            case 0x59: bsBoard.ppi.writePortB(v); return;
            case 0x5a: bsBoard.ppi.writePortC(v); return;
            case 0x5b: bsBoard.ppi.writeControl(v);
        }

    }

    @Override public final void onModeSet() {
        interrupts.writeHigh(0);
        // Clears the interrupt controller's high half and puts the tape port in mode 0x3f.
        tapePort.setMode(0x3f);
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
    }

    @Override public final void onPortC(int i, int c) {
        // When the upper half of port C is output, the whole byte goes to both the interrupt
        // controller's high half and the tape port's mode.
        if( (c & 0xf0) == 0 ) {
            interrupts.writeHigh(i);
            tapePort.setMode(i);
        }
        if( (c & 0x0f) == 0 ) interrupts.writeLow(i);
    }

    @Override public final int inputPortA() {
        return 0;
    }

    @Override public final int inputPortC() {
        // Bit 6 of the tape port status is inverted before merging. A status of 0x40 adds 0x00, and
        // 0x00 adds 0x40.
        return interrupts.getStatus() | (tapePort.readStatus() ^ 0x40);
    }

}
