package hal8999.core;

import app.m80.MachineConfig;
import hal8999.app.ConfigBase;
import hal8999.i8080.disasm.CpuFileLoader;
import hal8999.m80.machine.BusState;
import hal8999.m80.machine.Controller;

import java.io.File;

/**
 * A machine run on its own thread. runCycles runs while running is set (or one debugger run);
 * halt stops it and waits, resume starts it again, and a reset key is halt then release.
 */
public abstract class EmulatedDevice implements Runnable {
	protected final Clock clock = new Clock();
	protected CpuFileLoader monitor;
	protected volatile boolean running;
	/** Set once the machine is powered on. */
	protected volatile boolean active;
	protected boolean traceEnabled;
	/** Above 0 the CPU's cycles count less (it runs faster), below 0 more. */
	protected int boostShift;
	protected Controller keyInput;
	protected DisplayBase display;
	protected Peripheral[] devices;
	protected BusState busState;
	/** The screen whose PC keys reach the key input. */
	protected Registry keyScreen;
	protected Registry screen;
	private final String title;
	private Thread thread;
	private boolean busy;

	protected EmulatedDevice(MachineConfig config) {
		title = config.modelSpec;
	}

	public String getTitle() {
		return title;
	}

	/** The key input: keypad and keyboard keys, PC keys and the typer. */
	public final Controller getController() {
		return keyInput;
	}

	/** The CPU's debugger front end. */
	public final CpuFileLoader getMonitor() {
		return monitor;
	}

	/** The CRT, or null on models without one. */
	public final DisplayBase getDisplay() {
		return display;
	}

	public boolean isRunning() {
		return running;
	}

	public void attach(ConfigBase config, Toggle boost) {
		clock.setBoost(boost);
	}

	protected final void connectScreens(Registry screen, Registry keyScreen) {
		this.screen = screen;
		this.keyScreen = keyScreen;
	}

	protected void disconnect() {
		screen = null;
		keyScreen = null;
	}

	// ---------------------------------------------------------------------------------------
	//		Run control.
	// ---------------------------------------------------------------------------------------

	/** Powers the machine on: a reset with clear RAM; it runs once started. */
	public final void powerOn() {
		active = true;
		release(true);
	}

	/** Binds the machine to the windows, which exist now, and starts the run loop's thread. */
	public final synchronized void start() {
		if (thread == null) {
			bindWindows();
			thread = new Thread(this, title);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Over Drive: above 0 the CPU runs faster, below 0 slower. */
	public final void setBoostShift(int shift) {
		boostShift = shift;
	}

	/** Tracing runs every instruction through the debugger. */
	public final void setTraceEnabled(boolean on) {
		traceEnabled = on;
	}

	/** The sound source the run loop's cycles drive. */
	public final void setSampler(Registry sampler) {
		clock.setSampler(sampler);
	}

	/** The machine's sound and tape source. */
	public abstract ClockBase getClockDevice();

	/** Tape drive n, counting the drives of the devices in slot order; null when there is none. */
	public final CassetteDeck getTapeDeck(int drive) {
		for (int i = 0; devices != null && i < devices.length; i++) {
			CassetteDeck deck = devices[i] == null ? null : devices[i].getDeck();
			if (deck != null && drive-- == 0) {
				return deck;
			}
		}
		return null;
	}

	/** Adds a device that receives what the machine prints. */
	public final void attachPrinter(Registry printer) {
		getClockDevice().attachPrinter(printer);
	}

	/** Stops the run loop and waits until it has stopped. */
	public final synchronized void halt() {
		running = false;
		while (busy && Thread.currentThread() != thread) {
			try {
				wait();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Resets the halted machine (clearing RAM if asked) and runs it again. */
	public final void release(boolean clearRam) {
		hardReset(clearRam);
		resume();
	}

	public final synchronized void resume() {
		if (!active) {
			return;
		}
		keyInput.setActive(true);
		running = true;
		notifyAll();
	}

	/** Stops the machine for good. */
	public final void exit() {
		halt();
		shutdown();
		if (thread != null) {
			thread.interrupt();
		}
	}

	public final void run() {
		try {
			while (true) {
				synchronized (this) {
					busy = false;
					notifyAll();
					while (!running) {
						wait();
					}
					busy = true;
				}
				runCycles();
			}
		} catch (InterruptedException ex) {
			synchronized (this) {
				busy = false;
				notifyAll();
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	//		The machine.
	// ---------------------------------------------------------------------------------------

	protected abstract void runCycles() throws InterruptedException;

	protected abstract void hardReset(boolean clearRam);

	protected abstract void shutdown();

	/** Binds the machine to the windows once they exist. */
	protected abstract void bindWindows();

	public abstract boolean isBoostActive();

	/** A control key: false asks the caller to resume the machine. */
	public abstract boolean onControlKey(int keyCode, boolean pressed);

	/** Flips switch n; true when it is now off. */
	public abstract boolean toggleFlag(int switchNo);

	/** The LED Filter item: switches the filter and returns its new state. */
	public abstract boolean toggleLedFilter();

	/** The LED flicker choice; returns it. */
	public abstract int setLedFlicker(int level);

	public abstract boolean supportsSpeedBoost();

	public abstract void showDebuggerNotice();

	public abstract void showMemoryMapNotice();

	public abstract File loadFile(File file);

	public abstract File saveFile(File file);
}
