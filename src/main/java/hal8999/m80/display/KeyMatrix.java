/*
 * Drives a seven-segment panel of five or six rows and keeps the lit segments of each row in
 * rowState, an array shared with the attached output. Port writes set activePattern through
 * setSegmentIndex or setSegmentInverted and then select rows. scanKeys latches the pattern per
 * digit and publishes it to pendingStates when the digit's select bit rises, while setColumns ORs
 * it into the selected rows at once. addCycles, fed elapsed cycles, ORs one row of pendingStates
 * into rowState each period, and every 32 steps asks the output to update, then clears rowState.
 * attachOutput must run before addCycles, reset or refreshSegments, since they call the output.
 */
package hal8999.m80.display;

import hal8999.core.PanelBase;
import hal8999.core.Registry;
import app.m80.MachineConfig;

import java.util.Arrays;

/**
 * 7セグ＆キースキャンマトリクスを実装します。<br>
 */
public final class KeyMatrix extends PanelBase implements Registry
{
    // ***************************************************************************************

    /**
     * ["0","1",..."F"]のコードパターンを保持します。
     * <pre>
     *  (MSB) dp g f e d c b a (LSB)
     * </pre>
     */
    private static final int[] segmentPatterns = new int[]
    {
        0x3F /*[0]*/, 0x06 /*[1]*/, 0x5B /*[2]*/, 0x4F /*[3]*/,
        0x66 /*[4]*/, 0x6D /*[5]*/, 0x7D /*[6]*/, 0x07 /*[7]*/,
        0x7F /*[8]*/, 0x67 /*[9]*/, 0x77 /*[A]*/, 0x7C /*[B]*/,
        0x39 /*[C]*/, 0x5E /*[D]*/, 0x79 /*[E]*/, 0x71 /*[F]*/,
    };

    // ***************************************************************************************

    private boolean attached;
    private Registry output;
    private int cycleCounter;

    private int[] pendingStates;
    private int[] rowState;
    private int[] digitPatterns;
    private int[] rowMask;

    private int lineLimit;
    private int rowIndex;
    private int lineCounter;
    private int rowCount;
    private int activePattern;
    private int cyclePeriod;

    private boolean latched;

    // ******************************************** 出力状態 **************************************************

    private int pos;
    private int flag;

    // ***************************************************************************************

    public KeyMatrix( MachineConfig cfg )
    {
        // panelPreset gives five rows preloaded with the table patterns at indexes 8, 9, 2, 1 and
        // 15; otherwise there are six rows.
        this.rowCount = cfg.panelPreset ? 5 : 6;
        this.pendingStates = new int[ this.rowCount ];
        this.rowMask = new int[ this.rowCount ];
        this.rowState = new int[ this.rowCount ];

        if( cfg.panelPreset )
        {
            this.digitPatterns = new int[ this.rowCount ];
            this.pendingStates[ 0 ] = segmentPatterns[ 8 ];
            this.pendingStates[ 1 ] = segmentPatterns[ 9 ];
            this.pendingStates[ 2 ] = segmentPatterns[ 2 ];
            this.pendingStates[ 3 ] = segmentPatterns[ 1 ];
            this.pendingStates[ 4 ] = segmentPatterns[ 15 ];

            // 1024 * 80 is 81920 cycles per row step, the same as setCyclePeriod(20).
            this.cyclePeriod = (1024 * 80);
        }
        else if( cfg.panelLatched )
        {
            this.digitPatterns = new int[ this.rowCount ];
            // With latched set, each output update also clears the accumulated digit and pending
            // patterns.
            this.latched = true;

            this.cyclePeriod = (1024 * 80);
        }

        // A mask of 0xFF keeps only the low eight bits when pending patterns are copied into
        // rowState.
        Arrays.fill( this.rowMask, 0xFF );
        this.cycleCounter = 0;
    }

    // ***************************************************************************************

    public final void reset()
    {
        Arrays.fill( rowState, 0 );
        output.update( 0 );
    }

    public final void exit()
    {
        if( this.output == null )
        {
            return;
        }

        this.output.exit();
        this.output = null;
    }

    // ***************************************************************************************

    public final void attachOutput( Registry screen, boolean keepCache )
    {
        if( !this.attached )
        {
            // 連結
            screen.attachBuffer( rowState );
            // lineLimit 31 makes addCycles update the output once every 32 row steps.
            lineLimit = 31;
            this.output = screen;
            this.attached = true;
        }
        else if( screen != this.output )
        {
            // 連結先変更(keep on cache)
            screen.attachBuffer( rowState );
            lineLimit = 31;

            // A new output is refreshed at once from the shared rowState.
            screen.refresh();
            this.output = screen;
        }
        else if( keepCache )
        {
            output.refresh();
        }
    }

    // ***************************************************************************************

    public final void setSegmentIndex( int nsegmentIndex )
    {
        activePattern = segmentPatterns[ nsegmentIndex & 0x0F ];
    }

    /**
     * Bits 7 down to 3 of nflag select digits 0 to 4; row 5 is not driven here.
     */
    public final void scanKeys( int nflag )
    {
        // diff marks the bits that changed since the last scanKeys or setColumns call, since both
        // store flag.
        int diff = flag ^ nflag;

        // While a digit's bit is 0, its pattern follows activePattern; when the bit rises, the
        // captured pattern is published. For example, nflag 0x00 then 0x80 sets pendingStates[0]
        // to the pattern captured by the first call.
        if( (nflag & 0x80) == 0 )
        {
            digitPatterns[ 0 ] = activePattern;
        }
        else if( (diff & 0x80) != 0 )
        {
            pendingStates[ 0 ] = digitPatterns[ 0 ];
        }

        if( (nflag & 0x40) == 0 )
        {
            digitPatterns[ 1 ] = activePattern;
        }
        else if( (diff & 0x40) != 0 )
        {
            pendingStates[ 1 ] = digitPatterns[ 1 ];
        }

        if( (nflag & 0x20) == 0 )
        {
            digitPatterns[ 2 ] = activePattern;
        }
        else if( (diff & 0x20) != 0 )
        {
            pendingStates[ 2 ] = digitPatterns[ 2 ];
        }

        if( (nflag & 0x10) == 0 )
        {
            digitPatterns[ 3 ] = activePattern;
        }
        else if( (diff & 0x10) != 0 )
        {
            pendingStates[ 3 ] = digitPatterns[ 3 ];
        }

        if( (nflag & 0x08) == 0 )
        {
            digitPatterns[ 4 ] = activePattern;
        }
        else if( (diff & 0x08) != 0 )
        {
            pendingStates[ 4 ] = digitPatterns[ 4 ];
        }

        // store
        flag = nflag;
    }

    public final void setSegmentInverted( int nsegmentNot )
    {
        // The input is active low; the complement also sets all upper bits, which the default
        // rowMask of 0xFF strips before display.
        activePattern = ~nsegmentNot;
    }

    /**
     * Stores nflag as flag, so a following scanKeys compares against it.
     */
    public final void setColumns( int nflag )
    {
        // 記録
        this.flag = nflag;

        // Bit 0 maps to row 5 and bit 5 to row 0. Rows already lit in rowState are skipped, and
        // digitPatterns accumulates by OR.
        for( int ncol = 0, value = nflag; ncol < 6; ncol++ )
        {
            int target = 5 - ncol;
            if( rowState[ target ] == 0 )
            {
                // Because of the OR, a pattern once added stays in digitPatterns until addCycles
                // clears it, which only happens in latched mode.
                pendingStates[ target ] = (digitPatterns[ target ] |= ((value & 1) == 1 ? activePattern : 0));
            }
            value = value >>> 1;
        }
    }

    public final int addCycles( int elapsed )
    {
        if( (this.cycleCounter -= elapsed) > 0 )
        {
            return elapsed;
        }
        // Adding the period back keeps any overshoot, so steps average one period apart; each step
        // ORs row pos of pendingStates, masked by rowMask, into rowState and moves pos to the next
        // row.
        this.cycleCounter += this.cyclePeriod;

        // row status
        this.rowState[ this.pos ] |= this.pendingStates[ this.pos ] & this.rowMask[ this.pos ];
        this.pos = (this.pos + 1) % this.rowCount;

        // draw
        if( this.lineCounter != this.lineLimit )
        {
            // After lineLimit + 1 steps, the output draws with rowIndex and rowState is cleared to
            // start a new accumulation.
            this.lineCounter++;
        }
        else
        {
            // draw line
            this.output.update( this.rowIndex );

            if( this.latched )
            {
                // reset
                Arrays.fill( this.digitPatterns, 0 );
                Arrays.fill( this.pendingStates, 0 );
            }
            Arrays.fill( this.rowState, 0 );

            // next lut
            this.lineCounter = 0;
            this.rowIndex = (this.rowIndex + 1) % this.rowCount;
        }

        return elapsed;
    }

    public final void refreshSegments()
    {
        for( int i = 0, end = this.rowCount; i < end; i++ )
        {
            // Unlike addCycles, this replaces each row at once instead of ORing it in, then
            // redraws.
            this.rowState[ i ] = this.pendingStates[ i ] & this.rowMask[ i ];
        }
        output.redraw();
    }

    // ***************************************************************************************

    public final void setCyclePeriod( int nmux )
    {
        // Only the low five bits count, in units of 4096 cycles: 0x14 gives 81920, and 0 makes
        // every addCycles call a step.
        cyclePeriod = (nmux & 0x1F) << 12;
    }

    public final void setRowMask( int mask )
    {
        Arrays.fill( this.rowMask, mask );
    }

    public final void setRowValue( int bias, int value )
    {
        if( bias > 5 )
        {
            return;
        }

        // Row 5 - bias receives the value with its low eight bits inverted; for example bias 0 and
        // value 0xF9 set row 5 to 0x06.
        this.pendingStates[ 5 - bias ] = value ^ 0xFF;
    }

    // ***************************************************************************************

}
