package hal8999.core.io.chips;

import hal8999.core.Logger;

/**
 * An 8251-style serial channel: the mode byte, the last command and the device behind it. A mode
 * of -1 makes the next control write the mode byte.
 */
public final class Channel {
	public int mode = -1;
	public int command;
	public Logger device;
}
