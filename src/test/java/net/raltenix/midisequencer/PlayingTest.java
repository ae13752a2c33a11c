/*
 * Robolectric tests of playing and recording. They press the transport buttons, tap pads, choose a
 * program and clear a pattern, then check the selected pattern's events, the synth's state, or a
 * WAV the synth records. Note-ons are read back as tick * 1000 + note so one int carries both, and
 * peak measures loudness from the WAV's 16-bit samples. Each test runs on a fresh activity from
 * AppHost, and the TemporaryFolder rule holds the WAV files.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.LinearLayout;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
    }

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    private Pattern selectedPattern() {
        return activity.mProject.getPattern(activity.mSelectedSequenceIndex, activity.mSelectedTrack);
    }

    private void playAndRecord() {
        // Record is pressed before play. The wait until tick 20 makes sure recording is live
        // before the test goes on.
        activity.findViewById(R.id.recordButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 20);
    }

    /** Note-ons of the pattern, as tick * 1000 + note. */
    private List<Integer> notes(Pattern pattern) {
        List<Integer> notes = new ArrayList<>();
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (MyMidiEventNoteOn noteOn : pattern.getTick(i).getNoteOnEvents()) {
                // For example, note 36 at tick 24 becomes 24036; /1000 gives back the tick and
                // %1000 the note, which holds since MIDI notes stay below 128.
                notes.add(i * 1000 + noteOn.getNoteValue());
            }
        }
        return notes;
    }

    /** The tick of the note's note-off in the pattern, or -1. */
    private int noteOffTick(Pattern pattern, int note) {
        // Scans from tick 0 and returns the first tick that holds a note-off of that note.
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (MyMidiEventNoteOff noteOff : pattern.getTick(i).getNoteOffEvents()) {
                if (noteOff.getNoteValue() == note) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The peak of the WAV's last seconds (0: of the whole file). */
    private static int peak(File wav, double lastSeconds) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // Byte 24 of a PCM WAV header holds the sample rate, and 4 bytes are counted per frame
        // (16-bit stereo). At 44100 Hz, one last second starts 176400 bytes before the end; 0
        // starts right after the 44-byte header. The loop steps one 16-bit sample at a time and
        // stops when fewer than 2 bytes remain.
        for (int i = lastSeconds > 0 ? data.capacity() - 4 * (int) (lastSeconds * data.getInt(24)) : 44; i + 1 < data.capacity(); i += 2) {
            peak = Math.max(peak, Math.abs(data.getShort(i)));
        }
        return peak;
    }

    @Test
    public void drumPadTappedWhileRecordingIsWrittenAtAQuantizedTickAndSounds() throws Exception {
        File wav = tmp.newFile("take.wav");
        playAndRecord();
        // Recording starts only once playback is already running.
        AppHost.synth().startRecording(wav);

        AppHost.tap(AppHost.firstPad(activity, R.id.drumPadsLayout));
        // Gives the tapped drum time to reach the recording before it stops.
        Thread.sleep(300);
        AppHost.synth().stopRecording();

        List<Integer> notes = notes(selectedPattern());
        assertEquals(1, notes.size());
        // Note 36, the bass drum that the first drum pad plays.
        assertEquals(36, notes.get(0) % 1000);
        int step = activity.mProject.getResolution() / activity.mProject.getTrack(0).getQuantize();
        // The tick is a multiple of resolution / quantize: with 96 and 4 the step would be 24, so
        // ticks 0, 24 and 48 pass and 30 fails.
        assertEquals(0, notes.get(0) / 1000 % step);
        // A peak above 100 shows that the tap was heard and not only written.
        assertTrue(peak(wav, 0) > 100);
    }

    @Test
    public void instrumentChosenInTheProgramDialogIsTheOneTheSynthHoldsForTheTrack() {
        // Opens the program dialog for track 1.
        FragmentUtils.showTrackProgramDialogFragment(activity, 1, null);
        AppHost.waitUntil(() -> activity.findViewById(R.id.programsLayout) != null);
        TrackProgramDialogFragment dialog = (TrackProgramDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("track_program_dialog_fragment");
        LinearLayout programs = dialog.getDialog().findViewById(R.id.programsLayout);

        // The 25th row is program 24, as the asserts below check.
        programs.getChildAt(24).performClick();

        Track track = activity.mProject.getTrack(1);
        // The preset the synth holds on the track's channel must match the track's MSB bank and
        // program number.
        Preset held = AppHost.synth().getChannelPreset(track.getChannel());
        assertEquals(24, track.getProgramNumber());
        assertEquals(track.getMsbBankNumber(), held.banknum);
        assertEquals(24, held.num);
    }

    @Test
    public void notePadInChordsModeSoundsTheChordOfTheScaleAndPlaybackReleasesIt() throws Exception {
        ((TrackSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("track_select_fragment")).selectTrack(1);
        AppHost.waitUntil(() -> activity.findViewById(R.id.padsLayout) != null);
        activity.setChordsMode(true);
        File wav = tmp.newFile("chord.wav");
        playAndRecord();
        AppHost.synth().startRecording(wav);

        AppHost.tap(AppHost.firstPad(activity, R.id.padsLayout));

        List<Integer> notes = notes(selectedPattern());
        assertEquals(3, notes.size());
        int root = notes.get(0);
        assertEquals(root + 4, (int) notes.get(1));
        // Same tick with note + 4 and note + 7: a major triad on the root.
        assertEquals(root + 7, (int) notes.get(2));
        // root % 1000 is the root note, and % 12 its pitch class, which must be the scale tonic.
        assertEquals(activity.mProject.getScaleTonic(), root % 1000 % 12);
        int ticks = selectedPattern().getTicksCount();
        for (int note : notes) {
            // The distance from each note-on to its note-off, wrapped around the pattern length,
            // must be positive. For example, on at tick 90, off at tick 10 and 96 ticks give (10 -
            // 90 + 96) % 96 = 16.
            assertTrue((noteOffTick(selectedPattern(), note % 1000) - note / 1000 + ticks) % ticks > 0);
        }
        // the pattern played once more: its chord is released and has died away
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat < 20);
        // Then wait until one pattern length of 96 ticks past the chord's tick, root / 1000.
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > root / 1000 + 96);
        AppHost.synth().stopRecording();
        assertTrue(peak(wav, 0) > 100);
        // The chord was heard overall, but the last second is near silent.
        assertTrue(peak(wav, 1) < 50);
    }

    @Test
    public void arpeggiatorStepsTheHeldNotesOnTheQuantizeTicks() {
        ((TrackSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("track_select_fragment")).selectTrack(1);
        AppHost.waitUntil(() -> activity.findViewById(R.id.padsLayout) != null);
        activity.setArpeggiatorMode(true);
        LinearLayout firstRow = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.padsLayout)).getChildAt(0);
        // Only ACTION_DOWN is sent, never ACTION_UP, so both pads stay held while the arpeggiator
        // runs.
        firstRow.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        firstRow.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        playAndRecord();
        // Waiting past tick 40 lets the arpeggiator write more than one step.
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 40);

        List<Integer> notes = notes(selectedPattern());
        int step = activity.mProject.getResolution() / activity.mProject.getTrack(1).getQuantize();
        assertTrue(notes.size() >= 2);
        for (int i = 0; i < notes.size(); i++) {
            assertEquals(0, notes.get(i) / 1000 % step);
            if (i > 0) {
                // Each step switches between the two held pads, whose notes lie 2 semitones apart.
                assertEquals(2, Math.abs(notes.get(i) % 1000 - notes.get(i - 1) % 1000));
            }
        }
    }

    @Test
    public void clearPatternEmptiesNotesAndControllerEvents() {
        Pattern pattern = selectedPattern();
        pattern.getTick(0).addNoteOnEvent(new MyMidiEventNoteOn(36, 100));
        pattern.getTick(12).addControllerEvent(new MyMidiEventController(7, 90));

        // A long click clears the pattern; the test does not use a plain click.
        activity.findViewById(R.id.clearPatternImageButton).performLongClick();

        assertTrue(notes(pattern).isEmpty());
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            assertTrue(pattern.getTick(i).getControllerEvents().isEmpty());
        }
    }

    @Test
    public void stopResetsTheTransport() {
        activity.findViewById(R.id.playButton).performClick();
        // Song mode is on while playing, so the stop must also bring mCurrentSequenceIndex back to
        // 0.
        activity.mPlayer.setSongMode(true);
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 20);
        assertTrue(activity.findViewById(R.id.playButton).isSelected());

        activity.findViewById(R.id.playButton).performClick();
        // Waits for the main thread to clear the play button's selection before checking the
        // player.
        AppHost.waitUntil(() -> !activity.findViewById(R.id.playButton).isSelected());

        assertFalse(activity.mPlayer.isPlaying());
        assertEquals(0, activity.mPlayer.mCurrentSequenceIndex);
        assertFalse(activity.findViewById(R.id.playButton).isSelected());
    }
}
