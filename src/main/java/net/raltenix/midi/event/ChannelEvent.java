/*
 * A channel message as a 4-bit type, a 4-bit channel and up to two data bytes. read picks a
 * subclass from the status byte's high nibble, falling back to a plain ChannelEvent, and write
 * rebuilds the status and data bytes, using hasTwoDataBytes to decide how many.
 */
package net.raltenix.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class ChannelEvent extends MidiEvent {

    private final int mType;
    private final int mChannel;
    private final int mValue1;
    private final int mValue2;

    protected ChannelEvent(long tick, long delta, int type, int channel, int value1, int value2) {
        super(tick, delta);
        mType = type;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getChannel() {
        return mChannel;
    }

    public int getValue1() {
        return mValue1;
    }

    public int getValue2() {
        return mValue2;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        // Status byte: type 0x9 on channel 2 gives 0x92; the channel is masked to 4 bits and data
        // bytes to 7.
        out.write(mType << 4 | mChannel & 0x0F);
        out.write(mValue1 & 0x7F);
        if (hasTwoDataBytes(mType)) {
            out.write(mValue2 & 0x7F);
        }
    }

    public static boolean hasTwoDataBytes(int type) {
        return type != 0xC && type != 0xD;
    }

    // Builds the event for a status byte 0x80..0xEF read from a track.
    public static ChannelEvent read(long tick, long delta, int status, int value1, int value2) {
        int channel = status & 0x0F;
        switch (status >> 4) {
            case 0x8:
                return new NoteOff(tick, delta, channel, value1, value2);
            case 0x9:
                return new NoteOn(tick, delta, channel, value1, value2);
            case 0xB:
                return new Controller(tick, delta, channel, value1, value2);
            case 0xC:
                return new ProgramChange(tick, delta, channel, value1);
            case 0xE:
                return new PitchBend(tick, delta, channel, value1, value2);
            // For status 0x80..0xEF this leaves types 0xA and 0xD, kept with their raw values.
            default:
                return new ChannelEvent(tick, delta, status >> 4, channel, value1, value2);
        }
    }
}
