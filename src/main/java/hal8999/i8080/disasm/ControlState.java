package hal8999.i8080.disasm;

/**
 * Per-core control state of the 8085; it holds nothing yet.
 */
public final class ControlState {
	public ControlState() {
	}
}
