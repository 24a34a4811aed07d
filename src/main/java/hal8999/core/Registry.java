package hal8999.core;

/**
 * The device type every part is wired through. Each method does nothing by default, since every
 * implementer covers only the calls that reach it.
 */
public interface Registry {
	/** Tells a tracer that the machine has stopped or its memory changed. */
	default void refreshControls() {
	}
}
