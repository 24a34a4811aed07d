package hal8999.m80.bus.handlers;

import hal8999.core.ClockBase;
import hal8999.core.Registry;
import hal8999.core.io.chips.Ppi;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Controller;
import hal8999.m80.machine.Machine;
import hal8999.m80.machine.NmiController;
import hal8999.m80.display.KeyMatrix;
import hal8999.m80.memory.BaseMemory;

/**
 * Local PPI at 0x7c-0x7f. Port A selects key matrix rows, port C drives the columns and the
 * controller, and an optional peer PPI sits at 0x58-0x5b.
 */
public final class ColumnHandler extends BaseHandler implements Registry {

    private BaseMemory clock;
    private Controller controller;
    private NmiController pacer;
    private KeyMatrix counter;
    private Ppi state;
    private Machine peer;
    // 0 without a peer, so the peer ports never match
    private int mask;

    public ColumnHandler(MachineConfig config, BaseMemory clock, Controller controller, KeyMatrix counter, NmiController pacer, ClockBase base) {
        this(config, clock, controller, counter, pacer, base, null, null);
    }

    public ColumnHandler(MachineConfig config, BaseMemory clock, Controller controller, KeyMatrix counter, NmiController pacer, ClockBase base, Machine peer, Bridge bridge) {
        this.clock = clock;
        this.controller = controller;
        this.counter = counter;
        this.pacer = pacer;
        this.state = new Ppi(this, null);
        if( peer != null ) {
            this.peer = peer;
            // -1 keeps the port intact for the peer switch; the default 0 makes it match nothing.
            mask = -1;
        }
        base.install(config, this, peer, bridge);
    }

    @Override public final void reset() {
        state.reset();
    }

    @Override protected final int read(int p) {
        clock.addRamWait();

        switch( p ) {
            case 0x7c: return state.readPortA();
            case 0x7d: return state.readPortB();
            case 0x7e: return state.readPortC();
        }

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
        }

        switch( p & mask ) {
            case 0x58: peer.state.writePortA(v); return;
            case 0x59: peer.state.writePortB(v); return;
            case 0x5a: peer.state.writePortC(v); return;
            case 0x5b: peer.state.writeControl(v);
        }

    }

    @Override public final void resetCounter() {
        // Only the pacer's high half is cleared; the key matrix is left as it is.
        pacer.writeHigh(0);
    }

    @Override public final void onPortA(int i) {
        counter.setSegmentInverted(i);
    }

    @Override public final void onPortB(int i) {
    }

    @Override public final void onPortC(int i, int c) {
        // only the halves of port C set as outputs are passed on
        int b = 0;
        if( (c & 0xf0) == 0 ) {
            pacer.writeHigh(i);
            // For example, with c = 0x0f and i = 0x5a the pacer gets 0x5a, but b only gains 0x50.
            b |= i & 0xf0;
        }
        if( (c & 0x0f) == 0 ) b |= i & 0x0f;
        // Controller and key matrix get the same masked byte, with input halves reading as 0.
        controller.setOutput(b);
        counter.setColumns(b);
    }

    @Override public final int inputPortA() {
        return 0;
    }

    @Override public final int inputPortC() {
        return controller.readPortC();
    }

}
