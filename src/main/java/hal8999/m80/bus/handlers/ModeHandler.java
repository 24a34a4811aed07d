/*
 * Decodes CPU port reads and writes for a local PPI at 0x7c-0x7f, a latch at 0x80-0x81, a channel
 * at 0x65-0x67 and an optional BS board PPI at 0x58-0x5b. Each access first adds a RAM wait, then
 * matches the fixed ports, and only then the masked BS board range. The local PPI calls back into
 * onModeSet and onPortC, which feed port C outputs to the interrupt controller and tape port, and
 * inputPortC merges their status back.
 */
package hal8999.m80.bus.handlers;

import hal8999.core.Logger;
import hal8999.core.Registry;
import hal8999.core.io.chips.Channel;
import hal8999.core.io.chips.Latch;
import hal8999.core.io.chips.Ppi;
import app.m80.MachineConfig;
import hal8999.m80.machine.Bridge;
import hal8999.m80.machine.Machine;
import hal8999.m80.machine.NmiController;
import hal8999.m80.boards.ModeSwitchedDevice;
import hal8999.m80.memory.BaseMemory;

public final class ModeHandler extends BaseHandler implements Registry {

    private BaseMemory memory;

    private Latch latch;
    private NmiController interrupts;
    private Ppi ppi;

    private Channel channel;

    private Machine bsBoard;
    // 0 without a BS board, so its ports never match
    private int mask;
    private ModeSwitchedDevice tapePort;

    /**
     * The channel's device, so channel data traffic and attached devices meet here.
     */
    private Logger relay;

    public ModeHandler(MachineConfig config, BaseMemory memory, Latch latch, NmiController interrupts, ModeSwitchedDevice tapePort) {
        this(config, memory, latch, interrupts, tapePort, null, null);
    }

    public ModeHandler(MachineConfig config, BaseMemory memory, Latch latch, NmiController interrupts, ModeSwitchedDevice tapePort, Machine bsBoard, Bridge bridge) {
        this.memory = memory;

        this.latch = latch;
        this.interrupts = interrupts;
        this.ppi = new Ppi(this, null);

        this.channel = new Channel();
        relay = new Logger(this);
        channel.device = relay;

        this.tapePort = tapePort;

        if( bsBoard != null ) {
            this.bsBoard = bsBoard;
            // -1 leaves ports unchanged; left at 0, every port masks to 0 and the null board is
            // never reached.
            mask = -1;
        }
        tapePort.install(config, this, bsBoard, bridge);
    }

    @Override public final void reset() {
        // Puts the channel back in mode-setting state, so the next write to 0x65 is taken as a
        // mode.
        channel.mode = -1;
        ppi.reset();
    }

    @Override public final void exit() {
        relay.exit();
    }

    @Override protected final int read(int p) {
        memory.addRamWait();

        switch( p ) {
            // Reads whatever the channel's device returns, which is the relay set in the
            // constructor.
            case 0x66: return channel.device.receive();
            // Always reads 0xc3, whatever the channel state; writes to 0x67 match no case and are
            // dropped.
            case 0x67: return 0xc3;

            case 0x7c: return ppi.readPortA();
            case 0x7d: return ppi.readPortB();
            case 0x7e: return ppi.readPortC();

            case 0x80: return latch.readData();
            case 0x81: return latch.readStatus();
        }

        // Reached only for ports the fixed cases above do not take.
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
            case 0x65:
                // the first write after a reset sets the mode, later ones are commands;
                // a command with bit 6 set returns to mode setting
                if( channel.mode == -1 ) {
                    channel.mode = v;
                    return;
                }
                // Example: command 0x40 is stored and makes the next write a mode again, while
                // 0x37 is only stored.
                if( (v & 0x40) == 0x40 ) channel.mode = -1;
                channel.command = v;
                return;
            case 0x66: channel.device.send(v); return;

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

    @Override public final void attach(Registry device) {
        // The device goes to the relay that serves ports 0x66 through the channel.
        relay.add(device);
    }

    public final void requestIrq() {
        // Raises interrupt 4 on the interrupt controller.
        interrupts.requestInterrupt(4);
    }

    @Override public final void onModeSet() {
        interrupts.writeHigh(0);
        tapePort.setMode(0x3f);
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
    }

    /**
     * Example: with c = 0x0f only the upper half is output, so writeHigh and setMode get i while
     * writeLow is skipped.
     */
    @Override public final void onPortC(int i, int c) {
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
        // Bit 6 of the tape status is flipped first: status 0x40 adds nothing there, 0x00 adds
        // 0x40.
        return interrupts.getStatus() | (tapePort.readStatus() ^ 0x40);
    }

}
