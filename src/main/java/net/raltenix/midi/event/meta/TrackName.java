/*
 * Track name meta event (type 0x03), stored as a string and written back as ISO-8859-1 bytes.
 */
package net.raltenix.midi.event.meta;

public class TrackName extends MetaEvent {

    static final int TYPE = 0x03;

    private final String mName;

    public TrackName(long tick, long delta, String name) {
        super(tick, delta, TYPE);
        mName = name;
    }

    public String getTrackName() {
        return mName;
    }

    @Override
    protected byte[] getData() {
        return mName.getBytes(TEXT_CHARSET);
    }
}
