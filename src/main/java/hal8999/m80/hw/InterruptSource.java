package hal8999.m80.hw;

import hal8999.core.chip.cpu.InterruptLine;

/**
 * Hooks that do nothing, and getMode reports 0. Subclasses override only what they use.
 */
public class InterruptSource extends InterruptLine {
    public void writeMode(int mode) {}

    public void writeStatus(int value) {}

    public int getMode() {
        return 0;
    }

    public void signal() {}
}
