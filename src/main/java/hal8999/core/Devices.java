package hal8999.core;

import hal8999.m80.hw.board.BoardDevice;

/**
 * The boards plugged into a machine's expansion buses: the option board (-opt) and the printer
 * board (-prn).
 */
public class Devices {
	public BoardDevice option;
	public BoardDevice printer;
}
