package hal8999.core.io.chips;

/**
 * A controller behind a data port and a control/status port.
 */
public abstract class Latch {
	public abstract int readData();

	public abstract void writeData(int value);

	public abstract void writeControl(int value);

	public abstract int readStatus();
}
