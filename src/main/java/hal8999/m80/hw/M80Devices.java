/*
 * Adds a public slot for this machine's board device to the shared device set.
 */
package hal8999.m80.hw;

import hal8999.m80.hw.board.BoardDevice;

public final class M80Devices extends hal8999.core.Devices {
    public BoardDevice board;
}
