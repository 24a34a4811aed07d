/*
 * Cassette deck that fills square-wave tables for output and decodes input levels into bytes by
 * pulse width. The constructor sizes the tables and the decoder threshold from the audio rate, and
 * setLevel refills the tables. processLevel groups pulses into bits and bits into bytes for the
 * decoder's output.
 */
package hal8999.m80.hw;

import hal8999.core.CassetteDeck;
import hal8999.core.PulseDecoder;
import hal8999.core.wave.PulseRenderer;
import hal8999.core.wave.Waveforms;
import app.m80.MachineConfig;

public final class Cassette85 extends CassetteDeck {
    private int[][] waveTables;
    private PulseDecoder decoder;

    // Fills one table with a square wave of the given number of cycles
    private static void fillWave(int[] table, int level, boolean invert, int cycles) {
        double step = 2 * Math.PI * cycles / table.length;
        for (int index = 0; index < table.length; index++) {
            double sin = Math.sin(step * index + Math.PI);
            int value;
            if (!(sin < -0.01)) {
                if (sin > 0.01) {
                    value = level;
                } else if (Math.cos(step * index + Math.PI) > 0.0) {
                    value = level;
                } else {
                    value = 0;
                }
            } else {
                value = 0;
            }
            table[index] = value;
        }
    }

    public Cassette85(MachineConfig config) {
        super(config, 6);
        int rate;
        int halfCycle;
        // For example, a rate of 48000 gives halfCycle 20, cycle 40 and a threshold of (40 + 20) /
        // 4 = 15 samples.
        int cycle = (halfCycle = (int) Math.round((rate = config.audioRates[1]) / 2400.0)) << 1;
        waveTables = Waveforms.create(cycle, halfCycle);
        waveform = new PulseRenderer(waveTables, rate);
        int threshold = (cycle + halfCycle) / 4;
        decoder = new PulseDecoder(this, waveform.source(6), threshold);
    }

    public final int readLevel() {
        if (playStream == null) {
            return 0;
        }
        return read(playStream.read());
    }

    // Measures pulse lengths and shifts the decoded bits into bytes
    public final int processLevel(int level) {
        // The width is the run of non-0x20 samples before a run of 0x20 samples. It is taken when
        // the next non-0x20 sample arrives.
        int inverted = level ^ 0x20;
        if (inverted == 0) {
            if (decoder.highCount > 0) {
                decoder.lowCount++;
            }
            return 0;
        }
        if (decoder.lowCount == 0) {
            decoder.highCount++;
            return 0;
        }
        int width = decoder.highCount;
        decoder.lowCount = 0;
        decoder.highCount = 1;
        // A group of longPulses long pulses adds a 0 bit, and a group of shortPulses short pulses
        // sets the bit at bitIndex, low bit first. A pulse of the other kind in mid-group discards
        // the group and is not counted. Short groups are ignored until a long group moves bitIndex
        // from -1 to 0.
        if (width > decoder.threshold) {
            if (decoder.shortCount > 0) {
                decoder.shortCount = 0;
                return 0;
            }
            if (++decoder.longCount == decoder.longPulses) {
                decoder.bitIndex++;
                decoder.longCount = 0;
            }
        } else {
            if (decoder.longCount > 0) {
                decoder.longCount = 0;
                return 0;
            }
            if (decoder.bitIndex == -1) {
                return 0;
            }
            if (++decoder.shortCount == decoder.shortPulses) {
                decoder.shiftRegister |= 1 << decoder.bitIndex;
                decoder.bitIndex++;
                decoder.shortCount = 0;
            }
        }
        // A byte is written only once bit 8 has arrived as 1; then everything resets to wait for
        // the next long group.
        if (decoder.bitIndex >= 9 && (decoder.shiftRegister & 0x100) != 0) {
            decoder.output.write(decoder.shiftRegister & 0xff);
            decoder.shiftRegister = 0;
            decoder.bitIndex = -1;
            decoder.shortCount = 0;
            decoder.longCount = 0;
        }
        return 0;
    }

    public final int setLevel(int level) {
        if (level > 0) {
            // Levels 1 to 5 give 1024, 2048, 4096, 8192 and 16384, and 0 stays 0, before 0x40 is
            // ORed in. Table 2 is not refilled.
            level = 16384 >>> 5 - level;
        }
        int value = level | 0x40;
        fillWave(waveTables[0], value, false, 1);
        fillWave(waveTables[1], value, false, 1);
        fillWave(waveTables[3], value, false, 2);
        return value;
    }

    public final void reset() {
        super.reset();
        setMotor(false);
    }

    protected final void clearBuffers() {
        decoder.clear();
        super.clearBuffers();
    }

    protected final String getTypeName() {
        return "85";
    }
}
