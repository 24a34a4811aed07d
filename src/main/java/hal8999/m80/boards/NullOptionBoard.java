/*
 * Stands in for an empty option slot: it logs itself once when built through create and reports a
 * fixed description.
 */
package hal8999.m80.boards;

import hal8999.core.Registry;
import hal8999.m80.hw.board.BoardDevice;
import hal8999.util.Debug;

/**
 * インストールされていないオプションボードを表します。<br>
 */
public final class NullOptionBoard implements Registry, BoardDevice
{
    // *********************************************************************************************

    public static final NullOptionBoard create()
    {
        // The byte argument only selects the logging constructor; the package-private no-argument
        // constructor logs nothing.
        return new NullOptionBoard( (byte)0 );
    }

    // *********************************************************************************************

    NullOptionBoard()
    {
    }

    private NullOptionBoard( byte dummy0 )
    {
        Debug.info( "OPT", "== Null Board ==" );
    }

    // *********************************************************************************************

    public final String getDescription()
    {
        return "OPT : == NC ==";
    }

    // *********************************************************************************************

}
