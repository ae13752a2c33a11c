/*
 * Plays a project's sequences as MIDI and sends each outgoing message to the FluidSynth service
 * (when bound) and to the activity's MIDI outputs. startPlaying builds a runnable that a
 * single-thread scheduler runs every 5 ms. After an optional count-in, each run advances a
 * fractional tick position, either from the tempo or from counted external clock pulses, and emits
 * every crossed pattern tick's controller, note-off, note-on and pitch-bend events, plus MIDI
 * clock and beat and quantize callbacks. When the position reaches the sequence length it wraps to
 * zero and picks the next sequence by song, live, mixer or plain mode, and the setters keep these
 * modes mutually exclusive. Binding the service copies the bundled soundfont on first use and
 * loads it; the load callback then refreshes presets, drum pads and track settings.
 */
package net.raltenix.midisequencer.player;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.levien.synthesizer.core.soundfont.SoundFontReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.fluidsynth.Preset;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.ExpandedEvent;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.PitchBend;
import net.raltenix.midisequencer.DrumPadsFragment;
import net.raltenix.midisequencer.MainActivity;
import net.raltenix.midisequencer.MidiTools;
import net.raltenix.midisequencer.ProjectDialogFragment;
import net.raltenix.midisequencer.R;
import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Sequence;
import net.raltenix.midisequencer.project.Tick;
import net.raltenix.midisequencer.project.Track;

public class MyPlayer {

    /**
     * Period of the scheduler in ms; both the tick step and the count-in timing are computed per
     * run of this length.
     */
    private static final int DEFAULT_SLEEP_TIME_MILLI = 5;
    private final Context mContext;
    private final MainActivity mActivity;
    /**
     * Playback position in ticks within the current sequence, with a fractional part; the player
     * thread advances it and resets it to 0 at each wrap.
     */
    public float mCurrentSequenceTickFloat;
    private int mBpm;
    /**
     * Count-in beat length in ms, derived from mBpm (120 bpm gives 500).
     */
    private int mStartTempoBeatDurationMilli;
    private boolean mLoopEnd;
    private boolean mMetronomeEnable;

    private boolean mSongMode;
    /**
     * Position in the song sequencer's list, not a project sequence index; the sequence actually
     * played is looked up from it.
     */
    public int mSongModeCurrentSequencerSequenceIndex;

    private boolean mLiveMode;
    /**
     * A live-mode sequence queued by the UI; -1 means none queued, and it is applied only when the
     * current sequence wraps.
     */
    public int mLiveModeNextSequencerSequenceIndex;
    private int mLiveModeCurrentSequencerSequenceIndex;

    private boolean mMixerMode;
    /**
     * Mixer-mode counterpart of the queued index above: -1 means none, and it takes effect at the
     * next wrap.
     */
    public int mMixerModeNextSequenceIndex;
    private int mMixerModeCurrentSequenceIndex;

    /**
     * Project index of the sequence the runnable plays; it is re-read at the start of every run,
     * so a change applies at the next 5 ms step.
     */
    public int mCurrentSequenceIndex;

    private EndOfSongListener mEndOfSongListener;
    private LoopListener mLoopListener;
    private QuantizeLoopListener mQuantizeLoopListener;
    private SequenceLoopListener mSequenceLoopListener;
    private SelectedTrackNoteListener mSelectedTrackNoteListener;
    private PresetsChangeListener mPresetsChangeListener;

    /**
     * Per-track enable flags indexed by track index; the list grows on demand, filling new slots
     * with true.
     */
    private final List<Boolean> mTracksEnable;
    /**
     * Gates note-ons only; note-offs, controllers and pitch bends are still sent when it is false.
     */
    public  boolean mPlayNotesOn;
    private boolean mSendMidiClock;

    private boolean mClockSlave;
    private final AtomicInteger mClockSlaveCpt = new AtomicInteger(); // added to by the MIDI input, read by the player thread

    public List<SoundFontReader> mSoundFontsReaders;

    /**
     * The context is cast to MainActivity, so passing any other Context throws ClassCastException
     * at construction.
     */
    public MyPlayer(Context context, int bpm){

        mContext = context;
        mActivity = (MainActivity) context;
        mBpm = bpm;
        mMetronomeEnable = false;
        mSongMode = false;
        mLiveMode = false;
        mMixerMode = false;
        mPlayNotesOn = true;
        mLiveModeNextSequencerSequenceIndex = -1;
        mSongModeCurrentSequencerSequenceIndex = 0;
        mMixerModeCurrentSequenceIndex = 0;
        mMixerModeNextSequenceIndex = -1;
        mSendMidiClock = true;
        mClockSlave = false;
        mTracksEnable = new ArrayList<>();
        mSoundFontsReaders = new ArrayList<>();
    }

    // =========================================
    // ==  =======   PLAY   ====================
    // =========================================

    private class MyPlayerRunnable implements Runnable {

        /**
         * Milliseconds elapsed in the count-in, advanced by 5 on every run while mStartTempo is
         * set.
         */
        int mStartTempoTimeMilli;
        boolean mStartTempo;
        int mStartTempoBeatCpt;
        int mStartTempoNbBeats;
        long mLastSequenceTick;
        /**
         * Ticks added per 5 ms run in free-running mode; recomputed on every run from the
         * project's tempo and resolution.
         */
        float mTickStepTheoretical;
        final float mSpeed = 1;
        /**
         * Number of MIDI clock pulses sent in the current pass of the sequence; reset to 0 at each
         * wrap.
         */
        int mSequenceClockCpt;
        int mSequenceClockNumber;
        int mSequenceNumberOfClockEvents;
        int currentBarIndex;
        int currentBarBeatIndex;

        MyPlayerRunnable(boolean startTempo){
            mStartTempo = startTempo;
        }

        /**
         * Resets position, indices and counters, sends track settings, picks the starting sequence
         * for the active mode, sends MIDI START, and only then schedules the runnable.
         */
        void start() {

            Log.d("LYDE", "LYDE MyPlayer::MyPlayerRunnable::start" );

            // Starts at -1 so that the first beat's increment reports beat 0.
            currentBarBeatIndex = -1;
            mStartTempoNbBeats = 4;

            // Uses the player's own mBpm, while the tick step in run uses the project's BPM; e.g.
            // 120 gives 500 ms per count-in click.
            mStartTempoBeatDurationMilli = (int) (60f / mBpm * 1000);

            mStartTempoBeatCpt = 0;
            mStartTempoTimeMilli = 0;

            mCurrentSequenceTickFloat = 0;
            mLastSequenceTick = 0;
            mCurrentSequenceIndex = 0;
            // Discards clock pulses that arrived before playback started, so slave mode begins at
            // tick 0.
            mClockSlaveCpt.set(0);

            mPlayNotesOn = true;
            // Volume is always sent. Expression is sent from the track only in mixer mode;
            // otherwise it is forced to 127.
            sendTracksSettings(true, mMixerMode);

            if(mSongMode){
                // Song mode always restarts from the first entry of the song sequencer and applies
                // that entry's track enables.
                setSongModeCurrentSequencerSequenceIndex(0);
            }else if(mLiveMode) {
                if (mActivity.mProject.mLiveSequencer != null){
                    // Resumes the live entry chosen before the stop; a negative index falls back
                    // to entry 0.
                    if(mLiveModeCurrentSequencerSequenceIndex >= 0)
                        mCurrentSequenceIndex = mActivity.mProject.mLiveSequencer.mSequences.get(mLiveModeCurrentSequencerSequenceIndex).mSequenceIndex;
                    else
                        mCurrentSequenceIndex = mActivity.mProject.mLiveSequencer.mSequences.get(0).mSequenceIndex;
                }else{
                    // Without a live sequencer there is no sequence to play, so -1 is stored.
                    mCurrentSequenceIndex = -1;
                }
                // Clamps a negative live index to 0 before applying that entry's track enables.
                setLiveModeCurrentSequencerSequenceIndex(Math.max(mLiveModeCurrentSequencerSequenceIndex, 0), mCurrentSequenceIndex);
            }else if(mMixerMode) {
                mCurrentSequenceIndex = mMixerModeCurrentSequenceIndex;
            }else {
                mCurrentSequenceIndex = mActivity.mSelectedSequenceIndex;
            }

            if(mSendMidiClock){
                ExpandedEvent event = new ExpandedEvent(0, 0xFA, 0x0F, 0x0F, 0x00, 0x00);//MIDI START
                sendMidiMessage(event);
            }

            // scheduled once every field above is set: the first run reads them
            if(mScheduler == null)
                mScheduler = Executors.newSingleThreadScheduledExecutor();
            // Zero initial delay and a 5 ms fixed rate. The tick step is added per run rather than
            // per measured time, so tempo accuracy depends on the fixed-rate schedule keeping
            // roughly one run per 5 ms.
            mScheduler.scheduleAtFixedRate(this,0, DEFAULT_SLEEP_TIME_MILLI, TimeUnit.MILLISECONDS );
        }

        public void run() {

            if(mStartTempo) {

                // Detects the first run on or past each beat boundary. At 90 bpm (666 ms beats)
                // the run at 670 ms fires, because 670 % 666 = 4 < 5.
                if(mStartTempoTimeMilli % mStartTempoBeatDurationMilli < DEFAULT_SLEEP_TIME_MILLI) {

                    // After four clicks the fifth boundary ends the count-in; it sends nothing,
                    // and the next run starts the sequence.
                    if (mStartTempoBeatCpt >= mStartTempoNbBeats)
                        mStartTempo = false;

                    if(mStartTempo){
                        // Centres pitch bend on channel 9 (LSB 0, MSB 0x40 = 8192) before each
                        // click, so a previous bend cannot detune it.
                        PitchBend pitchBend = new PitchBend(0, 0, 9, 0, 0x40);
                        sendMidiMessage(pitchBend);
                        NoteOn event = new NoteOn(0,0,9, 37,127); // a metronome
                        sendMidiMessage(event);
                        if(mLoopListener != null) {
                            // Count-in beats report tick -1 with isStartTempo true, and use the
                            // count-in counter as the beat index.
                            mLoopListener.OnLoop(MyPlayer.this, -1, currentBarIndex, mStartTempoBeatCpt, true);
                        }
                    }
                    mStartTempoBeatCpt++;
                }
                mStartTempoTimeMilli += DEFAULT_SLEEP_TIME_MILLI;

            }else {
                // Ticks per 5 ms run, where resolution ticks span four beats. At 120 bpm and
                // resolution 96: 60000000/120/1000 = 500 ms per beat, ×4/96 ≈ 20.83 ms per tick,
                // so 5/20.83 ≈ 0.24 ticks per run.
                mTickStepTheoretical = DEFAULT_SLEEP_TIME_MILLI / (60000000 / mActivity.mProject.getBpm()  / 1000.0f  / mActivity.mProject.getResolution() * 4 / 1);

                if(!mClockSlave)
                    mCurrentSequenceTickFloat += mTickStepTheoretical;
                else {
                    // Each external pulse adds resolution/4/24 ticks, 24 pulses per beat; at
                    // resolution 96 that is 1 tick per pulse. getAndSet(0) consumes all pulses
                    // counted since the last run exactly once.
                    mCurrentSequenceTickFloat += (mActivity.mProject.getResolution() / 4.0f * mClockSlaveCpt.getAndSet(0)) / 24.0f;
                }

                Sequence currentSequence = mActivity.mProject.getSequence(mCurrentSequenceIndex);
                // Processes every whole tick crossed since the last run. Tick n is handled once
                // the position reaches n+1; e.g. a move from 0.96 to 1.20 emits tick 0.
                for (; mLastSequenceTick < (int) mCurrentSequenceTickFloat; mLastSequenceTick++){

                    // The float position can run past the sequence end; ticks beyond it are not
                    // played, and the wrap below handles the overflow.
                    if(mLastSequenceTick >= currentSequence.getTicksDuration()) {
                        break;
                    }

                    List<Integer> patternsIndex = currentSequence.getPatternIndexes();

                    // Position i in the sequence's pattern list is also the track index, so
                    // pattern i plays on track i's channel.
                    for (int i =0; i< patternsIndex.size(); i++) {//each track

                        int patternIndex = patternsIndex.get(i);
                        Pattern pattern = mActivity.mProject.getPattern(patternIndex);
                        Track track = mActivity.mProject.getTrack(i);
                        // A pattern with a reference index plays the referenced pattern's ticks
                        // instead; only one level is followed.
                        if(pattern != null && pattern.getReferencePatternIndex() >= 0) {
                            patternIndex = pattern.getReferencePatternIndex();
                            pattern = mActivity.mProject.getPattern(patternIndex);
                        }

                        // Disabled tracks emit nothing at all for this tick, note-offs included.
                        if(!trackIsEnable(i)){
                            continue;
                        }

                        if(pattern != null){

                            // Patterns shorter than the sequence simply fall silent for the
                            // remaining ticks.
                            if(mLastSequenceTick < pattern.getTicksCount()){

                                Tick tick = pattern.getTick((int) mLastSequenceTick);

                                if(tick != null) {
                                    for (int j = 0; j < tick.getControllerEvents().size(); j++) {
                                        if (track != null) {
                                            MyMidiEventController controller = tick.getControllerEvents().get(j);
                                            Controller c = new Controller(0, 0, track.getChannel(), controller.getType(), controller.getValue());
                                            sendMidiMessage(c);
                                        }
                                    }
                                    // Note-offs go out before note-ons of the same tick, so a note
                                    // ending and restarting on the same tick is not cut by its own
                                    // note-off.
                                    for (int j = 0; j < tick.getNoteOffEvents().size(); j++) {
                                        // Note-offs ignore mute, solo and mPlayNotesOn, so notes
                                        // already sounding still end after a track is muted or
                                        // soloed away.
                                        if (track != null) {
                                            MyMidiEventNoteOff noteOff = tick.getNoteOffEvents().get(j);
                                            NoteOff event = new NoteOff(0, 0, track.getChannel(), noteOff.getNoteValue(), noteOff.getVelocity());
                                            sendMidiMessage(event);
                                            if (i == mActivity.mSelectedTrack) {
                                                if (mSelectedTrackNoteListener != null)
                                                    mSelectedTrackNoteListener.OnSelectedTrackNote(false, event.getNoteValue());
                                            }
                                        }
                                    }
                                    for (int j = 0; j < tick.getNoteOnEvents().size(); j++) {
                                        MyMidiEventNoteOn noteOn = tick.getNoteOnEvents().get(j);
                                        // Mute is honoured only in plain and mixer mode; song and
                                        // live mode play muted tracks.
                                        if (track != null && (!track.isMute() || mSongMode || mLiveMode)) {
                                            // A solo index of -1 or less means no solo; otherwise
                                            // only the soloed track's note-ons pass.
                                            if (mPlayNotesOn && (mActivity.getSoloTrackIndex() < 0 || mActivity.getSoloTrackIndex() == i)) {
                                                NoteOn event = new NoteOn(0, 0, track.getChannel(), noteOn.getNoteValue(), noteOn.getVelocity());

                                                sendMidiMessage(event);
                                                if (i == mActivity.mSelectedTrack) {
                                                    if (mSelectedTrackNoteListener != null)
                                                        mSelectedTrackNoteListener.OnSelectedTrackNote(true, event.getNoteValue());
                                                }
                                            }
                                        }
                                    }
                                    for (int j = 0; j < tick.getPitchBendEvents().size(); j++) {
                                        if (track != null) {
                                            MyMidiEventPitchBend pb = tick.getPitchBendEvents().get(j);
                                            PitchBend event = new PitchBend(0, 0, track.getChannel(), pb.getLsb(), pb.getMsb());
                                            sendMidiMessage(event);
                                        }
                                    }
                                }
                            }
                        }else{
                            Log.d("LYDE", "LYDE Player pattern[" + patternIndex + "]. is null" );
                        }
                    }

                    if (mSendMidiClock) {

                        if (mLastSequenceTick < currentSequence.getTicksDuration()) {

                            // Clock period derived from resolution and the time-signature
                            // denominator. At resolution 96 and a denominator of 4: 96/4/24 ×1000
                            // = 1000, so the sequence gets one clock per tick.
                            final int milliCLOCK = (int) (mActivity.mProject.getResolution() / (float) currentSequence.getTimeSignatureDenominator() / 24.0f * 1000.0f);//24 per beat
                            final float durationMilli = 1000.0f * ((float) currentSequence.getTicksDuration());
                            // Expected pulse count for one full pass; with the numbers above it
                            // equals the sequence's tick length, and it is compared at the wrap.
                            mSequenceNumberOfClockEvents = (int) (durationMilli / milliCLOCK);
                            mSequenceClockNumber = (int) (1000 * (float) mLastSequenceTick / milliCLOCK);

                            // Sends every pulse due up to the current tick. Tick 0 sends one
                            // pulse, so after the last tick T-1 the counter equals T.
                            while (mSequenceClockCpt <= mSequenceClockNumber) {

                                ExpandedEvent event = new ExpandedEvent(0, 0xF8, 0x0F, 0x0F, 0x00, 0x00);//MIDI TIMING CLOCK
                                sendMidiMessage(event);
                                mSequenceClockCpt++;
                            }
                        }
                    }

                    int currentSampleTick = (int) mLastSequenceTick;

                    // A beat falls every resolution/denominator ticks; at 96 and 4 that is every
                    // 24 ticks.
                    if (currentSampleTick % (mActivity.mProject.getResolution() / currentSequence.getTimeSignatureDenominator()) == 0) {

                        if(mLastSequenceTick < currentSequence.getTicksDuration()) {

                            // The beat counter is not reset at a wrap, so it keeps increasing
                            // across passes of the sequence.
                            currentBarBeatIndex++;
                            if (mLoopListener != null) {
                                // Passes the integer part of the float position, which can be
                                // ahead of the tick just processed.
                                mLoopListener.OnLoop(MyPlayer.this, (int)mCurrentSequenceTickFloat, currentBarIndex, currentBarBeatIndex, false);
                            }

                            if (mMetronomeEnable) {
                                NoteOn event = new NoteOn(0, 0, 9, 37, 127); // a metronome
                                sendMidiMessage(event);
                            }
                        }
                    }

                    // Quantize callbacks follow the UI's selected track, not the tracks being
                    // played.
                    Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                    if(track != null) {
                        int quantize = track.getQuantize();
                        if (quantize > 0) {
                            // Fires every resolution/quantize ticks; at resolution 96 and quantize
                            // 16 that is every 6 ticks.
                            if (currentSampleTick % (mActivity.mProject.getResolution() / quantize) == 0) {
                                if (mLastSequenceTick < currentSequence.getTicksDuration()) {
                                    if (mQuantizeLoopListener != null) {
                                        mQuantizeLoopListener.OnQuantizeLoop((int) mLastSequenceTick);
                                    }
                                }
                            }
                        }
                    }

                }

                // Wraps once the position reaches the sequence length. The fractional overshoot is
                // dropped: 96.2 with length 96 restarts at exactly 0.
                if (mCurrentSequenceTickFloat >= currentSequence.getTicksDuration()) {//Loop Mode

                    // A mismatch means the clock pulses sent in this pass differ from the expected
                    // count; it is only logged.
                    if(mSequenceClockCpt != mSequenceNumberOfClockEvents){
                        Log.d("LYDE", "LYDE MyPlayer Reset CLOCK mSequenceClockCpt should be equal to " + mSequenceNumberOfClockEvents + "=" + mSequenceClockCpt + ", mCurrentSequenceIndex=" + mCurrentSequenceIndex);
                        Log.d("LYDE", "LYDE MyPlayer Reset CLOCK ERROR mLastSequenceTick=" + mLastSequenceTick + ",res=" +  mActivity.mProject.getResolution() + ", " + currentSequence.getTimeSignatureNumerator() + "/" + currentSequence.getTimeSignatureDenominator() + ", sequence TicksDuration()=" + currentSequence.getTicksDuration() );
                    }

                    mSequenceClockCpt = 0;

                    mCurrentSequenceTickFloat = 0;
                    mLastSequenceTick = 0;

                    if(mSongMode) {

                        // Advances through the song list and wraps to entry 0 after the last, so
                        // song mode loops the whole song.
                        mSongModeCurrentSequencerSequenceIndex++;
                        if(mSongModeCurrentSequencerSequenceIndex >= mActivity.mProject.mSequencer.mSequences.size())
                            mSongModeCurrentSequencerSequenceIndex = 0;
                        mCurrentSequenceIndex = mActivity.mProject.mSequencer.mSequences.get(mSongModeCurrentSequencerSequenceIndex).mSequenceIndex;
                        for(int i=0; i < mActivity.mProject.getTracksCount(); i++) {
                            // Applies the new entry's track enables without sending the silencing
                            // messages that setSongModeCurrentSequencerSequenceIndex sends.
                            setTrackEnable(i, mActivity.mProject.mSequencer.mSequences.get(mSongModeCurrentSequencerSequenceIndex).getTrackEnable(i));
                        }
                    } else if (mLiveMode) {
                        // A queued live entry becomes current here, at the sequence boundary, and
                        // the queue is cleared to -1.
                        if(mLiveModeNextSequencerSequenceIndex >= 0) {
                            mLiveModeCurrentSequencerSequenceIndex = mLiveModeNextSequencerSequenceIndex;
                            mLiveModeNextSequencerSequenceIndex = -1;
                        }
                        mCurrentSequenceIndex = mActivity.mProject.mLiveSequencer.mSequences.get(mLiveModeCurrentSequencerSequenceIndex).mSequenceIndex;
                        for(int i=0; i < mActivity.mProject.getTracksCount(); i++) {
                            setTrackEnable(i, mActivity.mProject.mLiveSequencer.mSequences.get(mLiveModeCurrentSequencerSequenceIndex).getTrackEnable(i));
                        }
                    } else if (mMixerMode) {
                        // Applies a queued mixer sequence at the boundary, the same way as live
                        // mode.
                        if(mMixerModeNextSequenceIndex >= 0) {
                            mMixerModeCurrentSequenceIndex = mMixerModeNextSequenceIndex;
                            mMixerModeNextSequenceIndex = -1;
                        }
                        mCurrentSequenceIndex = mMixerModeCurrentSequenceIndex;
                    }else {
                        // Plain mode follows whatever sequence the activity has selected, so UI
                        // selection changes take effect at the next loop.
                        mCurrentSequenceIndex = mActivity.mSelectedSequenceIndex;
                    }

                    if(mSequenceLoopListener != null) {
                        // Reports all three mode indices; only the one for the active mode has
                        // just changed.
                        mSequenceLoopListener.OnSequenceLoop(mSongModeCurrentSequencerSequenceIndex, mLiveModeCurrentSequencerSequenceIndex, mMixerModeCurrentSequenceIndex);
                    }
                }
            }
        }
    }//!Runnable

    public void startPlaying(boolean startTempo) {
        startPlaying(startTempo, false);
    }
    /**
     * Playback is slaved to external clock when clockSlave is true. If already playing, only the
     * slave flag changes; the running runnable reads it on its next run.
     */
    public void startPlaying(boolean startTempo, boolean clockSlave) {

        Log.d("LYDE", "LYDE MyPlayer::startPlaying() " );

        mClockSlave = clockSlave;

        if(mScheduler == null) {
            MyPlayerRunnable playerRunnable = new MyPlayerRunnable(startTempo);
            playerRunnable.start();
        }
    }

    /**
     * Playing is defined by the scheduler existing; start creates it and stopPlaying clears it.
     */
    public boolean isPlaying() {
        return mScheduler != null;
    }

    public void stopPlaying() {

        Log.d("LYDE", "LYDE MyPlayer::stopPlaying()");

        if (mScheduler != null) {
            // shutdown stops further periodic runs of the scheduler; a run already in progress can
            // still finish.
            mScheduler.shutdown();
            mScheduler = null;
        }

        if (mEndOfSongListener != null) {
            // Always reports true as the play argument, even when playback was not running.
            mEndOfSongListener.OnEndOfSong(MyPlayer.this, true);
        }

        // Resets only these indices. The song index is re-chosen by start, and the queued live and
        // mixer indices are left as they were.
        mCurrentSequenceIndex = 0;
        mLiveModeCurrentSequencerSequenceIndex = 0;
        mMixerModeCurrentSequenceIndex = 0;

        if(mSendMidiClock){
            ExpandedEvent event = new ExpandedEvent(0, 0xFC, 0x0F, 0x0F, 0x9F, 0x4C);//MIDI STOP
            sendMidiMessage(event);
        }
    }
    /**
     * Created by MyPlayerRunnable.start and cleared by stopPlaying; its nullness is the playing
     * state.
     */
    private ScheduledExecutorService mScheduler = null;

    public void sendTracksSettings(boolean sendVolume, boolean sendExpression) {
        if (mActivity.mProject != null) {
            for (int i = 0; i < mActivity.mProject.getTracksCount(); i++) {
                sendTrackSettings(i, sendVolume, sendExpression);
            }
        }
    }
    /**
     * Reassigns the track's bank and program to its channel when the service object is present,
     * then sends volume (optional) and expression. Unknown track indices do nothing.
     */
    public void sendTrackSettings(int trackIndex, boolean sendVolume, boolean sendExpression) {
        Track track = mActivity.mProject.getTrack(trackIndex);
        if (track != null) {
            if(mService != null)
                mService.assignPreset(track.getMsbBankNumber(), track.getProgramNumber(), track.getChannel());

            if(sendVolume) {
                Controller controller = new Controller(0, track.getChannel(), MidiTools.CONTROL_CHANNEL_VOLUME, track.getVolume());
                sendMidiMessage(controller);
            }
            // Without sendExpression, expression is set to full (127), so any per-track expression
            // is neutralised.
            Controller expression = new Controller(0, track.getChannel(), MidiTools.CONTROL_EXPRESSION_CONTROLLER, sendExpression ? track.getExpression() : 127);
            sendMidiMessage(expression);
        }
    }

    public void setBpm(int mBpm){
        this.mBpm = mBpm;
        // Changes only the count-in click spacing; the tick step in run reads the project's BPM.
        mStartTempoBeatDurationMilli = (int) (60f/mBpm * 1000);
    }

    public boolean getLoopEnd() {
        return mLoopEnd;
    }

    public void setLoopEnd(boolean loopEnd) {
        mLoopEnd = loopEnd;
    }

    public boolean getMetronomeEnable() {
        return mMetronomeEnable;
    }

    public void setMetronomeEnable(boolean metronomeEnable) {
        mMetronomeEnable = metronomeEnable;
    }

    public void setSendMidiClock(boolean sendMidiClock){
        this.mSendMidiClock = sendMidiClock;
    }

    public boolean getSongMode(){
        return mSongMode;
    }
    /**
     * Turning song mode on clears live and mixer mode; turning it off re-enables every known
     * track.
     */
    public void setSongMode(boolean songMode) {
        this.mSongMode = songMode;
        if(mSongMode) {
            mLiveMode = false;
            mMixerMode = false;
        }
        if(!mSongMode){//When switch to pattern mode enable all tracks
            for(int i = 0; i < mTracksEnable.size(); i++) {
                mTracksEnable.set(i, true);
            }
        }
    }

    public boolean getLiveMode() {
        return mLiveMode;
    }

    /**
     * Same exclusivity as setSongMode. Leaving live mode re-enables every known track.
     */
    public void setLiveMode(boolean liveMode) {
        mLiveMode = liveMode;
        if(mLiveMode) {
            mSongMode = false;
            mMixerMode = false;
        }
        if(!mLiveMode){//When switch to pattern mode enable all tracks
            for(int i = 0; i < mTracksEnable.size(); i++) {
                mTracksEnable.set(i, true);
            }
        }
    }

    public boolean getMixerMode() {
        return mMixerMode;
    }

    /**
     * Unlike the song and live setters, turning mixer mode off keeps the current track enables.
     */
    public void setMixerMode(boolean mixerMode){
        mMixerMode = mixerMode;
        if(mMixerMode) {
            mSongMode = false;
            mLiveMode = false;
        }
    }

    public void setCurrentSequenceIndex(int sequenceIndex){
        mCurrentSequenceIndex = sequenceIndex;
        // Silences all 16 channels and resets their controllers, so notes from the old sequence do
        // not hang.
        sendMidiPanic(true);
    }

    /**
     * Selects a song entry, maps it to its project sequence, and applies that entry's track
     * enables. Disabled tracks get all-sound-off (120), all-notes-off (123) and a centred pitch
     * bend.
     */
    public void setSongModeCurrentSequencerSequenceIndex(int sequencerSequenceIndex){

        mSongModeCurrentSequencerSequenceIndex = sequencerSequenceIndex;
        mCurrentSequenceIndex = mActivity.mProject.mSequencer.mSequences.get(mSongModeCurrentSequencerSequenceIndex).mSequenceIndex;
        for(int i = 0; i < mActivity.mProject.getTracksCount(); i++){

            boolean trackEnable = mActivity.mProject.mSequencer.mSequences.get(mSongModeCurrentSequencerSequenceIndex).getTrackEnable(i);
            setTrackEnable(i, trackEnable);
            if(!trackEnable) {
                Track track = mActivity.mProject.getTrack(i);
                if(track != null) {
                    Controller allSoundOff = new Controller(0, 0, track.getChannel(), 120, 0);
                    sendMidiMessage(allSoundOff);
                    Controller allNotesOff = new Controller(0, 0, track.getChannel(), 123, 0);
                    sendMidiMessage(allNotesOff);
                    PitchBend pitchBend = new PitchBend(0, 0, track.getChannel(), 0, 0x40);
                    sendMidiMessage(pitchBend);
                }
            }
        }
    }

    /**
     * Live counterpart of the song setter. The caller passes the project sequence index directly,
     * and disabled tracks also get reset-all-controllers (121).
     */
    public void setLiveModeCurrentSequencerSequenceIndex(int _liveModeCurrentSequencerSequenceIndex, int _sequenceIndex){
        Log.d("LYDE","LYDE Player::setLiveModeCurrentSequencerSequenceIndex _liveModeCurrentSequencerSequenceIndex=" + _liveModeCurrentSequencerSequenceIndex + ", _sequenceIndex=" + _sequenceIndex);
        mLiveModeCurrentSequencerSequenceIndex = _liveModeCurrentSequencerSequenceIndex;
        mCurrentSequenceIndex = _sequenceIndex;

        for(int i = 0; i < mActivity.mProject.getTracksCount(); i++){

            // Without a live sequencer no enables change, and a message is logged once per track.
            if(mActivity.mProject.mLiveSequencer != null) {
                boolean trackEnable = mActivity.mProject.mLiveSequencer.mSequences.get(mLiveModeCurrentSequencerSequenceIndex).getTrackEnable(i);
                setTrackEnable(i, trackEnable);
                if (!trackEnable && mActivity.mProject.mLiveSequencer != null) {
                    Track track = mActivity.mProject.getTrack(i);
                    if (track != null) {
                        Controller allSoundOff = new Controller(0, 0, track.getChannel(), 120, 0);
                        sendMidiMessage(allSoundOff);
                        Controller cc121 = new Controller(0, 0, track.getChannel(), 121, 0);
                        sendMidiMessage(cc121);
                        Controller allNotesOff = new Controller(0, 0, track.getChannel(), 123, 0);
                        sendMidiMessage(allNotesOff);
                        PitchBend pitchBend = new PitchBend(0, 0, track.getChannel(), 0, 0x40);
                        sendMidiMessage(pitchBend);
                    }
                }
            }else{
                Log.d("LYDE","LYDE MyPlayer::setLiveModeCurrentSequencerSequenceIndex mActivity.mProject.mLiveSequencer is null");
            }
        }
    }

    public int getMixerModeCurrentSequenceIndex() {
        return mMixerModeCurrentSequenceIndex;
    }

    public void setMixerModeCurrentSequenceIndex(int sequenceIndex){
        // Panics before switching but keeps controllers (no CC121), so mixer levels survive the
        // change.
        sendMidiPanic(false);
        mMixerModeCurrentSequenceIndex = sequenceIndex;
        mCurrentSequenceIndex = sequenceIndex;
    }

    /**
     * Filling with true before setting means skipped indices default to enabled.
     */
    public void setTrackEnable(int trackIndex, boolean enable){
        while(mTracksEnable.size() <= trackIndex) mTracksEnable.add(true);
        mTracksEnable.set(trackIndex, enable);

    }

    /**
     * Reading an unknown track index also grows the list, so a new track counts as enabled.
     */
    private boolean trackIsEnable(int trackIndex){
        while(mTracksEnable.size() <= trackIndex) mTracksEnable.add(true);
        return mTracksEnable.get(trackIndex);
    }

    public int getLiveModeCurrentSequencerSequenceIndex(){
        return mLiveModeCurrentSequencerSequenceIndex;
    }

    public int getSongModeCurrentSequencerSequenceIndex(){
        return mSongModeCurrentSequencerSequenceIndex;
    }

    //region Listeners

    public interface LoopListener {
        /**
         * tick is -1 and isStartTempo is true during the count-in; otherwise tick is the integer
         * playback position.
         */
        void OnLoop(MyPlayer player, int tick, int barIndex, int beatIndex, boolean isStartTempo);
    }

    public interface QuantizeLoopListener {
        void OnQuantizeLoop(int tick);
    }

    public interface SequenceLoopListener {
        /**
         * Receives the song, live and mixer indices as they stand after a wrap.
         */
        void OnSequenceLoop(int sequenceSequencerIndex, int liveSequencerIndex, int mixerSequencerIndex);
    }

    public interface SelectedTrackNoteListener {
        /**
         * Called only for the UI's selected track: noteOn is true for note-on and false for
         * note-off.
         */
        void OnSelectedTrackNote(boolean noteOn, int noteValue);
    }

    public interface PresetsChangeListener {
        /**
         * Called after a soundfont finishes loading and the presets are refreshed.
         */
        void OnPresetChange();
    }

    public void setOnEndOfSongListener(EndOfSongListener listener) {
        mEndOfSongListener = listener;
    }
    public interface EndOfSongListener {
        /**
         * stopPlaying calls this with play set to true.
         */
        void OnEndOfSong(MyPlayer player, boolean play);
    }

    public void setOnLoopListener(LoopListener listener) {
        mLoopListener = listener;
    }

    public void setOnQuantizeLoopListener(QuantizeLoopListener listener) {
        mQuantizeLoopListener = listener;
    }

    public void setOnSequenceLoopListener(SequenceLoopListener listener){
        mSequenceLoopListener = listener;
    }

    public void setOnSelectedTrackNoteListener(SelectedTrackNoteListener listener){
        mSelectedTrackNoteListener = listener;
    }

    public void setOnPresetsChangeListener(PresetsChangeListener presetsChangeListener){
        mPresetsChangeListener = presetsChangeListener;
    }

    //endregion


    //region Service

    public static class LoadingDialogFragment extends DialogFragment {

        /**
         * Used by setSoundfont to show the dialog and by both load callbacks to find and dismiss
         * it.
         */
        static final String TAG = "loading_dialog_fragment";
        public LoadingDialogFragment() {
            // Empty constructor is required for DialogFragment
            // Make sure not to add arguments to the constructor
            // Use `newInstance` instead as shown below
        }
        public static LoadingDialogFragment newInstance() {
            return new LoadingDialogFragment();
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The dialog is not cancellable, so it stays up until onLoaded or onError dismisses
            // it.
            return new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.loading_soundfont))
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Set when the service connects; sendMidiMessage also checks mBound, so messages stop after a
     * disconnect even though this reference is kept.
     */
    private FluidSynthService mService;
    private boolean mBound = false;

    public void bindFluidService(){
        // Bind to LocalService
        Intent intent = new Intent(mContext, FluidSynthService.class);
        // The service is bound through the activity; the default soundfont is loaded from
        // onServiceConnected.
        mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);//It starts the service automatically

    }

    public void unbindFluidService(){
        if(mBound) {
            // Unbinds only after a successful connection; otherwise the call is skipped.
            mActivity.unbindService(mConnection);
            mBound = false;
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            FluidSynthService.LocalBinder binder = (FluidSynthService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Stays empty only when there is no external files dir, in which case no soundfont is
            // loaded.
            String soundfontPath = "";

            File appExternalStorageDir = mActivity.getExternalFilesDir(null);
            Log.d("LYDE", "LYDE MyPlayer::ServiceConnection::onServiceConnected appExternalStorageDir=" + appExternalStorageDir );

            if(appExternalStorageDir != null) {

                // The bundled soundfont lives under the app's external files dir with a fixed
                // name.
                soundfontPath = appExternalStorageDir.getPath() + "/" + DEFAULT_SOUNDFONT_FILENAME;
                File defaultSoundfontFile = new File(soundfontPath);

                // Copy the bundled soundfont on first use
                if(!defaultSoundfontFile.exists()){
                    try {
                        CopyRAWtoSDCard(R.raw.midi_sequencer, soundfontPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        defaultSoundfontFile.delete(); // a partial copy is copied again next time
                    }
                }

                Log.d("LYDE", "LYDE MyPlayer::ServiceConnection::onServiceConnected externalStorageRootPath=" + appExternalStorageDir.getPath());
                // A soundfont saved in the project takes priority over the bundled one, which is
                // still copied so it exists as a fallback.
                if(mActivity.mProject != null){
                    if(mActivity.mProject.getSoundfontPath(0) != null)
                        soundfontPath = mActivity.mProject.getSoundfontPath(0);
                }

                Log.d("LYDE", "LYDE MyPlayer::ServiceConnection::onServiceConnected soundfontPath=" + soundfontPath );
                // Loads without the loading dialog.
                setSoundfont(soundfontPath, false);
            }
            else{
                // Without external storage no soundfont is loaded; the case is only reported to
                // Crashlytics.
                FirebaseCrashlytics.getInstance().log("W/TAG: MyPlayer::ServiceConnection::onServiceConnected app external storage dir not exists");
                FirebaseCrashlytics.getInstance().recordException(new Throwable("Warning"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is kept, but with mBound false no messages reach the engine and
            // setSoundfont does nothing.
            mBound = false;

        }
    };


    public static final String DEFAULT_SOUNDFONT_FILENAME = "midi_sequencer.sf2";
    /**
     * Filled from the service after each successful load; findPreset returns null until then.
     */
    public Preset mPresets[];
    /**
     * Keeping the listener in a field holds a strong reference, so it survives until the next load
     * replaces it.
     */
    private FluidSynthService.OnLoadSoundFontListener mLoadSoundFontListener; // the service holds its listener weakly

    public void setSoundfont(final String fSoundfontPath, final boolean showDialog)
    {
        // Does nothing until the service is bound, so calls made before connection are not queued.
        if(mBound) {
            if(showDialog){//if no dialog, call loading sf2 but onLoaded MyPlayer dialog will not be visible
                LoadingDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), LoadingDialogFragment.TAG);
            }
            if(mService != null) {
                // One listener per load; both callbacks unregister it when they finish.
                mService.setOnLoadSoundFontListener(mLoadSoundFontListener = new FluidSynthService.OnLoadSoundFontListener() {
                    @Override
                    public void onLoaded() {
                        Log.d("LYDE", "LYDE MyPlayer::setSoundfont onLoaded" );

                        LoadingDialogFragment fragLoadingSoundfont = (LoadingDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                        if (fragLoadingSoundfont != null) {
                            fragLoadingSoundfont.dismiss();
                        }
                        Log.d("LYDE", "LYDE MyPlayer::setSoundfont onLoaded 2" );
                        // If the project dialog is open, it is updated to show the path that
                        // actually loaded.
                        ProjectDialogFragment frag = (ProjectDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("project_dialog_fragment");
                        if(frag != null)
                        {
                            frag.refreshSoundfontPath(fSoundfontPath);
                        }
                        Log.d("LYDE", "LYDE MyPlayer::setSoundfont onLoaded 3" );
                        mService.setOnLoadSoundFontListener(null);

                        // Presets are read only after a successful load, so mPresets matches the
                        // current soundfont.
                        mPresets = mService.getPresets();

                        try (InputStream inStream = new FileInputStream(fSoundfontPath)) {

                            // DRUM PADS
                            BufferedInputStream bufStream = new BufferedInputStream(inStream);
                            // A fresh list replaces the old one, so readers from the previous
                            // soundfont are dropped. The file is parsed independently of the
                            // service.
                            mSoundFontsReaders = new ArrayList<>();
                            mSoundFontsReaders.add( new SoundFontReader(bufStream) );

                            DrumPadsFragment pads = (DrumPadsFragment) mActivity.getSupportFragmentManager().findFragmentByTag("drum_pads_fragment");
                            if(pads != null)
                            {
                                pads.refreshDrumPads();
                            }
                        } catch (IOException e) {
                            Log.d("LYDE", "LYDE MySoundFontParserPreset::getPreset IOException " + e );
                            e.printStackTrace();
                        }

                        // Called without a null check, so a presets listener must be registered
                        // before any load completes.
                        mPresetsChangeListener.OnPresetChange();

                        // All channels are silenced and then every track's preset, volume and
                        // expression is resent, since the new soundfont reset the synth's presets.
                        sendMidiPanic();
                        sendTracksSettings(true, mMixerMode);
                    }

                    @Override
                    public void onError() {
                        Log.d("LYDE", "LYDE MyPlayer::setSoundfont onError fSoundfontPath=" + fSoundfontPath);
                        LoadingDialogFragment fragLoadingSoundfont = (LoadingDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(LoadingDialogFragment.TAG);
                        if (fragLoadingSoundfont != null) {
                            fragLoadingSoundfont.dismiss();
                        }
                        mService.setOnLoadSoundFontListener(null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(mActivity.getString(R.string.error_loading_soundfont));
                        // The alert shows the failing path; dismissing it does nothing else.
                        builder.setMessage(fSoundfontPath);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                });
                // The result arrives through the listener registered just above.
                mService.loadSoundFont(fSoundfontPath);
            }
        }
    }

    private void CopyRAWtoSDCard(int id, String path) throws IOException {
        // Copies the raw resource in 1 KB chunks; read returns -1 at end of stream, which ends the
        // loop.
        byte[] buff = new byte[1024];
        int read = 0;
        // try-with-resources closes both streams. An IOException propagates to the caller, which
        // deletes the partial file.
        try (InputStream in = mActivity.getResources().openRawResource(id); FileOutputStream out = new FileOutputStream(path)) {
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        }
    }

    /**
     * Sends to both the synth engine and the activity's MIDI outputs.
     */
    public void sendMidiMessage(MidiEvent event) {
        sendMidiMessage(event, true);
    }

    /**
     * The event is encoded once. sendToEngine false skips the synth while still forwarding to the
     * activity.
     */
    void sendMidiMessage(MidiEvent event, boolean sendToEngine) {
        final MidiTools.Buffer myBuffer = MidiTools.getEventBytesBuffer(event);
        // Events MidiTools cannot encode are dropped with a log line.
        if(myBuffer != null) {
            // The engine receives the message only while the service is bound.
            if (mService != null && sendToEngine && mBound) {
                mService.send(myBuffer.getBuffer(), 0, myBuffer.getSize());
            }
            mActivity.sendMidiInputsEvent(myBuffer);
        }else{
            Log.d("LYDE", "LYDE MyPlayer::sendMidiMessage myBuffer is null");
        }
    }

    public void sendMidiPanic(){
        sendMidiPanic(true);
    }

    void sendMidiPanic(boolean freeController){
        // Covers all 16 MIDI channels, 0 to 15.
        for(int j=0; j < 16; j++)
            sendMidiPanic(j, freeController);
    }

    public void sendMidiPanic(int channel) {
        sendMidiPanic(channel, true);
    }

    void sendMidiPanic(int channel, boolean freeController){
        // Channel 9 skips all-sound-off (120) and all-notes-off (123). Reset-all-controllers (121)
        // and the pitch-bend centre are still sent when requested.
        if(channel != 9) {
            Controller allSoundOff = new Controller(0, 0, channel, 120, 0);
            sendMidiMessage(allSoundOff);
        }

        // CC121 resets controllers; callers that must keep controller state, like mixer switching,
        // pass false.
        if(freeController) {
            Controller cc121 = new Controller(0, 0, channel, 121, 0);
            sendMidiMessage(cc121);
        }

        if(channel != 9) {
            Controller allNotesOff = new Controller(0, 0, channel, 123, 0);
            sendMidiMessage(allNotesOff);
        }

        // Pitch bend MSB 64 with LSB 0 is the centre value 8192.
        PitchBend pitchBend = new PitchBend(0, 0, channel, 0, 64);
        sendMidiMessage(pitchBend);
    }

    /**
     * Returns the first preset matching both bank and program, or null if none matches or no
     * soundfont has loaded yet.
     */
    public Preset findPreset(int banknum, int prognum){

        if(mPresets != null) {
            for(Preset preset : mPresets) {
                if(preset.banknum == banknum && preset.num == prognum)
                    return preset;
            }
        }
        return null;
    }

    public boolean isBound() {
        return mBound;
    }

    //endregion

    public void addClockEvent() {
        // Called once per incoming clock pulse; run consumes the total with getAndSet(0) on its
        // next step.
        mClockSlaveCpt.incrementAndGet();
    }
}
