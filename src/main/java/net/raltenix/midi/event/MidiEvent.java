/*
 * Base of every event: an absolute tick and the delta it was read with, plus the var-length
 * encoding used when writing tracks and events.
 */
package net.raltenix.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public abstract class MidiEvent {

    private final long mTick;
    private final long mDelta;

    protected MidiEvent(long tick, long delta) {
        mTick = tick;
        mDelta = delta;
    }

    public long getTick() {
        return mTick;
    }

    public long getDelta() {
        return mDelta;
    }

    // Writes the event as stored in a track, without its delta time.
    public abstract void write(OutputStream out) throws IOException;

    /**
     * Big-endian 7-bit groups, top bit set on all but the last; e.g. 128 gives 81 00 and 16384
     * gives 81 80 00.
     */
    public static void writeVarLength(OutputStream out, long value) throws IOException {
        if (value < 0 || value > 0x0FFFFFFF) {
            throw new IOException("Variable-length value out of range: " + value);
        }
        for (int shift = 21; shift > 0; shift -= 7) {
            if (value >= 1L << shift) {
                out.write((int) (value >> shift) & 0x7F | 0x80);
            }
        }
        out.write((int) value & 0x7F);
    }
}
