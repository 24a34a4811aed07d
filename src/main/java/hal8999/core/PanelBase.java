package hal8999.core;

/**
 * A panel device the run loop clocks: each instruction's cycles pass through addCycles.
 */
public abstract class PanelBase {
	/** Advances the panel by cycles and returns them. */
	public abstract int addCycles(int cycles);
}
