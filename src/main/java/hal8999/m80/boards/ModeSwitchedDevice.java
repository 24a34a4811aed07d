/*
 * Lets a port-driven board take over the output samples of a clocked sound source while a motor
 * bit is on. setMode takes the motor state from bit 0x10 and, while the motor is on, latches bit
 * 0x20 as the level to record. readStatus switches the following sample reads to playback from the
 * board. readOutput and readLatchedOutput start from the base class sample; when enabled they
 * replace it with a board playback value, the latched level or silence, chosen by phase.
 */
package hal8999.m80.boards;

import hal8999.core.ClockBase;
import hal8999.m80.machine.PortDevice;
import hal8999.m80.machine.BusState;
import app.m80.MachineConfig;

public final class ModeSwitchedDevice extends ClockBase
{
    // *********************************************** クラス変数 ************************************************

    private PortDevice board;

    // クロック
    private int tableStep;

    // 状態
    private boolean enabled;
    private int lastValue;

    private boolean pending;
    private int tableIndex;
    private int tableLimit;
    private int lastStatus;
    private int tapeOutput;
    private int baseValue;
    private int outValue;
    /**
     * phase is -1 for idle, 0 for playback (set by readStatus) and 1 for record (set by setMode
     * while enabled); it is only consulted while enabled.
     */
    private int phase;

    // *********************************************** コンストラクタ ************************************************

    public ModeSwitchedDevice( MachineConfig cfg, BusState bus, PortDevice board )
    {
        super( cfg, bus );
        int rate = cfg.audioRates[1];
        int[] settings = cfg.boardSettings[0][0];
        // An audio rate above 24000 gives a step of 1 and anything else gives 2; for example 44100
        // gives 1 and 22050 gives 2.
        this.tableStep = rate > 24000 ? 1 : 2;
        this.enabled = false;

        this.phase = -1;
        this.board = board;

        // Runs settings[1] through the board so that baseValue is set before the first setMode call.
        setProperty( 1, settings[1] );
    }

    // *********************************************** ステータス参照 ************************************************

    public final int readStatus()
    {
        // Phase 0 makes the next sample reads pull from board.playSample, and that is also what
        // updates lastStatus, so the value returned here is the one captured by an earlier sample
        // read.
        this.phase = 0;
        return lastStatus;
    }

    // *********************************************** 機能実行 ************************************************

    public final void setMode( int portInput )
    {
        boolean motorOn = (portInput & 0x10) != 0;

        // Only a change of bit 0x10 resets the latched values and notifies the board, so repeated
        // writes with the same motor bit leave tableIndex and the other state alone.
        if( this.enabled != motorOn )
        {
            this.pending = false;

            if( (this.enabled = motorOn) )
            {
                this.tableIndex = 0;
                this.tableLimit = 512;
                this.phase = -1;
            }
            else
            {
                this.tableIndex = 512;
                this.tableLimit = 1024;
            }

            this.tapeOutput = 0;
            this.lastStatus = 0;
            this.outValue = 0;

            // 現在のポート入力
            this.board.setMotor( motorOn );
        }

        if( this.enabled )
        {
            this.phase = 1;
            // Bit 0x20 is kept as tapeOutput for the board, and outValue is its inverse as a
            // level: portInput 0x10 gives tapeOutput 0 and outValue baseValue, while 0x30 gives
            // tapeOutput 0x20 and outValue 0.
            this.outValue = ((this.tapeOutput = (portInput & 0x20)) == 0)? this.baseValue : 0;
        }
    }

    public final void resetState()
    {
        // Unlike setMode, this does not call board.setMotor, so the board keeps the motor state it
        // last received.
        this.enabled = false;
        this.phase = -1;

        this.tapeOutput = 0;
        this.lastStatus = 0;
        this.outValue = 0;
    }

    public final int readOutput( int rate )
    {
        int sample = super.readOutput( rate );

        // When disabled, the base class sample passes through unchanged; when enabled, it is
        // replaced entirely.
        if( this.enabled )
        {
            if( this.phase == 0 )
            {
                int v = board.playSample();
                // The board packs two results into one int: the low byte becomes the status
                // returned by readStatus, and bits 8 to 15 stay in place as the sample.
                lastStatus = (v & 0xff);
                sample = v & 0xff00;
            }
            else if( this.phase == 1 )
            {
                // Each sample read in record phase hands the latched bit 0x20 value to the board,
                // so the recording pace follows how often the output is read.
                board.recordSample( this.tapeOutput );
                sample = this.outValue;
            }
            else
            {
                sample = 0;
            }
        }

        // pending はこのクラスでは true にならない
        if( this.pending )
        {
            sample += ((int[]) null)[ this.tableIndex ];

            this.tableIndex = this.tableIndex + this.tableStep;
            this.pending = this.tableIndex < this.tableLimit;
        }

        return sample;
    }

    public final int readLatchedOutput( int rate )
    {
        int sample = super.readLatchedOutput( rate );

        if( this.enabled )
        {
            if( this.phase == 0 )
            {
                int v = board.playSample();
                lastStatus = (v & 0xff);
                sample = v & 0xff00;
            }
            else if( this.phase == 1 )
            {
                this.board.recordSample( this.tapeOutput );
                sample = this.outValue;
            }
            else
            {
                sample = 0;
            }
        }

        // pending はこのクラスでは true にならない
        if( this.pending )
        {
            sample += ((int[]) null)[ this.tableIndex ];

            this.tableIndex = this.tableIndex + this.tableStep;
            this.pending = this.tableIndex < this.tableLimit;
        }

        // Only this path stores the sample for getLastValue; readOutput leaves lastValue
        // untouched.
        this.lastValue = sample;
        return sample;
    }

    public final int getLastValue()
    {
        return lastValue;
    }

    // *********************************************** プロパティ ************************************************

    public final void setProperty( int propertyId, int value )
    {
        switch( propertyId )
        {
            case 0:
                super.setProperty( propertyId, value );
                break;

            case 1:
                // The board converts the raw setting into the level that the next setMode with bit
                // 0x20 clear copies into outValue; an already latched outValue keeps its old
                // level.
                this.baseValue = board.highLevel( value );
                break;

            default:
                break;
        }
    }

    public final String getPropertyText( int propertyId )
    {
        switch( propertyId )
        {
            case 0:
                return super.getPropertyText( propertyId );

            case 1:
                return board.getDescription();

            default:
                return null;
        }
    }

}
