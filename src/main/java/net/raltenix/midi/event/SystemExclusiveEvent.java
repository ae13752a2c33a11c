package net.raltenix.midi.event;

import java.io.IOException;
import java.io.OutputStream;

public class SystemExclusiveEvent extends MidiEvent {

    private final int mStatus;
    private final byte[] mData;

    // status is 0xF0 (data follows the F0) or 0xF7 (escaped raw bytes).
    public SystemExclusiveEvent(long tick, long delta, int status, byte[] data) {
        super(tick, delta);
        mStatus = status;
        mData = data;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(mStatus);
        writeVarLength(out, mData.length);
        out.write(mData);
    }
}
