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
 * expose the BS board's PPI.
 */
public final class DualHandler extends BaseHandler implements Registry {

    private BaseMemory memory;
    private Controller controller;
    private KeyMatrix keyMatrix;
    private Ppi ppi;
    private Machine bsBoard;

    public DualHandler(MachineConfig config, BaseMemory memory, Controller controller, KeyMatrix keyMatrix, ClockBase clockDevice) {
        // With no BS board, the null board and bridge are passed on to install.
        this(config, memory, controller, keyMatrix, clockDevice, null, null);
    }

    public DualHandler(MachineConfig config, BaseMemory memory, Controller controller, KeyMatrix keyMatrix, ClockBase clockDevice, Machine bsBoard, Bridge bridge) {
        this.memory = memory;
        this.controller = controller;
        this.keyMatrix = keyMatrix;
        this.ppi = new Ppi(this, null);
        // The BS board stays null when absent; read and write use that to pick between mirrored and
        // exact decoding.
        if( bsBoard != null ) this.bsBoard = bsBoard;
        clockDevice.install(config, this, bsBoard, bridge);
    }

    @Override public final void reset() {
        ppi.reset();
    }

    @Override protected final int read(int p) {
        memory.addRamWait();

        // With a BS board the decoding is exact: only 0x00-0x03 and 0x58-0x5b respond, and the mirrors
        // go away.
        if( bsBoard != null ) {
            switch( p ) {
                case 0x00: return ppi.readPortA();
                case 0x01: return ppi.readPortB();
                case 0x02: return ppi.readPortC();

                case 0x58: return bsBoard.ppi.readPortA();
                case 0x59: return bsBoard.ppi.readPortB();
                case 0x5a: return bsBoard.ppi.readPortC();
            }
            return 0xff;
        }

        // without a BS board the PPI is mirrored over every port with bit 2 clear
        if( (p & 0x04) == 0 ) {
            // Only the low two bits pick the register. For example, 0x09 reads port B and 0x0b
            // writes the control register. A read of the control register falls through to 0xff.
            switch( p & 0x03 ) {
                case 0: return ppi.readPortA();
                case 1: return ppi.readPortB();
                case 2: return ppi.readPortC();
            }
        }

        return 0xff;
    }

    @Override protected final void write(int p, int v) {
        memory.addRamWait();

        if( bsBoard != null ) {
            switch( p ) {
                case 0x00: ppi.writePortA(v); break;
                case 0x01: ppi.writePortB(v); break;
                case 0x02: ppi.writePortC(v); break;
                case 0x03: ppi.writeControl(v); break;

                case 0x58: bsBoard.ppi.writePortA(v); break;
                case 0x59: bsBoard.ppi.writePortB(v); break;
                case 0x5a: bsBoard.ppi.writePortC(v); break;
                case 0x5b: bsBoard.ppi.writeControl(v);
            }
            return;
        }

        if( (p & 0x04) == 0 ) {
            switch( p & 0x03 ) {
                case 0: ppi.writePortA(v); break;
                case 1: ppi.writePortB(v); break;
                case 2: ppi.writePortC(v); break;
                case 3: ppi.writeControl(v);
            }
        }

    }

    @Override public final void onModeSet() {
        keyMatrix.reset();
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
        controller.setOutput(i);
        keyMatrix.scanKeys(i);
    }

    @Override public final void onPortC(int i, int c) {
        // Only a port C value whose low half is set as output reaches the key matrix.
        if( (c & 0x0f) == 0 ) keyMatrix.setSegmentIndex(i);
    }

    @Override public final int inputPortA() {
        return controller.readPortA();
    }

    @Override public final int inputPortC() {
        // Port C inputs always read as 0.
        return 0;
    }

}
