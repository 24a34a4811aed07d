package hal8999.m80.machine;

/**
 * The bus cycles run so far, counted by the emulation thread for the devices that make samples.
 */
public final class BusState {
	public long cycles;
}
