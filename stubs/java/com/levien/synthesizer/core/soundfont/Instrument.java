// Stand-in for com.levien.synthesizer.core.soundfont.Instrument: one SF2 instrument (inst record) and its zones.
package com.levien.synthesizer.core.soundfont;

import java.util.ArrayList;

public class Instrument {
    final ArrayList<Zone> zones = new ArrayList<>();

    Instrument() {}

    public ArrayList<Zone> getZoneList() { return zones; }
}
