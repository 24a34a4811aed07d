package hal8999.m80.machine;

/**
 * Pending bit 0x10 is the counter request; bits 8, 4, 2 and 1 are lines gated by mask. Bit 0 of
 * mask is always set. Keys and the serial line request from other threads, so the methods that
 * change pending are synchronized.
 */
public class RstController extends NmiController {
    private int threshold;
    private boolean countEnabled;
    private int pending;
    private int mask;
    private int mode;

    public RstController() {
        this(512);
    }

    protected RstController(int threshold) {
        this.threshold = threshold;
        reset();
    }

    public void writeHigh(int mode) {
        // Bit 6 going from 1 to 0 enables counting. A write while bit 6 was 0 disables it, and 1
        // to 1 leaves it as it was.
        if ((this.mode & 0x40) == 0) {
            setCountEnabled(false);
        } else if ((mode & 0x40) == 0) {
            setCountEnabled(true);
        }
        this.mode = mode;
    }

    public void signal() {
        if ((mode & 0x80) == 0) {
            requestInterrupt(16);
        }
    }

    protected final synchronized void setCountEnabled(boolean countEnabled) {
        if (!countEnabled) {
            // Disabling also drops a pending counter request.
            pending &= ~0x10;
        }
        this.countEnabled = countEnabled;
    }

    public final synchronized void reset() {
        countEnabled = false;
        // 15 enables all four lines.
        mask = 15;
        pending = 0;
    }

    public final synchronized void requestInterrupt(int bits) {
        pending |= bits;
    }

    protected final synchronized void setMask(int value) {
        if ((value & 0x10) == 0x10) {
            pending &= ~8;
        }
        if ((value & 8) == 8) {
            // Only applied when bit 3 is set: the low three bits are inverted into mask bits 1..3.
            // For example, 0x0A gives mask 11.
            mask = (value & 7 ^ 7) << 1 | 1;
        }
    }

    protected final int getMask() {
        // Pending bits 1..3 read back at bits 4..6, and mask bits 1..3 read back inverted at 0..2.
        // Mask 11 reads back as 2.
        return (pending & 0xe) << 3 | mask >>> 1 ^ 7;
    }

    /**
     * The counter request wins even when blocked. When blocked, line 2 is dropped and nothing is
     * reported.
     */
    protected final synchronized boolean isPending(boolean blocked, int count) {
        if (countEnabled && count >= threshold) {
            pending |= 0x10;
        }
        if ((pending & 0x10) == 0x10) {
            pending &= ~2;
            return true;
        }
        if (blocked) {
            pending &= ~2;
            return false;
        }
        if ((pending & mask) != 0) {
            return true;
        }
        return false;
    }

    // Returns the vector of the highest pending request and clears it
    protected final synchronized int acknowledge() {
        // The order is 0x10, 8, 4, 2, then 1. With nothing pending, 255 is still returned.
        if ((pending & 0x10) == 0x10) {
            pending &= ~0x10;
            return 1024;
        }
        int active;
        if (((active = pending & mask) & 8) == 8) {
            pending &= ~8;
            return 256;
        }
        if ((active & 4) == 4) {
            pending &= ~4;
            return 512;
        }
        if ((active & 2) == 2) {
            pending &= ~2;
            return 768;
        }
        pending &= ~1;
        return 255;
    }

    // Returns the vector of the highest pending request without clearing it
    protected final int pendingVector() {
        if ((pending & 0x10) == 0x10) {
            return 1024;
        }
        int active;
        if (((active = pending & mask) & 8) == 8) {
            return 256;
        }
        if ((active & 4) == 4) {
            return 512;
        }
        if ((active & 2) == 2) {
            return 768;
        }
        return 255;
    }
}
