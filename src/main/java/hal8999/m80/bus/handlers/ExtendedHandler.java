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
 * Local PPI at 0x7c-0x7f, latch at 0x80-0x81, and an optional peer PPI at 0x58-0x5b.
 */
public final class ExtendedHandler extends BaseHandler implements Registry {

    private BaseMemory clock;

    private Latch latch;
    private NmiController pacer;
    private Ppi state;

    private Machine peer;
    // 0 without a peer, so the peer ports never match
    private int mask;
    private ModeSwitchedDevice dmaCtl;

    public ExtendedHandler(MachineConfig config, BaseMemory clock, Latch latch, NmiController pacer, ModeSwitchedDevice dmaCtl) {
        this(config, clock, latch, pacer, dmaCtl, null, null);
    }

    public ExtendedHandler(MachineConfig config, BaseMemory clock, Latch latch, NmiController pacer, ModeSwitchedDevice dmaCtl, Machine peer, Bridge bridge) {
        this.clock = clock;

        this.latch = latch;
        this.pacer = pacer;
        this.state = new Ppi(this, null);

        this.dmaCtl = dmaCtl;

        if( peer != null ) {
            this.peer = peer;
            // A mask of -1 keeps every bit, so p & mask == p. With 0, every port masks to 0,
            // matches no case, and the null peer is never touched.
            mask = -1;
        }
        // Installation goes through the mode-switched device rather than a clock base.
        dmaCtl.install(config, this, peer, bridge);
    }

    @Override public final void reset() {
        state.reset();
    }

    @Override protected final int read(int p) {
        clock.addRamWait();

        // The fixed ports are checked first, so they win over the peer range.
        switch( p ) {
            case 0x7c: return state.readPortA();
            case 0x7d: return state.readPortB();
            case 0x7e: return state.readPortC();

            case 0x80: return latch.readData();
            case 0x81: return latch.readStatus();
        }

        // Reads of 0x7f and 0x5b match nothing and give 0xff.
        switch( p & mask ) {
            case 0x58: return peer.state.readPortA();
            case 0x59: return peer.state.readPortB();
            case 0x5a: return peer.state.readPortC();
        }

        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        clock.addRamWait();

        switch( p ) {
            case 0x7c: state.writePortA(v); return;
            case 0x7d: state.writePortB(v); return;
            case 0x7e: state.writePortC(v); return;
            case 0x7f: state.writeControl(v); return;

            case 0x80: latch.writeData(v); return;
            case 0x81: latch.writeControl(v); return;
        }

        switch( p & mask ) {
            case 0x58: peer.state.writePortA(v); return;
            case 0x59: peer.state.writePortB(v); return;
            case 0x5a: peer.state.writePortC(v); return;
            case 0x5b: peer.state.writeControl(v);
        }

    }

    @Override public final void resetCounter() {
        pacer.writeHigh(0);
        // Clears the pacer's high half and puts the device in mode 0x3f.
        dmaCtl.setMode(0x3f);
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
    }

    @Override public final void onPortC(int i, int c) {
        // When the upper half of port C is output, the whole byte goes to both the pacer's high
        // half and the device mode.
        if( (c & 0xf0) == 0 ) {
            pacer.writeHigh(i);
            dmaCtl.setMode(i);
        }
        if( (c & 0x0f) == 0 ) pacer.writeLow(i);
    }

    @Override public final int inputPortA() {
        return 0;
    }

    @Override public final int inputPortC() {
        // Bit 6 of the device status is inverted before merging. A status of 0x40 adds 0x00, and
        // 0x00 adds 0x40.
        return pacer.getMode() | (dmaCtl.readStatus() ^ 0x40);
    }

}
