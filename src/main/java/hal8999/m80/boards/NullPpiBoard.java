/*
 * Stands in for an empty PPI slot: it logs itself when built with the byte constructor and reports
 * a fixed description.
 */
package hal8999.m80.boards;

import hal8999.core.Registry;
import hal8999.m80.hw.board.BoardDevice;
import hal8999.util.Debug;

/**
 * インストールされていないPPIボードを表します。<br>
 */
public final class NullPpiBoard implements Registry, BoardDevice
{
    // *********************************************************************************************

    NullPpiBoard()
    {
    }

    /**
     * The byte value is ignored; it only separates this logging constructor from the silent
     * package-private one.
     */
    public NullPpiBoard( byte dummy0 )
    {
        Debug.info( "PPI", "== Null Board ==" );
    }

    // *********************************************************************************************

    public final String getDescription()
    {
        return "PPI : == NC ==";
    }

    // *********************************************************************************************

}
