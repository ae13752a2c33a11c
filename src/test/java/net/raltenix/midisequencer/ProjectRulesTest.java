/*
 * Unit tests of the project model, each run against a fresh project built by project(bpm) with no
 * activity. They cover bpm clamping, how an added track takes its pattern length and channel, that
 * a duplicated sequence gets independent patterns, that deleting a note also removes its note-off,
 * diminished chord recognition, cloning of patterns, ticks and events, and importing a MIDI fill
 * longer than the pattern. The only state shared across a test is the temporary folder that holds
 * the written MIDI file.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midisequencer.enums.EnumScale;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Project;
import net.raltenix.midisequencer.project.Tick;
import net.raltenix.midisequencer.project.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Rules of the project model that the pads, sequences, pattern view and import rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {

    /**
     * Gives each test its own empty directory, removed afterwards, so the MIDI file written in the
     * import test never collides with another run.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test starts from this same layout: two tracks, so a track added later takes index 2,
     * and an empty title. Only the bpm passed in changes.
     */
    private static Project project(int bpm) {
        return new Project(96, bpm, 2, null, 0, new int[]{0, 2, 4, 5, 7, 9, 11}, 1, "", "");
    }

    @Test
    public void bpmStaysBetween10And500() {
        // The constructor clamps too, not only the setter. 0 is raised to the lower bound of 10,
        // and 900 given to setBpm is cut to 500.
        assertEquals(10, project(0).getBpm());
        Project project = project(120);
        project.setBpm(900);
        assertEquals(500, project.getBpm());
    }

    @Test
    public void addedTrackFollowsTheSequenceTimeSignature() {
        Project project = project(120);
        // The numerator changes before the track is added, so the new track's pattern length has
        // to be read from the sequence as it is now, not from a default.
        project.setSequenceTimeSignatureNumerator(0, 3);

        project.addTrack("", project.getNextAvailableChannel(), 0, 0, 0, "#00ff00", 16, Track.PADS_MODE_NOTES);

        // The new pattern's tick count must equal the 3-beat sequence duration.
        assertEquals(project.getSequence(0).getTicksDuration(), project.getPattern(0, 2).getTicksCount());
        // The next free channel for this two-track project is expected to be 1.
        assertEquals(1, project.getTrack(2).getChannel());
    }

    @Test
    public void duplicatedSequenceHasItsOwnPatterns() {
        Project project = project(120);
        // The note sits in sequence 0, track 1, tick 0, the same spot the copy's note is cleared
        // from below.
        project.getPattern(0, 1).getTick(0).addNoteOnEvent(new MyMidiEventNoteOn(60, 100));

        assertTrue(project.duplicateSequence(0, "#64b5f6", "copy"));
        // This clears the copy only. If the duplicate shared pattern or tick objects with the
        // original, the original's note would vanish too and the size check below would read 0.
        project.getPattern(1, 1).getTick(0).getNoteOnEvents().clear();

        assertEquals(2, project.getSequencesCount());
        assertEquals(1, project.getPattern(0, 1).getTick(0).getNoteOnEvents().size());
    }

    @Test
    public void deletingANoteRemovesItsNoteOffToo() {
        Pattern pattern = project(120).getPattern(0, 1);
        pattern.getTick(4).addNoteOnEvent(new MyMidiEventNoteOn(60, 100));
        pattern.getTick(4).addNoteOnEvent(new MyMidiEventNoteOn(64, 100));
        pattern.getTick(10).addNoteOffEvent(new MyMidiEventNoteOff(60, 0));
        pattern.getTick(10).addNoteOffEvent(new MyMidiEventNoteOff(64, 0));

        // The note-on for 60 at tick 4 is removed along with its note-off at tick 10. The 64 pair
        // at the same ticks is left alone, and it moves to index 0 of each list.
        pattern.deleteNote(4, 60);

        assertEquals(64, pattern.getTick(4).getNoteOnEvents().get(0).getNoteValue());
        assertEquals(1, pattern.getTick(10).getNoteOffEvents().size());
        assertEquals(64, pattern.getTick(10).getNoteOffEvents().get(0).getNoteValue());
    }

    @Test
    public void diminishedTriadIsTheRootMinorThirdAndFlatFifth() {
        // The chord sets are semitones above the root. {0, 3, 6} is a minor third and a flat
        // fifth, while {0, 4, 6} has a major third, so it is not diminished.
        assertTrue(EnumScale.getChordsIn(new int[]{0, 3, 6}).contains(EnumScale.ChordDim));
        assertFalse(EnumScale.getChordsIn(new int[]{0, 4, 6}).contains(EnumScale.ChordDim));
    }

    @Test
    public void patternTickAndEventsClone() {
        Pattern pattern = project(120).getPattern(0, 0);
        Tick tick = pattern.getTick(0);
        assertNotNull(pattern.clone());
        assertNotNull(tick.clone());
        // Each event clone keeps its values. For the pitch bend, the third constructor argument is
        // what getMsb returns.
        assertEquals(60, new MyMidiEventNoteOn(60, 100).clone().getNoteValue());
        assertEquals(60, new MyMidiEventNoteOff(60, 0).clone().getNoteValue());
        assertEquals(70, new MyMidiEventPitchBend(9000, 0, 70).clone().getMsb());
    }

    @Test
    public void fillLongerThanThePatternIsImportedFromItsStart() throws Exception {
        MidiTrack notes = new MidiTrack();
        // Sixteen hits of note 38 on channel 9, one every 24 file ticks and each 12 ticks long,
        // span 384 ticks at the file's 24-per-quarter resolution.
        for (int beat = 0; beat < 16; beat++) {
            notes.insertEvent(new NoteOn(beat * 24, 9, 38, 100));
            notes.insertEvent(new NoteOff(beat * 24 + 12, 9, 38, 0));
        }
        File fill = tmp.newFile("long fill.mid");
        // The notes go in the file's second track, index 1, behind an empty first track. That
        // index is the one passed to importFromMidiFile below.
        new MidiFile(24, new ArrayList<>(Arrays.asList(new MidiTrack(), notes))).writeToFile(fill);
        Pattern pattern = project(120).getPattern(0, 0);

        pattern.importFromMidiFile(fill.getPath(), Collections.singletonList(1), 0, 96, 1f, 0, true, true);

        // The import starts reading at the file's beginning, so the first hit lands on pattern
        // tick 0 even though the fill runs past the pattern's end.
        assertFalse(pattern.getTick(0).getNoteOnEvents().isEmpty());
    }
}
