/*
 * Text meta event (type 0x01); the string is decoded from ISO-8859-1 on read and encoded the same
 * way on write.
 */
package net.raltenix.midi.event.meta;

public class Text extends MetaEvent {

    static final int TYPE = 0x01;

    private final String mText;

    Text(long tick, long delta, String text) {
        super(tick, delta, TYPE);
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    protected byte[] getData() {
        return mText.getBytes(TEXT_CHARSET);
    }
}
