/*
 * Renders a grid of 32 columns by 192 lines of character blocks into a 256 by 192 pixel buffer,
 * paced by CPU cycles. The constructor derives per-line start cycles and a cycles-to-columns
 * table, reads 64 glyphs of 12 rows each from a font file, and builds inverted and quadrant glyphs
 * from them. addCycles, fed each batch of executed cycles, fetches blocks from videoRam at the
 * pace given by columnTable. Once a line holds all 32 blocks, it draws only the blocks that differ
 * from lineCache into the buffer shared with the attached screen. setMode chooses how fetched
 * bytes are decoded, and loadColorMap picks the colors; both a palette change and attaching a
 * screen clear lineCache so the whole frame redraws.
 */
package hal8999.m80.display;

import hal8999.core.DisplayBase;
import hal8999.core.Registry;
import app.m80.MachineConfig;
import hal8999.util.Debug;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class CrtDisplay extends DisplayBase
{
    // ********************************************** 定数 ***************************************************

    private static String[] screenNames =
        new String[]
        {
            "CRT",
            "CRT:1",
            "CRT:2",
        };

    /**
     * Default 14-entry table handed to loadPalette; each drawn block selects its foreground and
     * background from the active table by 4-bit index.
     */
    private static final int[] colorPalette =
        new int[]
        {
            0xFF00CD00, // グリーン
            0xFFFFFF00, // 黄色
            0xFF0000FF, // 青色
            0xFFFF0000, // 赤色

            0xFFFFFFA5, // 淡黄色
            0xFF00FFFF, // ライトブルー
            0xFFFF00FF, // ピンク
            0xFFFF8C00, // オレンジ

            0xFF000000, // 黒
            0xFF00FF00, // グリーン(緑)
            0xFF007F00, // グリーン(深緑)
            0xFFFFA500, // オレンジ

            0xFF7F5200, // 茶色
            0xFF404040, // 灰色
        };

    /**
     * Selected by bits 4 to 6 of an attribute byte, each entry puts a foreground index in bits 12
     * to 15 and background index 8 in bits 8 to 11; for example 0x2800 draws color 2 on color 8.
     */
    private static final int[] attrColors =
        new int[]
        {
            0x0800, // 0nn
            0x1800, // 1nn
            0x2800, // 2nn
            0x3800, // 3nn
            0x4800, // 4nn
            0x5800, // 5nn
            0x6800, // 6nn
            0x7800, // 7nn
        };

    // ********************************************** 状態 ***************************************************

    private boolean attached;
    private Registry screen;
    private int[] frameBuffer;

    private int blankLine;
    /**
     * One entry per block of the 32 by 192 grid, holding the block value last drawn there; block
     * values are never negative, so the -1 fill forces every block to redraw.
     */
    private int[] lineCache;
    private int[] colorMap;

    private int[] videoRam;
    private int[][] colorTables;
    /**
     * Indexed as [row within the 12-line cell][code]: codes 0 to 63 come from the font file, 64 to
     * 127 are their inverses, and 128 to 143 are quadrant blocks.
     */
    private int[][] glyphRows;

    private int scanlinesPrimary;
    private int scanlinesSecondary;

    /**
     * Maps the cycles elapsed since the current line's start to the number of columns that should
     * have been fetched by then, capped at 32.
     */
    private final int[] columnTable;
    private final int frameCycles;
    /**
     * Entries 0 to 261 are the start cycle of each line within a frame; entry 262 equals
     * frameCycles.
     */
    private final int[] lineTimings = new int[263];

    // ********************************************** VSYNC管理 ***************************************************

    private int lineIndex;
    private int pageBase;
    private int frameCycle, nextLineCycle;
    /**
     * Start of the first cell row in videoRam; each later cell row starts 32 bytes further on.
     */
    private int readAddress = 0x5c00;
    private boolean textMode;
    private int retraceFlag;
    private int invertMask;

    // ********************************************** 1ライン処理 ***************************************************

    private int column = 32;
    /**
     * column starts at 32, which addCycles treats as a finished line, so the first pass starts a
     * new line at column 0; lineBuffer holds the 32 blocks of the line being fetched.
     */
    private int[] lineBuffer = new int[ 32 ];

    // ********************************************** コンストラクタ ***************************************************

    public CrtDisplay( MachineConfig cfg, int[] videoRam )
    {
        //-----------------------------------------
        // ラインタイミング計算
        //-----------------------------------------
        float cpuRate = (cfg.cpuClock << 6);
        float lineRate = 15750f;
        // Gives cycles per line. For example, cpuClock 62500 gives cpuRate 4,000,000 and
        // lineCycles of about 253.97, so line 1 starts at cycle 254.
        float lineCycles = cpuRate / lineRate;

        for( int i = 0; i < 262; i++ )
        {
            lineTimings[i] = (int)(lineCycles * i + 0.5);
        }

        // 1周期分(partial line)
        lineTimings[262] = this.frameCycles = (int)(lineCycles * 524 * 0.5 + 0.5);

        //-----------------------------------------
        // テーブル初期化
        //-----------------------------------------
        int divisor = (int)(cpuRate * 36f / 1000000F);
        // divisor is the number of CPU cycles in 36 microseconds, 144 for a cpuRate of 4,000,000;
        // the table covers a lag of up to divisor + 5119 cycles past a line start.
        columnTable = new int[divisor + 32 * 160];
        for( int i = 0; i < columnTable.length; i++ )
        {
            // With divisor 144, indexes 0 to 4 give -1, 5 gives 0, 9 gives 1, 144 gives 31, and
            // 149 onward gives 32, so a full line of blocks is due 149 cycles after the line
            // starts.
            int col = (i << 5) / divisor - 1;

            if( col <= 32 )
            {
                columnTable[i] = col;
            }
            else
            {
                columnTable[i] = 32;
            }
        }

        //-----------------------------------------
        // ビデオメモリの割り当て
        //-----------------------------------------
        this.videoRam = videoRam;
        // Only table 0 is allocated. loadColorMap falls back to it when the slot's table is null.
        this.colorTables = new int[ 2 ][];
        this.colorTables[ 0 ] = new int[ 14 ];

        //-----------------------------------------
        // 画面キャッシュの作成
        //-----------------------------------------
        this.lineCache = new int[ 32 * 192 ];

        //-----------------------------------------
        // CGENのロード
        //-----------------------------------------
        this.glyphRows = new int[ 12 ][ 12 * 12 ];

        String fontPath = cfg.romFiles[ 11 ];
        long fontOffset = cfg.romOffsets[ 11 ];
        String fontName = "FONT";
        boolean failed = false;
        BufferedInputStream stream = null;
        try
        {
            stream = new BufferedInputStream( new FileInputStream( fontPath ) );

            // 先頭オフセットを読み飛ばす
            for( long skip = 0L; skip < fontOffset; skip += 1L )
            {
                // Skips the offset one byte at a time through the buffered stream.
                stream.read();
            }

            // The file is code-major: the 12 row bytes of code 0, then those of code 1, up to code
            // 63, for 768 bytes in all.
            for( int code = 0; code < 64; code++ )
            {
                for( int slot = 0; slot < this.glyphRows.length; slot++ )
                {
                    // read returns -1 at end of file, and the mask turns that into 0xFF, so a
                    // short file yields solid rows rather than an error.
                    this.glyphRows[ slot ][ code ] = stream.read() & 0xFF;
                }
            }
        }
        catch( IOException ex )
        {
            Debug.error( "CGEN[" + fontName + "]", ex );
            // On failure, the glyph rows not yet read stay 0 and the success log is skipped;
            // construction still continues.
            failed = true;
        }
        finally
        {
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch( IOException ex )
                {
                    Debug.warn( "CGEN[" + fontName + "]", ex );
                }
            }
        }

        if( !failed )
        {
            Debug.info( "CGEN[" + fontName + "]", fontPath );
        }

        // 逆転CGEN作成
        for( int row = 64; row < 128; row++ )
        {
            for( int slot = 0; slot < 12; slot++ )
            {
                // Codes 64 to 127 are codes 0 to 63 with every pixel flipped.
                this.glyphRows[ slot ][ row ] = this.glyphRows[ slot ][ row & 63 ] ^ 0xFF;
            }
        }

        // ライン(罫線)CGENを作成
        for( int row = 128; row < (128 + 16); row++ )
        {
            // 上半分(0-5)
            int mask = (row & 8) == 0 ? 0x00 : 0xF0;
            // Code bits 3 and 2 fill the left and right halves of the top six rows, and bits 1 and
            // 0 fill those of the bottom six; for example code 137 (bits 3 and 0) lights the
            // top-left and bottom-right quadrants.
            this.glyphRows[ 5 ][ row ] = mask | ((row & 4) == 0 ? 0x00 : 0x0F);
            this.glyphRows[ 4 ][ row ] = this.glyphRows[ 5 ][ row ];
            this.glyphRows[ 3 ][ row ] = this.glyphRows[ 5 ][ row ];
            this.glyphRows[ 2 ][ row ] = this.glyphRows[ 5 ][ row ];
            this.glyphRows[ 1 ][ row ] = this.glyphRows[ 5 ][ row ];
            this.glyphRows[ 0 ][ row ] = this.glyphRows[ 5 ][ row ];

            // 下半分(6-11)
            mask = (row & 2) == 0 ? 0x00 : 0xF0;
            this.glyphRows[ 11 ][ row ] = mask | ((row & 1) == 0 ? 0x00 : 0x0F);
            this.glyphRows[ 10 ][ row ] = this.glyphRows[ 11 ][ row ];
            this.glyphRows[ 9 ][ row ] = this.glyphRows[ 11 ][ row ];
            this.glyphRows[ 8 ][ row ] = this.glyphRows[ 11 ][ row ];
            this.glyphRows[ 7 ][ row ] = this.glyphRows[ 11 ][ row ];
            this.glyphRows[ 6 ][ row ] = this.glyphRows[ 11 ][ row ];
        }

        //-----------------------------------------
        // 色設定
        //-----------------------------------------
        loadColorMap( 0, cfg.colorFiles[ 0 ] );

        //-----------------------------------------
        // キャッシュ初期化
        //-----------------------------------------
        clearLineCache();
    }

    // ********************************************** 初期化 ***************************************************

    public final void resetState()
    {
        clearLineCache();
    }

    public final void exit()
    {
        // After one call the screen reference is dropped, so later calls do nothing.
        if( this.screen == null )
        {
            return;
        }

        this.screen.exit();
        this.screen = null;
    }

    // ********************************************** 画面連結 ***************************************************

    public final void attachScreen( Registry screen )
    {
        if( !this.attached )
        {
            // 連結
            this.frameBuffer = new int[ 256 * 192 ];
            // The first screen gets a newly allocated 256 by 192 buffer; later screens receive the
            // same array with false, so pixels already drawn are kept.
            screen.attachBuffer( this.frameBuffer, scanlinesPrimary );
            this.screen = screen;
            this.attached = true;
        }
        else if( screen != this.screen )
        {
            // 連結先変更(keep on memory)
            screen.attachBuffer( frameBuffer, scanlinesPrimary, false );
            this.screen = screen;
        }

        // Clearing the cache makes every block redraw and repaint on the current screen.
        clearLineCache();
    }

    // ********************************************** 制御 ***************************************************

    private void clearLineCache()
    {
        Arrays.fill( lineCache, -1 );
    }

    public final void setMode( int portVal )
    {
        // Bit 0x10 sets textMode, bit 0x20 picks pageBase, and bit 0x40 sets the invert mask.
        // pageBase fills bits 8 to 15 of each character block, so 0x9A00 draws color 9 on color 10
        // and 0xBC00 draws color 11 on color 12. For example, portVal 0x50 sets textMode, keeps
        // 0x9A00 and inverts glyphs.
        this.textMode = (portVal & 0x10) == 0x10;

        // ページベースを設定
        pageBase = (portVal & 0x20) == 0 ? 0x9A00 : 0xBC00;

        // 正転逆転(0x00/0x40)
        invertMask = (portVal & 0x40) == 0 ? 0x00 : 0xFF;
    }

    public final int getRetraceFlag()
    {
        return retraceFlag;
    }

    // ********************************************** VRAM参照 ***************************************************

    public final int peek( int addr )
    {
        // While textMode is set, accesses through peek, read and writeVideo are ignored and read
        // as 0.
        if( this.textMode )
        {
            return 0;
        }

        // Masking with 0xFDFF clears bit 9, so for example 0x5E00 and 0x5C00 reach the same cell.
        return videoRam[ addr & 0xFDFF ];
    }

    public final int read( int addr )
    {
        if( this.textMode )
        {
            return 0;
        }

        return videoRam[ addr & 0xFDFF ];
    }

    public final void writeVideo( int addr, int value )
    {
        if( this.textMode )
        {
            return;
        }

        videoRam[ addr & 0xFDFF ] = value;
    }

    // ********************************************** 1サイクル処理 ***************************************************

    public final int addCycles( int cycles )
    {
        // frameCycle counts cycles since the frame start; nothing happens until it reaches the
        // start of the next line to fetch.
        if( (this.frameCycle += cycles) >= this.nextLineCycle )
        {
            if( this.lineIndex < 192 )
            {
                // check horizontal retrace
                if( this.column == 32 )
                {
                    this.column = 0;
                    // retraceFlag goes to 0x80 at the first fetch of each line from 0 to 191.
                    this.retraceFlag = 0x80;
                }

                // parse block
                int limit = columnTable[ this.frameCycle - this.nextLineCycle ];
                // The lag past the line start decides how many columns are due, so one call may
                // fetch only part of a line. Each group of 12 lines shares one cell row, and
                // lineIndex % 12 picks the glyph row within it.
                int[] glyphRow = this.glyphRows[ this.lineIndex % 12 ];

                if( this.textMode )
                {
                    while( this.column < limit )
                    {
                        int blockIndex = videoRam[ this.readAddress++ ];

                        // character block
                        if( (blockIndex & 0x80) == 0 )
                        {
                            // Bit 7 clear: the low 6 bits pick a glyph, invertMask may flip it,
                            // and pageBase supplies both colors.
                            lineBuffer[ this.column++ ] = pageBase | (glyphRow[ blockIndex & 0x3F ] ^ invertMask);
                        }
                        else
                        {
                            // Bit 7 set: bits 4 to 6 pick the colors from attrColors, and bits 0
                            // to 3 pick a quadrant glyph from codes 128 to 143; for example 0xA9
                            // gives 0x2800 with glyph 137.
                            lineBuffer[ this.column++ ] = attrColors[ (blockIndex & 0x70) >>> 4 ] | glyphRow[ 0x80 | (blockIndex & 0x0F) ];
                        }
                    }
                }
                else
                {
                    while( this.column < limit )
                    {
                        // The address still advances once per column, but each block is 0x7700,
                        // which draws all eight pixels in background color 7.
                        this.readAddress++;
                        lineBuffer[ this.column++ ] = 0x7700;
                    }
                }

                // draw?
                if( this.column < 32 )
                {
                    // A partial line is not drawn yet; a later call resumes fetching from column.
                    return cycles;
                }

                if( this.lineIndex == 0 )
                {
                    this.screen.beginFrame();
                }

                // draw
                int py = (this.lineIndex << 8);
                // py is the pixel offset of the line (256 pixels each), and px is the cache slot
                // of its first block (32 per line).
                int px = py >>> 3;
                for( int i = 0, end = (i + 32) ; i < end; i++, px++, py += 8 )
                {
                    int block = lineBuffer[ i ];

                    // skip
                    if( block == lineCache[ px ] )
                    {
                        // Unchanged blocks skip both the drawing and the repaint call.
                        continue;
                    }

                    // Bits 12 to 15 of a block pick the foreground color and bits 8 to 11 the
                    // background; bits 7 down to 0 are the pixels from left to right.
                    int fgColor = colorMap[ block >>> 12 ];
                    int bgColor = colorMap[ (block >>> 8) & 0xF];

                    frameBuffer[ py ] = ((block & 0x80) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 1 ] = ((block & 0x40) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 2 ] = ((block & 0x20) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 3 ] = ((block & 0x10) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 4 ] = ((block & 0x08) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 5 ] = ((block & 0x04) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 6 ] = ((block & 0x02) == 0) ? bgColor : fgColor;
                    frameBuffer[ py + 7 ] = ((block & 0x01) == 0) ? bgColor : fgColor;

                    // repaint area
                    screen.repaint( i << 3, this.lineIndex );
                    lineCache[ px ] = block;
                }

                // 次ライン処理状態設定
                this.nextLineCycle = this.lineTimings[ ++this.lineIndex ];

                // 次ラインのアドレス設定
                this.readAddress = 0x5C00 | ((this.lineIndex / 12) << 5);

                if( this.lineIndex == 192 )
                {
                    this.retraceFlag = 0;
                }
            }
            else
            {
                // 最下行
                this.screen.update( this.blankLine );

                // 行カウンタ初期化
                this.lineIndex = 0;
                this.nextLineCycle = 0;
                this.frameCycle -= this.frameCycles;
                this.readAddress = 0x5C00;
            }
        }

        return cycles;
    }

    // ********************************************** カラー ***************************************************

    public final File loadColorMap( int slot, File file )
    {
        file = loadPalette( screenNames[ 0 ], slot, file, colorPalette );

        this.colorMap = this.colorTables[ slot ] == null ? this.colorTables[ 0 ] : this.colorTables[ slot ];
        // Entry 8 of the active table also supplies the value passed to attachBuffer and update,
        // and entry 13 the secondary value returned by getScanlines.
        this.blankLine = this.scanlinesPrimary = this.colorMap[ 8 ];
        this.scanlinesSecondary = this.colorMap[ 13 ];

        // New colors change how cached blocks look, so every block must be redrawn.
        clearLineCache();

        return file;
    }

    protected final void setColorEntry( int table, int slot, int color )
    {
        // update
        this.colorTables[ table ][ slot ] = color;
    }

    public final int getScanlines( boolean main )
    {
        return main ? this.scanlinesPrimary : this.scanlinesSecondary;
    }

    // ********************************************** 画面保存 ***************************************************

    public final void saveScreen( File saved )
    {
        // Does nothing until a screen has been attached.
        if( !this.attached )
        {
            return;
        }

        this.screen.saveImage( saved );
    }

    public final void saveScreenRegion( File saved, int xstart, int ystart )
    {
        if( !this.attached )
        {
            return;
        }

        this.screen.saveImageRegion( saved, xstart, ystart );
    }

    // ********************************************* プロパティ *******************************************************

    public final String getModelName()
    {
        return "MY BASIC 4000";
    }

}
