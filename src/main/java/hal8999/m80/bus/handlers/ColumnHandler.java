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
 * controller, and an optional BS board PPI sits at 0x58-0x5b.
 */
public final class ColumnHandler extends BaseHandler implements Registry {

    private BaseMemory memory;
    private Controller controller;
    private NmiController interrupts;
    private KeyMatrix keyMatrix;
    private Ppi ppi;
    private Machine bsBoard;
    // 0 without a BS board, so its ports never match
    private int mask;

    public ColumnHandler(MachineConfig config, BaseMemory memory, Controller controller, KeyMatrix keyMatrix, NmiController interrupts, ClockBase clockDevice) {
        this(config, memory, controller, keyMatrix, interrupts, clockDevice, null, null);
    }

    public ColumnHandler(MachineConfig config, BaseMemory memory, Controller controller, KeyMatrix keyMatrix, NmiController interrupts, ClockBase clockDevice, Machine bsBoard, Bridge bridge) {
        this.memory = memory;
        this.controller = controller;
        this.keyMatrix = keyMatrix;
        this.interrupts = interrupts;
        this.ppi = new Ppi(this, null);
        if( bsBoard != null ) {
            this.bsBoard = bsBoard;
            // -1 keeps the port intact for the BS board switch; the default 0 makes it match nothing.
            mask = -1;
        }
        clockDevice.install(config, this, bsBoard, bridge);
    }

    @Override public final void reset() {
        ppi.reset();
    }

    @Override protected final int read(int p) {
        memory.addRamWait();

        switch( p ) {
            case 0x7c: return ppi.readPortA();
            case 0x7d: return ppi.readPortB();
            case 0x7e: return ppi.readPortC();
        }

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
        }

        switch( p & mask ) {
            case 0x58: bsBoard.ppi.writePortA(v); return;
            case 0x59: bsBoard.ppi.writePortB(v); return;
            case 0x5a: bsBoard.ppi.writePortC(v); return;
            case 0x5b: bsBoard.ppi.writeControl(v);
        }

    }

    @Override public final void onModeSet() {
        // Only the interrupt controller's high half is cleared; the key matrix is left as it is.
        interrupts.writeHigh(0);
    }

    @Override public final void onPortA(int i) {
        keyMatrix.setSegmentInverted(i);
    }

    @Override public final void onPortB(int i) {
    }

    @Override public final void onPortC(int i, int c) {
        // only the halves of port C set as outputs are passed on
        int b = 0;
        if( (c & 0xf0) == 0 ) {
            interrupts.writeHigh(i);
            // For example, with c = 0x0f and i = 0x5a the interrupt controller gets 0x5a, but b only gains 0x50.
            b |= i & 0xf0;
        }
        if( (c & 0x0f) == 0 ) b |= i & 0x0f;
        // Controller and key matrix get the same masked byte, with input halves reading as 0.
        controller.setOutput(b);
        keyMatrix.setColumns(b);
    }

    @Override public final int inputPortA() {
        return 0;
    }

    @Override public final int inputPortC() {
        return controller.readPortC();
    }

}
