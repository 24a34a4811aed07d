/*
 * Keeps a status flag byte beside the base interrupt state. writeHigh makes flag bit 7 follow mode
 * bit 7 and sets bit 5 when counting starts. writeLow copies value bits 1 and 2 into bits 3 and 4;
 * for example, value 6 gives 0x18. signal sets bit 5 and raises the counter request only while
 * mode bit 7 is clear.
 */
package hal8999.m80.machine;

/**
 * Counts to 2048, and getStatus returns the flag byte kept here.
 */
public final class IntController extends RstController {
    private int mode;
    private int flag;

    public IntController() {
        super(2048);
    }

    public final void writeHigh(int mode) {
        if (((this.mode ^ mode) & 0x80) == 0x80) {
            if ((mode & 0x80) == 0) {
                flag &= 0x7f;
            } else {
                flag |= 0x80;
            }
        }
        // Counting starts only when mode bit 6 falls from 1 to 0; every other write stops it.
        if ((this.mode & 0x40) == 0x40 && (mode & 0x40) == 0) {
            setCountEnabled(true);
            flag |= 0x20;
        } else {
            setCountEnabled(false);
            if ((mode & 0x40) == 0x40) {
                setCountEnabled(false);
                flag &= 0xdf;
            }
        }
        this.mode = mode;
    }

    public final void writeLow(int value) {
        flag = flag & 0xe7 | (value & 6) << 2;
    }

    public final int getStatus() {
        return flag;
    }

    public final void signal() {
        if ((mode & 0x80) == 0) {
            flag |= 0x20;
            requestInterrupt(16);
            return;
        }
        flag &= 0x7f;
    }
}
