/*
 * Base for the meta events that are kept: each subclass supplies its payload through getData, and
 * write frames it as FF, type, var-length size, payload.
 */
package net.raltenix.midi.event.meta;

import net.raltenix.midi.event.MidiEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class MetaEvent extends MidiEvent {

    /**
     * One byte per character both ways, so any byte sequence decodes and encodes back to the same
     * bytes.
     */
    static final Charset TEXT_CHARSET = StandardCharsets.ISO_8859_1;

    private final int mType;

    protected MetaEvent(long tick, long delta, int type) {
        super(tick, delta);
        mType = type;
    }

    protected abstract byte[] getData();

    @Override
    public void write(OutputStream out) throws IOException {
        byte[] data = getData();
        out.write(0xFF);
        out.write(mType);
        writeVarLength(out, data.length);
        out.write(data);
    }

    // Builds the event for a meta event read from a track, or returns null if it is not kept.
    public static MetaEvent read(long tick, long delta, int type, byte[] data) {
        // Unknown types, and Tempo or TimeSignature payloads that are too short, give null, which
        // MidiTrack.read drops.
        switch (type) {
            case Text.TYPE:
                return new Text(tick, delta, new String(data, TEXT_CHARSET));
            case TrackName.TYPE:
                return new TrackName(tick, delta, new String(data, TEXT_CHARSET));
            case Lyrics.TYPE:
                return new Lyrics(tick, delta, new String(data, TEXT_CHARSET));
            case Tempo.TYPE:
                return data.length < 3 ? null : new Tempo(tick, delta,
                        (data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[2] & 0xFF);
            case TimeSignature.TYPE:
                return data.length < 4 ? null : new TimeSignature(tick, delta, data);
            default:
                return null;
        }
    }
}
