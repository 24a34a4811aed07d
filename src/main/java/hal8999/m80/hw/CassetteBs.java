/*
 * Cassette deck whose tone tables swing above a base level and whose input is decoded by a
 * sample-counting state machine. The constructor sizes the tables from the audio rate and creates
 * an FskDecoder. readLevel yields 0 while paused or without a stream. processLevel returns the
 * monitor sample and feeds bits to pushBit. clearBuffers resets the decoder before the deck's
 * buffers.
 */
package hal8999.m80.hw;

import hal8999.core.CassetteDeck;
import hal8999.core.FskDecoder;
import hal8999.core.wave.ToneRenderer;
import hal8999.core.wave.Waveforms;
import app.m80.MachineConfig;

public final class CassetteBs extends CassetteDeck {
    private int[][] waveTables;
    private FskDecoder decoder;

    // Fills one table with a square wave between the base and the raised level
    private static void fillWave(int[] table, int level, int base, boolean invert, int cycles) {
        int high = level | base;
        double step = 2 * Math.PI * cycles / table.length;
        for (int index = 0; index < table.length; index++) {
            double sin = Math.sin(step * index + Math.PI);
            int value;
            if (!(sin < -0.01)) {
                if (sin > 0.01) {
                    value = high;
                } else if (Math.cos(step * index + Math.PI) > 0.0) {
                    value = high;
                } else {
                    value = base;
                }
            } else {
                value = base;
            }
            table[index] = value;
        }
    }

    public CassetteBs(MachineConfig config) {
        super(config, 4);
        int rate;
        int halfCycle;
        // For example, a rate of 48000 gives halfCycle round(13.33) = 13 and tables of 26 samples.
        waveTables = Waveforms.create((halfCycle = (int) Math.round((rate = config.audioRates[1]) / 3600.0)) << 1, halfCycle);
        waveform = new ToneRenderer(waveTables, rate);
        decoder = new FskDecoder(this, waveTables, waveform.source(4), rate << 2);
    }

    public final int readLevel() {
        if (playStream != null && !paused) {
            return read(playStream.read());
        }
        return 0;
    }

    // Returns the monitor sample and advances the tone decoder state
    public final int processLevel(int level) {
        // With no monitor the returned sample is 0; otherwise only bits 8 to 15 of the table entry
        // pass. The position advances on every call, wrapping at decoder.length, whatever the
        // state. The level is also the first index into samples.
        int outputMask = monitor == null ? 0 : 0xff00;
        int sample = outputMask & decoder.samples[level][decoder.position];
        decoder.position = (decoder.position + 1) % decoder.length;
        // State -2 waits for a nonzero level. State -1 counts a nonzero run; once bytes have been
        // received, a run reaching silenceLimit closes the output and returns to -2. A zero level
        // moves to state 0. In states 0 and 1, a zero or nonzero run pushes a 0 or 1 bit on
        // reaching maxCount, and a run that ends pushes one if it lasted minCount.
        switch (decoder.state) {
            case -2:
                if (level == 0) {
                    decoder.lowCount++;
                    break;
                }
                decoder.state = -1;
                decoder.lowCount = 0;
                decoder.highCount = 1;
                break;
            case -1:
                if (level != 0) {
                    decoder.highCount++;
                    if (decoder.byteCount > 0 && decoder.highCount >= decoder.silenceLimit) {
                        decoder.state = -2;
                        decoder.lowCount = 0;
                        decoder.highCount = 0;
                        decoder.byteCount = 0;
                        decoder.output.close();
                    }
                    break;
                }
                decoder.state = 0;
                decoder.lowCount = 1;
                decoder.highCount = 0;
                decoder.bitIndex = -1;
                break;
            case 0:
                if (level == 0) {
                    if (++decoder.lowCount >= decoder.maxCount) {
                        if (!decoder.pushBit(0)) {
                            // A false result from pushBit takes maxCount off the count, so a
                            // longer run can push again.
                            decoder.lowCount -= decoder.maxCount;
                        }
                    }
                    break;
                }
                if (decoder.lowCount >= decoder.minCount) {
                    decoder.pushBit(0);
                }
                decoder.state = 1;
                decoder.lowCount = 0;
                decoder.highCount = 1;
                break;
            case 1:
                if (level != 0) {
                    if (++decoder.highCount >= decoder.maxCount) {
                        if (!decoder.pushBit(1)) {
                            decoder.highCount -= decoder.maxCount;
                            // After a false push with bitIndex below 0, decoding falls back to
                            // state -1 to count the nonzero run.
                            if (decoder.bitIndex < 0) {
                                decoder.state = -1;
                                decoder.lowCount = 0;
                            }
                        }
                    }
                    break;
                }
                if (decoder.highCount >= decoder.minCount) {
                    if (decoder.pushBit(1)) {
                        break;
                    }
                    if (decoder.bitIndex < 0) {
                        decoder.state = -1;
                        decoder.lowCount = 1;
                        decoder.highCount = 0;
                        break;
                    }
                }
                decoder.state = 0;
                decoder.lowCount = 1;
                decoder.highCount = 0;
                break;
            default:
                break;
        }
        return sample;
    }

    public final int setLevel(int level) {
        if (level > 0) {
            // Levels 1 to 5 give 1024 up to 16384. Table 0 swings from 0, while tables 1 and 3
            // swing from 4, table 3 with two cycles. The returned level has no base ORed in.
            level = 16384 >>> 5 - level;
        }
        fillWave(waveTables[0], level, 0, false, 1);
        fillWave(waveTables[1], level, 4, false, 1);
        fillWave(waveTables[3], level, 4, false, 2);
        return level;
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
        return "BS";
    }
}
