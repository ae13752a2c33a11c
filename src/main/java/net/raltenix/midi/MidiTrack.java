/*
 * Holds one track's events in tick order plus its end tick, and converts between them and an MTrk
 * chunk body. read walks the chunk, summing deltas into absolute ticks and building events through
 * MetaEvent.read, ChannelEvent.read or SystemExclusiveEvent; deltas are never negative, so
 * appending in file order keeps the list sorted. write turns ticks back into deltas and appends an
 * EndOfTrack at mEndTick. Outside code adds events through insertEvent, which keeps both the order
 * and mEndTick.
 */
package net.raltenix.midi;

import net.raltenix.midi.event.ChannelEvent;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.SystemExclusiveEvent;
import net.raltenix.midi.event.meta.MetaEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidiTrack {

    private final List<MidiEvent> mEvents = new ArrayList<>();
    /**
     * Never less than the tick of any stored event, so the last delta computed in write is never
     * negative.
     */
    private long mEndTick = 0;

    public MidiTrack() {
    }

    // Keeps the events sorted by tick; events with the same tick stay in insertion order.
    public void insertEvent(MidiEvent event) {
        // Scans back from the end, so appending in tick order costs one comparison; e.g. ticks 0,
        // 96, 96 plus a new 48 give 0, 48, 96, 96.
        int index = mEvents.size();
        while (index > 0 && mEvents.get(index - 1).getTick() > event.getTick()) {
            index--;
        }
        mEvents.add(index, event);
        mEndTick = Math.max(mEndTick, event.getTick());
    }

    public List<MidiEvent> getEvents() {
        return Collections.unmodifiableList(mEvents);
    }

    // Tick of the end of track: the EndOfTrack event when read from a file, else the last event.
    long getEndTick() {
        return mEndTick;
    }

    static MidiTrack read(byte[] chunk) throws IOException {
        MidiTrack track = new MidiTrack();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunk));
        long tick = 0;
        // Last channel status byte seen; 0 means none yet.
        int runningStatus = 0;

        while (in.available() > 0) {
            long delta = readVarLength(in);
            tick += delta;
            int status = in.readUnsignedByte();

            if (status == 0xFF) {
                int type = in.readUnsignedByte();
                byte[] data = readBytes(in, readVarLength(in));
                // EndOfTrack ends the loop: bytes after it are ignored and its tick becomes
                // mEndTick.
                if (type == 0x2F) {
                    break;
                }
                MetaEvent event = MetaEvent.read(tick, delta, type, data);
                // Dropped meta events still add their delta to tick, so later events keep their
                // times.
                if (event != null) {
                    track.mEvents.add(event);
                }
            } else if (status == 0xF0 || status == 0xF7) {
                track.mEvents.add(new SystemExclusiveEvent(tick, delta, status, readBytes(in, readVarLength(in))));
            } else if (status > 0xF0) {
                throw new IOException("Unexpected status byte in track: " + status);
            } else {
                int value1;
                if (status < 0x80) {
                    // running status: this byte is already the first data byte
                    if (runningStatus == 0) {
                        throw new IOException("Data byte without status in track");
                    }
                    value1 = status;
                    status = runningStatus;
                } else {
                    runningStatus = status;
                    value1 = in.readUnsignedByte();
                }
                // Program change (0xC) and channel pressure (0xD) carry one data byte; value2 is 0
                // for them.
                int value2 = ChannelEvent.hasTwoDataBytes(status >> 4) ? in.readUnsignedByte() : 0;
                track.mEvents.add(ChannelEvent.read(tick, delta, status, value1, value2));
            }
        }
        // Without an EndOfTrack, the end is the tick of the last event read.
        track.mEndTick = tick;
        return track;
    }

    void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long lastTick = 0;
        for (MidiEvent event : mEvents) {
            // writeVarLength throws if a gap exceeds 0x0FFFFFFF ticks.
            MidiEvent.writeVarLength(body, event.getTick() - lastTick);
            event.write(body);
            lastTick = event.getTick();
        }
        MidiEvent.writeVarLength(body, mEndTick - lastTick);
        // EndOfTrack: FF 2F and a data length of 0.
        body.write(new byte[] {(byte) 0xFF, 0x2F, 0x00});

        out.writeBytes("MTrk");
        // The length counts only the body, not the 8 id and length bytes.
        out.writeInt(body.size());
        body.writeTo(out);
    }

    private static long readVarLength(DataInputStream in) throws IOException {
        long value = 0;
        // At most 4 bytes of 7 bits each; e.g. 81 00 gives 128 and 7F gives 127.
        for (int i = 0; i < 4; i++) {
            int b = in.readUnsignedByte();
            value = value << 7 | b & 0x7F;
            if (b < 0x80) {
                return value;
            }
        }
        throw new IOException("Variable-length value longer than 4 bytes");
    }

    private static byte[] readBytes(DataInputStream in, long length) throws IOException {
        // Checked first, so an overlong length fails before any allocation and the int cast is
        // reached only for lengths that fit the chunk.
        if (length > in.available()) {
            throw new EOFException("Event data goes past the end of the track");
        }
        byte[] data = new byte[(int) length];
        in.readFully(data);
        return data;
    }
}
