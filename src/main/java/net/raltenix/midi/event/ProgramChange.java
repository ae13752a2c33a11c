/*
 * Program change (type 0xC): one data byte, with value2 fixed at 0.
 */
package net.raltenix.midi.event;

public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, long delta, int channel, int program) {
        super(tick, delta, 0xC, channel, program, 0);
    }

    public int getProgramNumber() {
        return getValue1();
    }
}
