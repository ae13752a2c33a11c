/*
 * Lyric meta event (type 0x05) whose text is decoded from and encoded to ISO-8859-1 bytes.
 */
package net.raltenix.midi.event.meta;

public class Lyrics extends MetaEvent {

    static final int TYPE = 0x05;

    private final String mLyric;

    Lyrics(long tick, long delta, String lyric) {
        super(tick, delta, TYPE);
        mLyric = lyric;
    }

    public String getLyric() {
        return mLyric;
    }

    @Override
    protected byte[] getData() {
        return mLyric.getBytes(TEXT_CHARSET);
    }
}
