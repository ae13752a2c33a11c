/*
 * Pitch bend (type 0xE) kept as its two 7-bit data bytes, low part first as in the stream, not
 * combined into one value.
 */
package net.raltenix.midi.event;

public class PitchBend extends ChannelEvent {

    public PitchBend(long tick, int channel, int lsb, int msb) {
        this(tick, 0, channel, lsb, msb);
    }

    public PitchBend(long tick, long delta, int channel, int lsb, int msb) {
        super(tick, delta, 0xE, channel, lsb, msb);
    }

    public int getLeastSignificantBits() {
        return getValue1();
    }

    public int getMostSignificantBits() {
        return getValue2();
    }
}
