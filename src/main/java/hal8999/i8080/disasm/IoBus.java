package hal8999.i8080.disasm;

/**
 * The I/O ports seen by the CPU cores.
 */
public abstract class IoBus {
	protected abstract int read(int port);

	protected abstract void write(int port, int value);
}
