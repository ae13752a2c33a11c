// Stand-in for the SF2 reader of com.levien.synthesizer.core.soundfont: reads preset/instrument/sample metadata only.
package com.levien.synthesizer.core.soundfont;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an SF2 file in one pass: RIFF 'sfbk', then its LIST chunks. 'INFO' and 'sdta' (sample data) are skipped;
 * the 'pdta' records phdr, pbag, pgen, inst, ibag, igen and shdr are turned into presets, zones, instruments and
 * samples. Modulators are ignored. Reading stops after 'pdta'; the stream is not closed.
 * Any input that is not a well-formed SF2 gives an IOException.
 */
public class SoundFontReader {
    private static final int MAX_PDTA_CHUNK = 1 << 26;
    private static final int GEN_INSTRUMENT = 41, GEN_KEY_RANGE = 43, GEN_SAMPLE_ID = 53;

    private final DataInputStream in;
    private final List<Preset> presets = new ArrayList<>();

    public SoundFontReader(InputStream input) throws IOException {
        in = new DataInputStream(input);
        Map<String, ByteBuffer> pdta = null;
        try {
            if (!"RIFF".equals(fourCC())) throw new IOException("not a RIFF file");
            u32();
            if (!"sfbk".equals(fourCC())) throw new IOException("not a SoundFont 2 file (RIFF form is not 'sfbk')");
            while (pdta == null) {
                String id = fourCC();
                long size = u32();
                if ("LIST".equals(id) && size >= 4) {
                    if ("pdta".equals(fourCC())) pdta = readPdta(size - 4);
                    else skip(size - 4 + (size & 1));
                } else {
                    skip(size + (size & 1));
                }
            }
        } catch (EOFException e) {
            throw new EOFException("not a complete SF2: input ends before its 'pdta' list");
        }
        try {
            build(pdta);
        } catch (RuntimeException e) {
            throw new IOException("malformed SF2 'pdta' list: " + e, e);
        }
    }

    /** Every preset of the file except the terminal EOP record, in file order. */
    public List<Preset> getPresets() { return presets; }

    private Map<String, ByteBuffer> readPdta(long left) throws IOException {
        Map<String, ByteBuffer> chunks = new HashMap<>();
        while (left >= 8) {
            String id = fourCC();
            long size = u32();
            if (size > MAX_PDTA_CHUNK) throw new IOException("SF2 '" + id + "' chunk too large: " + size);
            byte[] data = new byte[(int) size];
            in.readFully(data);
            if ((size & 1) != 0) skip(1);
            left -= 8 + size + (size & 1);
            chunks.put(id, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        }
        return chunks;
    }

    private void build(Map<String, ByteBuffer> p) throws IOException {
        ByteBuffer phdr = chunk(p, "phdr", 38), pbag = chunk(p, "pbag", 4), pgen = chunk(p, "pgen", 4);
        ByteBuffer inst = chunk(p, "inst", 22), ibag = chunk(p, "ibag", 4), igen = chunk(p, "igen", 4);
        ByteBuffer shdr = chunk(p, "shdr", 46);
        List<Sample> samples = new ArrayList<>();
        for (int o = 0; o + 46 < shdr.limit(); o += 46) samples.add(new Sample(name(shdr, o)));
        List<Instrument> instruments = new ArrayList<>();
        for (int o = 0; o + 22 < inst.limit(); o += 22) {
            Instrument instrument = new Instrument();
            readZones(instrument.zones, ibag, igen, u16(inst, o + 20), u16(inst, o + 22 + 20), null, samples);
            instruments.add(instrument);
        }
        for (int o = 0; o + 38 < phdr.limit(); o += 38) {
            Preset preset = new Preset(u16(phdr, o + 22), u16(phdr, o + 20));
            readZones(preset.zones, pbag, pgen, u16(phdr, o + 24), u16(phdr, o + 38 + 24), instruments, null);
            presets.add(preset);
        }
    }

    /** One zone per bag in [from, to); its generators run from this bag's index to the next bag's. */
    private static void readZones(List<Zone> out, ByteBuffer bags, ByteBuffer gens, int from, int to,
                                  List<Instrument> instruments, List<Sample> samples) {
        for (int b = from; b < to; b++) {
            Zone zone = new Zone();
            for (int g = u16(bags, b * 4), end = u16(bags, b * 4 + 4); g < end; g++) {
                int op = u16(gens, g * 4), amount = u16(gens, g * 4 + 2);
                if (op == GEN_KEY_RANGE) {
                    zone.minKey_ = amount & 0xFF;
                    zone.maxKey_ = amount >> 8;
                } else if (op == GEN_INSTRUMENT && instruments != null) {
                    zone.instrument = instruments.get(amount);
                } else if (op == GEN_SAMPLE_ID && samples != null) {
                    zone.sample = samples.get(amount);
                }
            }
            out.add(zone);
        }
    }

    /** A pdta sub-chunk of whole records, holding at least the terminal record. */
    private static ByteBuffer chunk(Map<String, ByteBuffer> p, String id, int recordSize) throws IOException {
        ByteBuffer b = p.get(id);
        if (b == null || b.limit() == 0 || b.limit() % recordSize != 0) {
            throw new IOException("SF2 'pdta' has a missing or malformed '" + id + "' chunk");
        }
        return b;
    }

    /** A 20-byte SF2 name, cut at its first NUL. */
    private static String name(ByteBuffer b, int offset) {
        int len = 0;
        while (len < 20 && b.get(offset + len) != 0) len++;
        return new String(b.array(), offset, len, StandardCharsets.ISO_8859_1);
    }

    private static int u16(ByteBuffer b, int offset) { return b.getShort(offset) & 0xFFFF; }

    private String fourCC() throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.ISO_8859_1);
    }

    private long u32() throws IOException { return Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL; }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
