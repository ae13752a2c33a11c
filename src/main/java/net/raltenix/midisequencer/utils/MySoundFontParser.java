/*
 * Builds a per-key map of sample names for one bank and program of a loaded SoundFont. It walks
 * the presets, then each preset zone's instrument, then that instrument's zones and their samples,
 * and writes the result through the package-private setters of MySoundFontParserPreset.
 */
package net.raltenix.midisequencer.utils;

import com.levien.synthesizer.core.soundfont.Instrument;
import com.levien.synthesizer.core.soundfont.Preset;
import com.levien.synthesizer.core.soundfont.Sample;
import com.levien.synthesizer.core.soundfont.SoundFontReader;
import com.levien.synthesizer.core.soundfont.Zone;

import java.util.ArrayList;
import java.util.List;

public class MySoundFontParser {


  // on input: SF soundFont, int bank (midi bank), int  preset (midi preset program)
  // result: MySoundFontParserPreset object with detailed information about requested preset
  public static MySoundFontParserPreset getPreset(SoundFontReader soundFont, int bank, int preset) {
    MySoundFontParserPreset result = new MySoundFontParserPreset();

    List<Preset> presets = soundFont.getPresets();
    // Every preset is scanned with no early exit, so when several share the bank and program their
    // keys merge, and the one listed first wins each key.
    for(int i=0; i<presets.size(); i++) {
      Preset tempPreset = presets.get(i);

      // do we have requested preset?
      if (tempPreset.bank_ == bank  && tempPreset.preset_ == preset) {

        // preset zones
        ArrayList<Zone> zones = tempPreset.getZoneList();
        for (int z = 0; z < zones.size(); z++) {
          Zone tempZone = zones.get(z);
          if (tempZone != null) {
            Instrument tempInstrument = tempZone.getInstrument();
            if (tempInstrument != null) {
              // instrument zones
              ArrayList<Zone> instrumentZones = tempInstrument.getZoneList();
              for (int iz = 0; iz < instrumentZones.size(); iz++) {
                Zone izone = instrumentZones.get(iz);
                if (izone != null) {
                  Sample sample = izone.getSample();
                  if (sample != null) {
                    if (izone.minKey_ >= 0) {
                      // Key ranges are clipped to the 128-slot array, a range whose maxKey is
                      // below minKey runs zero times, and zones with a negative minKey are
                      // skipped.
                      int maxKey = Math.min(izone.maxKey_, result.getNotesNames().length - 1);
                      for (int k = izone.minKey_; k <= maxKey; k++) {
                        String prev = result.getNoteName(k);
                        // The first sample to claim a key keeps it, and later overlapping zones
                        // are neither written nor counted; for example, zone A on keys 36–40 then
                        // B on 38–45 gives A for 36–40, B for 41–45, count 10, start 36 and end
                        // 45.
                        if (prev == null) {
                          result.setNoteName(k, sample.name_);

                          // fill starts and ends
                          if (result.getSamplesCount() == 0 || k < result.getPresetSamplesStart()) result.setPresetSamplesStart(k);
                          if (k > result.getPresetSamplesEnd()) result.setPresetSamplesEnd(k);
                          result.setSamplesCount(result.getSamplesCount()+1);

                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

      }
    }

    return result;
  }


}
