package hal8999.m80.machine;

/**
 * Ties the devices on one machine's bus together: the clock sources and the machine share it.
 */
public final class BusState {
}
