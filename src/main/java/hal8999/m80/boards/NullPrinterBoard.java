/*
 * Stands in for an empty printer slot: it logs itself from the byte constructor and reports a
 * fixed description.
 */
package hal8999.m80.boards;

import hal8999.core.Registry;
import hal8999.m80.hw.board.BoardDevice;
import hal8999.util.Debug;

/**
 * インストールされていないプリンタボードを表します。<br>
 */
public final class NullPrinterBoard implements Registry, BoardDevice
{
    // *********************************************************************************************

    NullPrinterBoard()
    {
    }

    /**
     * The byte value is ignored; only this constructor writes the log line, and the no-argument
     * one does nothing.
     */
    public NullPrinterBoard( byte dummy0 )
    {
        Debug.info( "PRN", "== PRINTER ==" );
    }

    // *********************************************************************************************

    public final String getDescription()
    {
        return "PRN : == NC ==";
    }

    // *********************************************************************************************

}
