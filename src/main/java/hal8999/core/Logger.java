package hal8999.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Relays a serial channel: sent bytes are printed on every attached device, and bytes the devices
 * push are queued for the program, each raising the owner's receive interrupt.
 */
public final class Logger {
	private final Registry owner;
	private final List<Registry> devices = new ArrayList<Registry>();
	private final ArrayDeque<Integer> received = new ArrayDeque<Integer>();

	public Logger(Registry owner) {
		this.owner = owner;
	}

	public void add(Registry device) {
		if (device != null) {
			devices.add(device);
			device.setKeyboard(this);
		}
	}

	public void send(int value) {
		for (Registry device : devices) {
			device.print(value);
		}
	}

	/** The next pushed byte; 0 when none is waiting. */
	public synchronized int receive() {
		Integer value = received.poll();
		return value == null ? 0 : value;
	}

	public void push(int value) {
		synchronized (this) {
			received.add(value & 0xff);
		}
		owner.requestIrq();
	}

	public void exit() {
		for (Registry device : devices) {
			device.exit();
		}
	}
}
