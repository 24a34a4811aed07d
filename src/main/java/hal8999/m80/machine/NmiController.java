package hal8999.m80.machine;

import hal8999.i8080.disasm.InterruptController;

/**
 * Hooks that do nothing, and getStatus reports 0; signal requests INTR. Subclasses override only
 * what they use.
 */
public class NmiController extends InterruptController {
    public void writeHigh(int mode) {}

    public void writeLow(int value) {}

    public int getStatus() {
        return 0;
    }

    public void signal() {
        requestInterrupt(1);
    }

    /** The MON key. */
    public void raise() {
        signal();
    }

    /** The INT key: requests the lines in bits. */
    public void raiseVector(int bits) {
        requestInterrupt(bits);
    }
}
