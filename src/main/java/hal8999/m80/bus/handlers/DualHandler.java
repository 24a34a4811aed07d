package hal8999.m80.bus.handlers;

import hal8999.core.ClockBase;
import hal8999.core.Registry;
import hal8999.core.io.chips.Ppi;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Controller;
import hal8999.m80.machine.Machine;
import hal8999.m80.display.KeyMatrix;
import hal8999.m80.memory.BaseMemory;

/**
 * Owns a PPI whose port B drives both the controller output and the key matrix, and can also
 * expose a peer machine's PPI.
 */
public final class DualHandler extends BaseHandler implements Registry {

    private BaseMemory clock;
    private Controller controller;
    private KeyMatrix counter;
    private Ppi state;
    private Machine peer;

    public DualHandler(MachineConfig config, BaseMemory clock, Controller controller, KeyMatrix counter, ClockBase base) {
        // With no peer, the null peer and bridge are passed on to install.
        this(config, clock, controller, counter, base, null, null);
    }

    public DualHandler(MachineConfig config, BaseMemory clock, Controller controller, KeyMatrix counter, ClockBase base, Machine peer, Bridge bridge) {
        this.clock = clock;
        this.controller = controller;
        this.counter = counter;
        this.state = new Ppi(this, null);
        // The peer stays null when absent; read and write use that to pick between mirrored and
        // exact decoding.
        if( peer != null ) this.peer = peer;
        base.install(config, this, peer, bridge);
    }

    @Override public final void reset() {
        state.reset();
    }

    @Override protected final int read(int p) {
        clock.addRamWait();

        // With a peer the decoding is exact: only 0x00-0x03 and 0x58-0x5b respond, and the mirrors
        // go away.
        if( peer != null ) {
            switch( p ) {
                case 0x00: return state.readPortA();
                case 0x01: return state.readPortB();
                case 0x02: return state.readPortC();

                case 0x58: return peer.state.readPortA();
                case 0x59: return peer.state.readPortB();
                case 0x5a: return peer.state.readPortC();
            }
            return 0xff;
        }

        // without a peer the PPI is mirrored over every port with bit 2 clear
        if( (p & 0x04) == 0 ) {
            // Only the low two bits pick the register. For example, 0x09 reads port B and 0x0b
            // writes the control register. A read of the control register falls through to 0xff.
            switch( p & 0x03 ) {
                case 0: return state.readPortA();
                case 1: return state.readPortB();
                case 2: return state.readPortC();
            }
        }

        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        clock.addRamWait();

        if( peer != null ) {
            switch( p ) {
                case 0x00: state.writePortA(v); break;
                case 0x01: state.writePortB(v); break;
                case 0x02: state.writePortC(v); break;
                case 0x03: state.writeControl(v); break;

                case 0x58: peer.state.writePortA(v); break;
                case 0x59: peer.state.writePortB(v); break;
                case 0x5a: peer.state.writePortC(v); break;
                case 0x5b: peer.state.writeControl(v);
            }
            return;
        }

        if( (p & 0x04) == 0 ) {
            switch( p & 0x03 ) {
                case 0: state.writePortA(v); break;
                case 1: state.writePortB(v); break;
                case 2: state.writePortC(v); break;
                case 3: state.writeControl(v);
            }
        }

    }

    @Override public final void resetCounter() {
        counter.reset();
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
        controller.setOutput(i);
        counter.scanKeys(i);
    }

    @Override public final void onPortC(int i, int c) {
        // Only a port C value whose low half is set as output reaches the key matrix.
        if( (c & 0x0f) == 0 ) counter.setSegmentIndex(i);
    }

    @Override public final int inputPortA() {
        return controller.readPortA();
    }

    @Override public final int inputPortC() {
        // Port C inputs always read as 0.
        return 0;
    }

}
