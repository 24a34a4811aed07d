package hal8999.m80.bus.handlers;

import hal8999.core.ClockBase;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Machine;
import hal8999.m80.memory.BaseMemory;

/**
 * Only the peer's PPI is decoded; a read of control port 0x5b and every other port gives 0xff.
 */
public final class MirrorHandler extends BaseHandler {

    private BaseMemory clock;
    private Machine peer;

    public MirrorHandler(MachineConfig config, BaseMemory clock, Machine peer, Bridge bridge, ClockBase base) {
        this.clock = clock;
        this.peer = peer;
        base.install(config, this, peer, bridge);
    }

    /**
     * Holds no state of its own, so there is nothing to clear; the peer's PPI is not reset here.
     */
    @Override public final void reset() { }

    // the peer machine's PPI is reachable at ports 0x58-0x5b
    @Override protected final int read(int p) {
        // The wait is added before decoding, so unmatched ports cost the same as mapped ones.
        clock.addRamWait();
        switch( p ) {
            case 0x58: return peer.state.readPortA();
            case 0x59: return peer.state.readPortB();
            case 0x5a: return peer.state.readPortC();
        }
        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        clock.addRamWait();
        switch( p ) {
            case 0x58: peer.state.writePortA(v); break;
            case 0x59: peer.state.writePortB(v); break;
            case 0x5a: peer.state.writePortC(v); break;
            case 0x5b: peer.state.writeControl(v);
        }
    }

}
