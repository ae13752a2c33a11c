// Stand-in for com.levien.synthesizer.core.soundfont.Preset: one SF2 preset (phdr record) and its zones.
package com.levien.synthesizer.core.soundfont;

import java.util.ArrayList;

public class Preset {
    /** SF2 wBank (128 is the percussion bank) and wPreset (MIDI program). */
    public int bank_, preset_;
    final ArrayList<Zone> zones = new ArrayList<>();

    Preset(int bank, int preset) {
        bank_ = bank;
        preset_ = preset;
    }

    public ArrayList<Zone> getZoneList() { return zones; }
}
