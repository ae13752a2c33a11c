/*
 * Set-tempo meta event holding microseconds per quarter note; the public constructor starts at
 * 500000, which getBpm reports as 120.
 */
package net.raltenix.midi.event.meta;

public class Tempo extends MetaEvent {

    static final int TYPE = 0x51;

    private int mMpqn;

    public Tempo() {
        this(0, 0, 500000);
    }

    Tempo(long tick, long delta, int mpqn) {
        super(tick, delta, TYPE);
        mMpqn = mpqn;
    }

    // Microseconds per quarter note, kept in the 3 bytes the file has for it.
    public void setBpm(float bpm) {
        // 120 BPM gives 500000; bpm 0 rounds to Integer.MAX_VALUE and is clamped to 0xFFFFFF, and
        // a negative or NaN bpm becomes 1.
        mMpqn = Math.max(1, Math.min(0xFFFFFF, Math.round(60000000f / bpm)));
    }

    public float getBpm() {
        return 60000000f / mMpqn;
    }

    public int getMpqn() {
        return mMpqn;
    }

    @Override
    protected byte[] getData() {
        return new byte[] {(byte) (mMpqn >> 16), (byte) (mMpqn >> 8), (byte) mMpqn};
    }
}
