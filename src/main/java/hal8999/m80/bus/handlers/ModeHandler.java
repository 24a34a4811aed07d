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

/**
 * Same layout as ExtendedHandler, plus a channel at 0x65-0x67 whose bytes pass through the relay
 * to the attached devices.
 */
public final class ModeHandler extends BaseHandler implements Registry {

    private BaseMemory clock;

    private Latch latch;
    private NmiController pacer;
    private Ppi state;

    private Channel channel;

    private Machine peer;
    // 0 without a peer, so the peer ports never match
    private int mask;
    private ModeSwitchedDevice dmaCtl;

    private Logger relay;

    public ModeHandler(MachineConfig config, BaseMemory clock, Latch latch, NmiController pacer, ModeSwitchedDevice dmaCtl) {
        this(config, clock, latch, pacer, dmaCtl, null, null);
    }

    public ModeHandler(MachineConfig config, BaseMemory clock, Latch latch, NmiController pacer, ModeSwitchedDevice dmaCtl, Machine peer, Bridge bridge) {
        this.clock = clock;

        this.latch = latch;
        this.pacer = pacer;
        this.state = new Ppi(this, null);

        this.channel = new Channel();
        relay = new Logger(this);
        // The channel's device is the relay, so send and receive reach whatever attach has added.
        channel.device = relay;

        this.dmaCtl = dmaCtl;

        if( peer != null ) {
            this.peer = peer;
            mask = -1;
        }
        dmaCtl.install(config, this, peer, bridge);
    }

    @Override public final void reset() {
        // A mode of -1 makes the next write to 0x65 a mode byte. Without it, a command could be
        // taken after a reset.
        channel.mode = -1;
        state.reset();
    }

    @Override public final void exit() {
        // Forwards shutdown to the relay, which holds the attached devices.
        relay.exit();
    }

    @Override protected final int read(int p) {
        clock.addRamWait();

        switch( p ) {
            case 0x66: return channel.device.receive();
            // Port 0x67 always reads the fixed value 0xc3. Port 0x65 is not readable and gives
            // 0xff.
            case 0x67: return 0xc3;

            case 0x7c: return state.readPortA();
            case 0x7d: return state.readPortB();
            case 0x7e: return state.readPortC();

            case 0x80: return latch.readData();
            case 0x81: return latch.readStatus();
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
            case 0x65:
                // the first write after a reset sets the mode, later ones are commands;
                // a command with bit 6 set returns to mode setting
                if( channel.mode == -1 ) {
                    channel.mode = v;
                    return;
                }
                // A bit-6 command is still stored as the command. For example, 0x40 sets command
                // 0x40 and makes the next 0x65 write a mode byte.
                if( (v & 0x40) == 0x40 ) channel.mode = -1;
                channel.command = v;
                return;
            case 0x66: channel.device.send(v); return;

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

    @Override public final void attach(Registry device) {
        relay.add(device);
    }

    public final void requestIrq() {
        // Raises interrupt 4 on the pacer.
        pacer.requestInterrupt(4);
    }

    @Override public final void resetCounter() {
        pacer.writeHigh(0);
        dmaCtl.setMode(0x3f);
    }

    @Override public final void onPortA(int i) {
    }

    @Override public final void onPortB(int i) {
    }

    @Override public final void onPortC(int i, int c) {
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
        return pacer.getMode() | (dmaCtl.readStatus() ^ 0x40);
    }

}
