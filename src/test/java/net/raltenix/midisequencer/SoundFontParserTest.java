/*
 * Loads the app's raw SoundFont resource into a SoundFontReader, asks MySoundFontParser for the
 * drum kit preset (bank 128, the SF2 percussion bank, preset 0) and checks that keys 36 and 38
 * have sample names while key 0 has none.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.levien.synthesizer.core.soundfont.SoundFontReader;

import net.raltenix.midisequencer.utils.MySoundFontParser;
import net.raltenix.midisequencer.utils.MySoundFontParserPreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundFontParserTest {

    @Test
    public void drumKitSamplesAreNamedByKey() throws IOException {
        SoundFontReader reader = new SoundFontReader(new BufferedInputStream(
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.midi_sequencer)));

        MySoundFontParserPreset kit = MySoundFontParser.getPreset(reader, 128, 0);

        assertNotNull(kit.getNoteName(36));
        assertNotNull(kit.getNoteName(38));
        assertNull(kit.getNoteName(0));
        // Start and end are both inclusive, so a start of 10 and an end of 14 must report 5
        // samples.
        assertEquals(kit.getPresetSamplesEnd() - kit.getPresetSamplesStart() + 1, kit.getSamplesCount());
    }
}
