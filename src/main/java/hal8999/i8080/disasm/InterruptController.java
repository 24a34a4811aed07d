package hal8999.i8080.disasm;

/**
 * The interrupt side the cores poll. This base is a plain INTR latch: a request is taken as RST 7.
 * Vectors are source << 8 | RST opcode; source 0 is INTR, 1 RST 7.5, 2 RST 6.5, 3 RST 5.5 and
 * 4 TRAP.
 */
public abstract class InterruptController {
	private int requests;

	/** Polled before every step; true is serviced on the next step. */
	protected synchronized boolean isPending(boolean blocked, int pc) {
		return !blocked && requests != 0;
	}

	/** Takes the highest request and returns its vector. */
	protected synchronized int acknowledge() {
		requests = 0;
		return 0xff;
	}

	protected int pendingVector() {
		return 0xff;
	}

	/** The RIM bits. */
	protected int getMask() {
		return 0;
	}

	/** The SIM bits. */
	protected void setMask(int value) {
	}

	public synchronized void reset() {
		requests = 0;
	}

	public synchronized void requestInterrupt(int bits) {
		requests |= bits;
	}
}
