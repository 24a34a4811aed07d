package hal8999.m80.bus.handlers;

import hal8999.core.ClockBase;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Machine;
import hal8999.m80.memory.BaseMemory;

/**
 * Only the BS board's PPI is decoded; a read of control port 0x5b and every other port gives 0xff.
 */
public final class MirrorHandler extends BaseHandler {

    private BaseMemory memory;
    private Machine bsBoard;

    public MirrorHandler(MachineConfig config, BaseMemory memory, Machine bsBoard, Bridge bridge, ClockBase clockDevice) {
        this.memory = memory;
        this.bsBoard = bsBoard;
        clockDevice.install(config, this, bsBoard, bridge);
    }

    /**
     * Holds no state of its own, so there is nothing to clear; the BS board's PPI is not reset here.
     */
    @Override public final void reset() { }

    // the BS board's PPI is reachable at ports 0x58-0x5b
    @Override protected final int read(int p) {
        // The wait is added before decoding, so unmatched ports cost the same as mapped ones.
        memory.addRamWait();
        switch( p ) {
            case 0x58: return bsBoard.ppi.readPortA();
            case 0x59: return bsBoard.ppi.readPortB();
            case 0x5a: return bsBoard.ppi.readPortC();
        }
        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        memory.addRamWait();
        switch( p ) {
            case 0x58: bsBoard.ppi.writePortA(v); break;
            case 0x59: bsBoard.ppi.writePortB(v); break;
            case 0x5a: bsBoard.ppi.writePortC(v); break;
            case 0x5b: bsBoard.ppi.writeControl(v);
        }
    }

}
