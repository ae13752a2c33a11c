/*
 * Reads and writes a Standard MIDI File as a resolution plus a list of MidiTrack objects. The
 * stream constructor loads all bytes, finds the MThd header, reads the header fields and hands
 * each MTrk chunk body to MidiTrack.read. writeToFile builds the header itself and lets each track
 * write its own MTrk chunk. The track list is filled only in the constructors and handed out
 * read-only.
 */
package net.raltenix.midi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidiFile {

    /**
     * Chunk ids as big-endian ASCII ints: MTRK is compared with each chunk's id word, and MTHD is
     * written as the first four bytes.
     */
    private static final int MTHD = 0x4D546864;
    private static final int MTRK = 0x4D54726B;

    /**
     * The header's division word, read unsigned (0..65535) and written back unchanged.
     */
    private final int mResolution;
    private final List<MidiTrack> mTracks = new ArrayList<>();

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        mResolution = resolution;
        mTracks.addAll(tracks);
    }

    // Reads a whole Standard MIDI File. The stream is read to its end but not closed.
    public MidiFile(InputStream in) throws IOException {
        byte[] bytes = readAll(in);
        // the header may be preceded by a wrapper such as RIFF/RMID
        int start = indexOfHeader(bytes);
        if (start < 0) {
            throw new IOException("Not a MIDI file: no MThd header");
        }
        // The stream starts just after the four id bytes, so the next read is the header length.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes, start + 4, bytes.length - start - 4));

        int headerLength = data.readInt();
        // A length below 6 can't hold format, track count and division; any extra header bytes are
        // skipped below.
        if (headerLength < 6 || headerLength > data.available()) {
            throw new IOException("Bad MIDI header length: " + headerLength);
        }
        data.readUnsignedShort(); // format
        int trackCount = data.readUnsignedShort();
        mResolution = data.readUnsignedShort();
        data.skipBytes(headerLength - 6);

        // chunks other than MTrk are skipped; data after the last announced track is ignored
        while (mTracks.size() < trackCount && data.available() >= 8) {
            int type = data.readInt();
            int length = data.readInt();
            // A length word with its top bit set reads as a negative int and is rejected here.
            if (length < 0 || length > data.available()) {
                throw new IOException("Truncated MIDI chunk");
            }
            byte[] chunk = new byte[length];
            data.readFully(chunk);
            if (type == MTRK) {
                mTracks.add(MidiTrack.read(chunk));
            }
        }
    }

    public int getResolution() {
        return mResolution;
    }

    public List<MidiTrack> getTracks() {
        return Collections.unmodifiableList(mTracks);
    }

    public int getTrackCount() {
        return mTracks.size();
    }

    /**
     * The largest end tick over all tracks, or 0 when there are none.
     */
    public long getLengthInTicks() {
        long length = 0;
        for (MidiTrack track : mTracks) {
            length = Math.max(length, track.getEndTick());
        }
        return length;
    }

    // Format 1 if there is more than one track, else format 0. Replaces any existing file.
    public void writeToFile(File file) throws IOException {
        // The file is built in memory first, so an IOException from a track, such as a delta too
        // large for a var-length value, is thrown before the target file is opened or truncated.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(MTHD);
        out.writeInt(6);
        out.writeShort(mTracks.size() > 1 ? 1 : 0);
        out.writeShort(mTracks.size());
        out.writeShort(mResolution);
        for (MidiTrack track : mTracks) {
            track.write(out);
        }

        try (OutputStream fileOut = new FileOutputStream(file)) {
            bytes.writeTo(fileOut);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Linear scan for the bytes MThd; returns the first match, e.g. 0 for a plain file, or -1.
     */
    private static int indexOfHeader(byte[] bytes) {
        for (int i = 0; i + 4 <= bytes.length; i++) {
            if (bytes[i] == 'M' && bytes[i + 1] == 'T' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
                return i;
            }
        }
        return -1;
    }
}
