/*
 * Routes PPI callbacks to the keyboard, display and tape. Port C writes set the video mode, tape
 * output bit and keyboard row. Port A reads keyboard columns, and port B ORs keyboard status, tape
 * input bits and the retrace flag. Both construction and a mode set put the display in mode 0.
 */
package hal8999.m80.hw;

import hal8999.core.Registry;
import hal8999.core.TapeSignal;
import hal8999.m80.display.CrtDisplay;

public final class PpiPorts implements Registry {
    private Keyboard keyboard;
    private CrtDisplay video;
    private TapeSignal tape;

    public PpiPorts(Keyboard keyboard, CrtDisplay video, TapeSignal tape) {
        this.keyboard = keyboard;
        this.video = video;
        this.tape = tape;
        video.setMode(0);
    }

    public final CrtDisplay getDisplay() {
        return video;
    }

    public static void update() {}

    public final void onModeSet() {
        video.setMode(0);
    }

    public final void onPortA(int value) {}

    public final void onPortB(int value) {}

    public final void onPortC(int value, int mask) {
        // Upper nibble: video mode and tape output (bit 7)
        if ((mask & 0xf0) == 0) {
            video.setMode(value);
            tape.outputBit = value >>> 7 & 1;
        }
        // Lower nibble: keyboard row select
        if ((mask & 0xf) == 0) {
            keyboard.selectRow(value);
        }
    }

    public final int inputPortA() {
        return keyboard.readColumns();
    }

    public final int inputPortB() {
        return keyboard.readStatus() | tape.inputBits | video.getRetraceFlag();
    }
}
