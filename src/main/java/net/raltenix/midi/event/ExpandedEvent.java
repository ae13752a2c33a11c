package net.raltenix.midi.event;

import java.io.IOException;
import java.io.OutputStream;

// A system message (clock, start, stop, ...) identified by its status byte.
public class ExpandedEvent extends MidiEvent {

    private final int mId;
    private final int mChannel;
    private final int mValue1;
    private final int mValue2;

    // type is the high nibble of id (0x0F for system messages): it is implied by id and not kept.
    public ExpandedEvent(long tick, int id, int type, int channel, int value1, int value2) {
        super(tick, 0);
        mId = id;
        mChannel = channel;
        mValue1 = value1;
        mValue2 = value2;
    }

    public int getId() {
        return mId;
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

    // A track can only hold a system message as an F7 escape: F7, length, message bytes.
    @Override
    public void write(OutputStream out) throws IOException {
        int length = mId == 0xF2 ? 3 : (mId == 0xF1 || mId == 0xF3) ? 2 : 1;
        out.write(0xF7);
        out.write(length);
        out.write(mId);
        if (length > 1) {
            out.write(mValue1 & 0x7F);
        }
        if (length > 2) {
            out.write(mValue2 & 0x7F);
        }
    }
}
