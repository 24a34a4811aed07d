package hal8999.core;

/**
 * Keeps the run loop in real time. The loop reports each instruction's cycles and calls execute
 * once every 1/600 s of emulated time; the timed calls wait for the wall clock unless Boost is on.
 * The cycles also drive the sound source, which takes its samples from them.
 */
public final class Clock {
	private static final long SLICE = 1000000000L / 600;
	private static final long LAG = 100000000L;
	private Toggle boost;
	private Registry sampler = new Registry() {
	};
	private long next = System.nanoTime();

	void setBoost(Toggle boost) {
		this.boost = boost;
	}

	/** The sound source that the cycles drive. */
	void setSampler(Registry sampler) {
		this.sampler = sampler;
	}

	public boolean isBoostEnabled() {
		return boost != null && boost.isEnabled();
	}

	/** Cycles of one instruction run flat out; all of them count toward the slice. */
	public int advance(int cycles) {
		return sampler.fillBuffer(cycles);
	}

	public int advanceTraced(int cycles) {
		return sampler.fillBuffer(cycles);
	}

	/** The end of a slice run flat out: the wall clock is only followed. */
	public void execute() {
		sampler.refresh();
		next = System.nanoTime();
	}

	/** Starts a timed run from now. */
	public void beginTrace(boolean trace) {
		next = System.nanoTime();
	}

	/** The end of a timed slice: waits for its wall-clock time, dropping a lag over 0.1 s. */
	public void executeTraced(boolean trace) throws InterruptedException {
		sampler.refresh();
		next += SLICE;
		long wait = next - System.nanoTime();
		if (wait > 0) {
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		} else if (wait < -LAG) {
			next = System.nanoTime();
		}
	}

	public void clear() {
		next = System.nanoTime();
	}
}
