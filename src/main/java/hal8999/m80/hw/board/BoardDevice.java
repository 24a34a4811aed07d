package hal8999.m80.hw.board;

/**
 * A board plugged into an expansion bus.
 */
public interface BoardDevice {
	/** The board's name as the menus show it. */
	String getDescription();
}
