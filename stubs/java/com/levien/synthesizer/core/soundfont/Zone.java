// Stand-in for com.levien.synthesizer.core.soundfont.Zone: one SF2 preset or instrument zone (bag + generators).
package com.levien.synthesizer.core.soundfont;

public class Zone {
    /** Generator 43 keyRange (lo, hi); -1 when the zone does not set it. */
    public int minKey_ = -1, maxKey_ = -1;
    Instrument instrument;
    Sample sample;

    Zone() {}

    /** Generator 41 of a preset zone; null for a global zone or an instrument zone. */
    public Instrument getInstrument() { return instrument; }

    /** Generator 53 of an instrument zone; null for a global zone or a preset zone. */
    public Sample getSample() { return sample; }
}
