/*
 * Note-off (type 0x8) with note number and release velocity as its data bytes; the shorter
 * constructor uses delta 0.
 */
package net.raltenix.midi.event;

public class NoteOff extends ChannelEvent {

    public NoteOff(long tick, int channel, int note, int velocity) {
        this(tick, 0, channel, note, velocity);
    }

    public NoteOff(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, 0x8, channel, note, velocity);
    }

    public int getNoteValue() {
        return getValue1();
    }

    public int getVelocity() {
        return getValue2();
    }
}
