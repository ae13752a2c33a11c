/*
 * Note-on (type 0x9), value1 the note and value2 the velocity; the four-argument constructor
 * leaves delta at 0.
 */
package net.raltenix.midi.event;

public class NoteOn extends ChannelEvent {

    public NoteOn(long tick, int channel, int note, int velocity) {
        this(tick, 0, channel, note, velocity);
    }

    public NoteOn(long tick, long delta, int channel, int note, int velocity) {
        super(tick, delta, 0x9, channel, note, velocity);
    }

    public int getNoteValue() {
        return getValue1();
    }

    public int getVelocity() {
        return getValue2();
    }
}
