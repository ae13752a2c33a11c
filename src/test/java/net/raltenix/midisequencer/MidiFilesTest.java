/*
 * Tests of MIDI file reading. writeSong writes a two-track file with the MidiFile writer into a
 * temporary folder; the tests read it back with MyMidiParser and import it into a Pattern with
 * importFromMidiFile. A third test gives both readers a text file named .mid: the parser finds
 * nothing, and the import leaves the pattern's existing note in place. The TemporaryFolder rule
 * gives each test its own folder.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.ProgramChange;
import net.raltenix.midi.event.meta.Tempo;
import net.raltenix.midi.event.meta.TimeSignature;
import net.raltenix.midi.event.meta.TrackName;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Project;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.utils.MyMidiParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MidiFilesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 3/4 conductor track and a bass track: notes 40 (ticks 0-12) and 43 (24-36, closed by a velocity-0 NoteOn). */
    private String writeSong() throws IOException {
        MidiTrack conductor = new MidiTrack();
        Tempo tempo = new Tempo();
        tempo.setBpm(100);
        conductor.insertEvent(tempo);
        // Time signature 3/4 at tick 0. The 24 and 8 are the standard MIDI clocks per metronome
        // click and 32nd notes per quarter.
        conductor.insertEvent(new TimeSignature(0, 0, 3, 4, 24, 8));
        MidiTrack bass = new MidiTrack();
        bass.insertEvent(new TrackName(0, 0, "Bass"));
        // Program 33 on channel 1; the parser reports it as the track's ProgramNumber.
        bass.insertEvent(new ProgramChange(0, 0, 1, 33));
        bass.insertEvent(new NoteOn(0, 1, 40, 100));
        bass.insertEvent(new NoteOff(12, 1, 40, 0));
        bass.insertEvent(new NoteOn(24, 1, 43, 90));
        // A NoteOn with velocity 0 is the MIDI way to end a note, here note 43 at tick 36.
        bass.insertEvent(new NoteOn(36, 1, 43, 0));
        File file = tmp.newFile("song.mid");
        // Resolution of 24 ticks per quarter note, which the parser reads back as mResolution.
        new MidiFile(24, new ArrayList<>(Arrays.asList(conductor, bass))).writeToFile(file);
        return file.getPath();
    }

    @Test
    public void writtenFileIsReadBackByTheImportParser() throws IOException {
        // The parser reads the whole file in its constructor; the tests only read its fields.
        MyMidiParser parser = new MyMidiParser(writeSong());

        assertEquals(24, parser.mResolution);
        assertEquals(2, parser.mTracks.size());
        assertEquals("Bass", parser.mTracks.get(1).Title);
        assertEquals(33, parser.mTracks.get(1).ProgramNumber);
        // The count is 3 because the velocity-0 NoteOn that closes note 43 is counted along with
        // the two real ones.
        assertEquals(3, parser.mTracks.get(1).NotesOnCount);
        assertEquals(1, parser.mTimeSignatures.size());
        assertEquals(3, parser.mTimeSignatures.get(0).Numerator);
        // The file stores the denominator 4; RealDenominator gives 4 back.
        assertEquals(4, parser.mTimeSignatures.get(0).RealDenominator);
    }

    @Test
    public void importedNotesLandOnThePatternTicks() throws IOException {
        Project project = new Project(96, 120, 2, null, 0, new int[]{0, 2, 4, 5, 7, 9, 11}, 1, "", "");
        Pattern pattern = project.getPattern(0, 1);

        // Only file track 1, the bass, is imported; its notes land on the same tick numbers they
        // have in the file.
        pattern.importFromMidiFile(writeSong(), Collections.singletonList(1), 0, 96, 1f, 0, true, false);

        assertEquals(40, pattern.getTick(0).getNoteOnEvents().get(0).getNoteValue());
        assertEquals(40, pattern.getTick(12).getNoteOffEvents().get(0).getNoteValue());
        assertEquals(90, pattern.getTick(24).getNoteOnEvents().get(0).getVelocity());
        // The velocity-0 NoteOn at tick 36 became a note-off of 43 in the pattern.
        assertEquals(43, pattern.getTick(36).getNoteOffEvents().get(0).getNoteValue());
        int notes = 0;
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            notes += pattern.getTick(i).getNoteOnEvents().size();
        }
        // Two note-ons, so the closing velocity-0 NoteOn was not also imported as a note.
        assertEquals(2, notes);
    }

    @Test
    public void fileThatIsNotMidiGivesNoTracksAndKeepsThePattern() throws IOException {
        File text = tmp.newFile("notes.mid");
        // Plain text with a .mid name, so only the content can show that it is not MIDI.
        Files.write(text.toPath(), "not a midi file".getBytes());
        Project project = new Project(96, 120, 1, null, 0, new int[]{0}, 1, "", "");
        Pattern pattern = project.getPattern(0, 0);
        // A note put there beforehand, to show that a failed import does not clear the pattern.
        pattern.getTick(4).addNoteOnEvent(new MyMidiEventNoteOn(36, 100));

        MyMidiParser parser = new MyMidiParser(text.getPath());
        pattern.importFromMidiFile(text.getPath(), Collections.singletonList(0), 0, 96, 1f, 0, true, false);

        assertTrue(parser.mTracks.isEmpty() && parser.mLyricsSentences.isEmpty());
        assertEquals(36, pattern.getTick(4).getNoteOnEvents().get(0).getNoteValue());
    }
}
