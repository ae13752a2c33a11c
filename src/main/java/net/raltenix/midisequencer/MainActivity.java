/*
 * Hosts the sequencer's single screen: it owns the current Project and the MyPlayer that plays it,
 * routes drawer and menu choices to fragments, and links external MIDI devices to the player.
 * Notes from pads, sliders and devices all enter through transitMidiEvent, which feeds them to the
 * arpeggiator, expands them into scale chords, or sends them to the player. While recording and
 * playing, it also writes them into the playing sequence's pattern at a quantized tick. Device
 * bytes are parsed in MidiInputReceiver and handed to the UI thread, where controller mappings,
 * controller actions and clock messages are applied first. Projects are saved as a zip holding one
 * serialized Project, and loaded through a stream that accepts only project-package classes and a
 * short list of JDK classes. setProject resets selection and soundfont whenever a project replaces
 * the current one.
 */
package net.raltenix.midisequencer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import net.raltenix.files_dialogs.CreateDirectoryDialogFragment;
import net.raltenix.midi.event.ChannelEvent;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.ExpandedEvent;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.PitchBend;
import net.raltenix.midi.event.ProgramChange;
import net.raltenix.midisequencer.player.MyPlayer;
import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Project;
import net.raltenix.midisequencer.project.ProjectMidiInputsMapping;
import net.raltenix.midisequencer.project.Tick;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;
import net.raltenix.midisequencer.utils.MainActivityBackStackUtils;
import net.raltenix.midisequencer.utils.MainActivityDrawerUtils;
import net.raltenix.midisequencer.utils.MainActivityInAppUtils;
import net.raltenix.midisequencer.utils.MainActivityInitUtils;
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils;
import net.raltenix.quit_confirm.QuitConfirmHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {

    /**
     * Resolution every new Project gets. recordEvent divides the project's resolution by a track's
     * quantize, e.g. 96 / 16 = 6 ticks per step.
     */
    private static final int PROJECT_RESOLUTION = 96;
    /**
     * Track count of every new project; addTrack can add more.
     */
    private static final int PROJECT_TRACKS_COUNT = 4;
    /**
     * Request code for the storage request; onRequestPermissionsResult does not compare it.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE = 1;

    /**
     * Replaced as a whole by setProject; the player callbacks and all handlers read the current
     * project through this field.
     */
    public Project mProject;
    public MyPlayer mPlayer;
    /**
     * Index of the selected track. Pad events and channel-mapped inputs go to this track, and
     * setProject resets it to 0.
     */
    public int mSelectedTrack = 0;
    public int mSelectedSequenceIndex = 0;
    /**
     * Name of the file the project was last loaded from, or null for a new project, so a save
     * proposes the title instead.
     */
    public String mCurrentProjectFileName = null;
    public Toolbar toolbar;
    public FragmentDrawer drawerFragment;
    public BillingClient billingClient;
    public List<MainActivityInAppUtils.InAppBillingProduct> inAppBillingProducts;

    /**
     * Track index played solo, or -1 for none.
     */
    private int mSoloTrackIndex = -1;
    /**
     * Armed by the record button or by controller action 118; recordEvent writes only while this
     * is set and the player plays.
     */
    private boolean mRecording = false;

    // arpeggiator: notes held on the selected track, stepped on each quantize tick
    private final List<Integer> mArpeggiatorNotes = new ArrayList<>();
    /**
     * Counter of arpeggiator steps. It is only ever incremented, so a change in held notes
     * continues from the current count rather than restarting at the first note.
     */
    private int mArpeggiatorStep = 0;
    /**
     * Note the arpeggiator is sounding, or -1 when none.
     */
    private int mArpeggiatorPlayingNote = -1;
    /**
     * Channel used for arpeggiated notes, taken from the last note that was added to or removed
     * from the held list.
     */
    private int mArpeggiatorChannel = 0;

    // MIDI devices
    MidiManager mMidiManager;
    /**
     * Read from the MIDI receiver's thread in post and changed on the UI thread. A copy-on-write
     * list lets the reader iterate without locking.
     */
    final List<MyMidiDeviceStatus> mMidiDevices = new CopyOnWriteArrayList<>();
    /**
     * MidiDevice objects opened by openMidiDevice. A device is reused for its other port and
     * closed by closeMidiDeviceIfUnused or onDestroy.
     */
    private final List<MidiDevice> mOpenedMidiDevices = new CopyOnWriteArrayList<>();
    /**
     * Null until setupMidi registers it; onDestroy unregisters it only when set.
     */
    private MidiManager.DeviceCallback mMidiDeviceCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerFragment = MainActivityDrawerUtils.INSTANCE.setupDrawer(this, findViewById(R.id.drawerLayout), toolbar);
        if (drawerFragment != null) {
            drawerFragment.setDrawerListener(this);
        }
        MainActivityBackStackUtils.INSTANCE.setupBackStack(this);
        MainActivityToolbarUtils.INSTANCE.refreshDrawerButton(this);
        billingClient = MainActivityInAppUtils.INSTANCE.setupInApp(this);
        // The catalog copy runs on every start until this activity-private preference reads true.
        if (!getPreferences(MODE_PRIVATE).getBoolean(getString(R.string.prefs_catalog_well_unzipped), false)) {
            MainActivityInitUtils.INSTANCE.copyLocalCatalog(this);
        }

        // Starts with a project that has no soundfont path, 120 bpm, tonic 0, the intervals of a
        // major scale and 2 bars, so the screens have a project before any file is loaded.
        mProject = newProject(null, 120, 0, new int[]{0, 2, 4, 5, 7, 9, 11}, 2, "", "");

        // The player is built after mProject because it takes the project's tempo, and its
        // listeners are set before bindFluidService is called.
        mPlayer = new MyPlayer(this, mProject.getBpm());
        setPlayerListeners();
        mPlayer.bindFluidService();

        // Play toggles. Stopping goes through stopPlayer, so a panic follows the stop; starting
        // passes false as startTempo.
        findViewById(R.id.playButton).setOnClickListener(v -> {
            if (mPlayer.isPlaying()) {
                stopPlayer();
            } else {
                startPlayer(false);
            }
        });
        // Recording is only armed here; nothing is written until notes arrive while the player is
        // playing.
        findViewById(R.id.recordButton).setOnClickListener(v -> {
            mRecording = !mRecording;
            v.setSelected(mRecording);
        });
        findViewById(R.id.bpmTextView).setOnClickListener(v -> FragmentUtils.showProjectDialogFragment(this, false));

        MainActivityToolbarUtils.INSTANCE.refreshSequencesSpinner(this, toolbar);
        MainActivityDrawerUtils.INSTANCE.refreshProjectTitleTextView(this);
        refreshProjectArtistTextView();
        refreshBpmTextView();
        setupMidi();
        FragmentUtils.INSTANCE.showInitFragment(this);
    }

    @Override
    protected void onDestroy() {
        // Stops playback before unbinding the service and closes every device opened by
        // openMidiDevice. The callback is unregistered only when setupMidi got far enough to
        // create it; no MIDI feature or no MidiManager leaves it null.
        mPlayer.stopPlaying();
        mPlayer.unbindFluidService();
        for (MidiDevice device : mOpenedMidiDevices) {
            closeQuietly(device);
        }
        if (mMidiDeviceCallback != null) {
            mMidiManager.unregisterDeviceCallback(mMidiDeviceCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, Back pops one; only at the bottom does it ask before
        // quitting.
        if (MainActivityBackStackUtils.INSTANCE.getBackStackEntryCount(this) > 0) {
            super.onBackPressed();
        } else {
            QuitConfirmHelper.INSTANCE.quitConfirm(this);
        }
    }

    // =========================================
    // ==  Navigation
    // =========================================

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Drawer positions 0 to 8 each open one screen; any other position does nothing.
        switch (position) {
            case 0: FragmentUtils.INSTANCE.showInitFragment(this); break;
            case 1: FragmentUtils.INSTANCE.showSequencesFragment(this); break;
            case 2: FragmentUtils.INSTANCE.showTracksFragment(this); break;
            case 3: FragmentUtils.INSTANCE.showMixerFragment(this); break;
            case 4: FragmentUtils.INSTANCE.showSequencerFragment(this); break;
            case 5: FragmentUtils.INSTANCE.showSettingsFragment(this); break;
            case 6: FragmentUtils.INSTANCE.showMidiConnectionsFragment(this); break;
            case 7: FragmentUtils.showHelpAboutFragment(this); break;
            case 8: FragmentUtils.showPrivacyPolicyFragment(this); break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_project) {
            FragmentUtils.showProjectDialogFragment(this, true);
        } else if (id == R.id.action_open_project) {
            if (isStoragePermissionGranted(true)) {
                FragmentUtils.showProjectsFragment(this, false);
            }
        } else if (id == R.id.action_save_project) {
            // Proposes the loaded file name with the extension text removed, or the project title
            // for a project never loaded from a file. The dialog performs the save.
            String name = mCurrentProjectFileName == null ? mProject.getTitle()
                    : mCurrentProjectFileName.replace("." + getString(R.string.file_extension), "");
            SaveProjectDialogFragment.newInstance(name).show(getSupportFragmentManager(), SaveProjectDialogFragment.TAG);
        } else if (id == R.id.action_project_settings) {
            FragmentUtils.showProjectDialogFragment(this, false);
        } else if (id == R.id.action_import_midi) {
            showImportMidiOpenFileFragment();
        } else if (id == R.id.action_pattern_catalog) {
            FragmentUtils.showCatalogImportPatternDialogFragment(this);
        } else if (id == R.id.action_pattern_view) {
            FragmentUtils.INSTANCE.showHomeFragment(this);
        } else if (id == R.id.action_metronome) {
            // The check mark is set from the player's state read back after the toggle, so it
            // shows what the player holds.
            mPlayer.setMetronomeEnable(!mPlayer.getMetronomeEnable());
            item.setChecked(mPlayer.getMetronomeEnable());
        } else if (id == R.id.action_add_track) {
            addTrack();
        } else if (id == R.id.action_add_sequence) {
            showSequenceDialogFragment(-1);
        } else if (id == R.id.action_add_slots) {
            showSequencerSequenceDialogFragment(-1);
        } else if (id == R.id.action_export_midi) {
            ExportMidiDialogFragment.newInstance().show(getSupportFragmentManager(), "export_midi_fragment");
        } else if (id == R.id.action_live_mode) {
            FragmentUtils.INSTANCE.showLiveFragment(this);
        } else if (id == R.id.action_new_folder) {
            // The projects folder is created first so the dialog's default parent exists. When the
            // projects screen is shown, the new folder goes into the directory it is browsing, and
            // its list is refreshed once the dialog reports back.
            projectsFolder().mkdirs();
            ProjectsFragment projects = (ProjectsFragment) findFragment("projects_fragment");
            File parent = projects != null ? projects.getCurrentDirectory() : projectsFolder();
            CreateDirectoryDialogFragment dialog = CreateDirectoryDialogFragment.Companion.newInstance(parent.getPath());
            dialog.setListener((created, path) -> {
                if (projects != null) {
                    projects.refreshProjectsList();
                }
            });
            dialog.show(getSupportFragmentManager(), CreateDirectoryDialogFragment.TAG);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem metronome = menu.findItem(R.id.action_metronome);
        if (metronome != null) {
            // Keeps the metronome check mark in step with the player, which a controller action
            // can also toggle.
            metronome.setChecked(mPlayer.getMetronomeEnable());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * DialogFragment.show commits a fragment transaction, which throws IllegalStateException once
     * the state is saved. The show helpers check this first and quietly skip the dialog.
     */
    public boolean allowFragmentCommit() {
        return !getSupportFragmentManager().isStateSaved();
    }

    public void showPadsFragment() {
        Track track = mProject.getTrack(mSelectedTrack);
        // A missing selected track falls back to the drum pads.
        int padsMode = track != null ? track.getPadsMode() : Track.PADS_MODE_DRUMS;
        if (padsMode == Track.PADS_MODE_NOTES) {
            FragmentUtils.showNotesPadsFragment(this);
        } else if (padsMode == Track.PADS_MODE_SAMPLES) {
            FragmentUtils.showSamplesPadsFragment(this);
        } else {
            FragmentUtils.showDrumPadsFragment(this);
        }
    }

    public void refreshPadsFragment() {
        Track track = mProject.getTrack(mSelectedTrack);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragments_container); // a pads screen kept in the back stack is left alone
        Fragment drums = shown instanceof DrumPadsFragment ? shown : null;
        Fragment notes = shown instanceof NotesPadsFragment ? shown : null;
        Fragment samples = shown instanceof SamplesPadsFragment ? shown : null;
        // Nothing to refresh when the container holds a screen other than pads.
        if (drums == null && notes == null && samples == null) {
            return;
        }
        int padsMode = track != null ? track.getPadsMode() : Track.PADS_MODE_DRUMS;
        // Refreshes in place only when the shown pads match the track's mode. A mismatch, or
        // samples pads being shown, rebuilds through showPadsFragment, e.g. notes pads on screen
        // after a drums track is selected.
        if (drums != null && padsMode == Track.PADS_MODE_DRUMS) {
            ((DrumPadsFragment) drums).refreshTrackInfo();
            ((DrumPadsFragment) drums).refreshPatternInfo();
            ((DrumPadsFragment) drums).refreshDrumPads();
        } else if (notes != null && padsMode == Track.PADS_MODE_NOTES) {
            ((NotesPadsFragment) notes).refreshTrackInfo();
            ((NotesPadsFragment) notes).refreshPads();
        } else {
            showPadsFragment();
        }
    }

    public void showTrackSelectFragmentContainer(boolean show) {
        findViewById(R.id.trackSelectFragmentContainer).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSequenceControlLayout(boolean show) {
        findViewById(R.id.sequenceControlLayout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showTrackDialogFragment(int trackIndex) {
        if (allowFragmentCommit()) {
            TrackDialogFragment.newInstance(trackIndex).show(getSupportFragmentManager(), "track_dialog_fragment");
        }
    }

    public void showSequenceDialogFragment(int sequenceIndex) {
        if (allowFragmentCommit()) {
            SequenceDialogFragment.newInstance(sequenceIndex).show(getSupportFragmentManager(), "sequence_dialog_fragment");
        }
    }

    public void showDuplicateSequenceDialogFragment(int sequenceIndex) {
        if (allowFragmentCommit()) {
            DuplicateSequenceDialogFragment.newInstance(sequenceIndex).show(getSupportFragmentManager(), "duplicate_sequence_dialog_fragment");
        }
    }

    public void showSequencerSequenceDialogFragment(int sequencerSequenceIndex) {
        if (allowFragmentCommit()) {
            SequencerSequenceDialogFragment.newInstance(sequencerSequenceIndex).show(getSupportFragmentManager(), "sequencer_sequence_dialog_fragment");
        }
    }

    public void showImportMidiOpenFileFragment() {
        if (allowFragmentCommit() && isStoragePermissionGranted(true)) {
            ImportMidiSelectFileDialogFragment.newInstance().show(getSupportFragmentManager(), "import_midi_select_file_dialog_fragment");
        }
    }

    public void showAdInterstitial() {
        // Reads the default shared preferences, unlike the activity-private preferences used for
        // the catalog flag in onCreate.
        boolean adsDisabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.prefs_disable_ad_interstitial), false);
        if (adsDisabled) {
            return;
        }
        // No ad SDK is part of the app: there is no interstitial to show.
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    // =========================================
    // ==  Toolbar and transport
    // =========================================

    public void startPlayer(boolean startTempo) {
        // The player is only started when idle; the stop button is shown either way.
        if (!mPlayer.isPlaying()) {
            mPlayer.startPlaying(startTempo);
        }
        showStopButton(true);
    }

    private void stopPlayer() {
        mPlayer.stopPlaying();
        // The panic after stopping silences any notes still sounding once the sequence stops.
        mPlayer.sendMidiPanic();
    }

    public void showStopButton(boolean show) {
        findViewById(R.id.playButton).setSelected(show);
    }

    public void setBpm(int bpm) {
        mProject.setBpm(bpm);
        // The player gets the value read back from the project, so any limit Project.setBpm
        // applies reaches the player too.
        mPlayer.setBpm(mProject.getBpm());
    }

    public void refreshBpmTextView() {
        ((TextView) findViewById(R.id.bpmTextView)).setText(getString(R.string.bpm_value, mProject.getBpm()));
    }

    public void refreshProjectArtistTextView() {
        TextView artist = findViewById(R.id.projectArtistTextView);
        if (artist != null) {
            artist.setText(mProject.getArtist());
        }
    }

    public void refreshSequencesSpinnerSelection() {
        ((Spinner) findViewById(R.id.sequencesSpinner)).setSelection(mSelectedSequenceIndex);
    }

    public int getSoloTrackIndex() {
        return mSoloTrackIndex;
    }

    public void setSoloTrackIndex(int soloTrackIndex) {
        mSoloTrackIndex = soloTrackIndex;
    }

    private void addTrack() {
        // A new track takes the next free channel, notes pads mode and a green color. Its settings
        // are sent for index count - 1, the last position.
        mProject.addTrack("", mProject.getNextAvailableChannel(), 0, 0, 0, "#00ff00", 16, Track.PADS_MODE_NOTES);
        mPlayer.sendTrackSettings(mProject.getTracksCount() - 1, true, false);
        refreshTracksViews();
    }

    private void refreshTracksViews() {
        // Lookups are by tag, so only screens currently added are refreshed and missing ones are
        // skipped.
        TrackSelectFragment trackSelect = (TrackSelectFragment) findFragment("track_select_fragment");
        if (trackSelect != null) {
            trackSelect.refreshTracks();
        }
        TracksFragment tracks = (TracksFragment) findFragment("tracks_fragment");
        if (tracks != null) {
            tracks.refreshTracks();
        }
        Fragment drums = findFragment("drum_pads_fragment");
        if (drums != null) {
            ((DrumPadsFragment) drums).refreshTrackInfo();
        }
        Fragment notes = findFragment("notes_pads_fragment");
        if (notes != null) {
            ((NotesPadsFragment) notes).refreshTrackInfo();
        }
    }

    // =========================================
    // ==  Playing and recording
    // =========================================

    private void setPlayerListeners() {
        // Player callbacks touch views, so each is moved to the UI thread; negative ticks are not
        // drawn.
        mPlayer.setOnLoopListener((player, tick, barIndex, beatIndex, isStartTempo) -> runOnUiThread(() -> {
            HomeFragment home = (HomeFragment) findFragment("home_fragment");
            if (home != null && tick >= 0) {
                home.refreshPlayerPositionView(tick);
            }
        }));
        // Each quantize tick advances the arpeggiator on the UI thread, the same thread where
        // onMidiInputEvent feeds it notes.
        mPlayer.setOnQuantizeLoopListener(tick -> runOnUiThread(this::stepArpeggiator));
        // The song, live and mixer screens each receive their own sequence index from the player,
        // and the toolbar spinner is reset to mSelectedSequenceIndex.
        mPlayer.setOnSequenceLoopListener((songIndex, liveIndex, mixerIndex) -> runOnUiThread(() -> {
            SequencerFragment song = (SequencerFragment) findFragment(SequencerFragment.TAG);
            if (song != null) {
                song.setCurrentSequence(songIndex);
            }
            LiveFragment live = (LiveFragment) findFragment("live_fragment");
            if (live != null) {
                live.setCurrentSequence(liveIndex);
            }
            MixerFragment mixer = (MixerFragment) findFragment("mixer_fragment");
            if (mixer != null) {
                mixer.setCurrentSequence(mixerIndex);
            }
            refreshSequencesSpinnerSelection();
        }));
        mPlayer.setOnSelectedTrackNoteListener((noteOn, noteValue) -> runOnUiThread(() -> highlightNote(noteOn, noteValue)));
        mPlayer.setOnEndOfSongListener((player, play) -> runOnUiThread(() -> showStopButton(false)));
        // Unlike the others, this listener is not wrapped in runOnUiThread, so refreshTracksViews
        // runs on whichever thread the player calls it from.
        mPlayer.setOnPresetsChangeListener(this::refreshTracksViews);
    }

    private void highlightNote(boolean noteOn, int noteValue) {
        // Every pads fragment found by tag gets the highlight, not just the one in the container.
        Fragment drums = findFragment("drum_pads_fragment");
        if (drums != null) {
            ((DrumPadsFragment) drums).highlightNote(noteOn, noteValue);
        }
        Fragment notes = findFragment("notes_pads_fragment");
        if (notes != null) {
            ((NotesPadsFragment) notes).highlightNote(noteOn, noteValue);
        }
        Fragment samples = findFragment("samples_pads_fragment");
        if (samples != null) {
            ((SamplesPadsFragment) samples).highlightNote(noteOn, noteValue);
        }
    }

    public void sendMidiPanic() {
        mPlayer.sendMidiPanic();
    }

    public void sendMidiPanic(int channel) {
        mPlayer.sendMidiPanic(channel);
    }

    public void sendProjectMidiEvents() {
        // Track settings go out first, then one pan controller per track with that track's channel
        // and panning.
        mPlayer.sendTracksSettings(true, mPlayer.getMixerMode());
        for (Track track : mProject.getTracks()) {
            mPlayer.sendMidiMessage(new Controller(0, track.getChannel(), MidiTools.CONTROL_PAN, track.getPanning()));
        }
    }

    /** A pad, slider or MIDI input event of the selected track: played, arpeggiated or chorded, and recorded. */
    public void transitMidiEvent(MidiEvent event) {
        // Defaults: record, let the arpeggiator or chords apply, and use the selected track.
        transitMidiEvent(event, true, true, mSelectedTrack);
    }

    public void transitMidiEvent(MidiEvent event, boolean record, boolean arpeggiateOrChords, int trackIndex) {
        Track track = mProject.getTrack(trackIndex);
        // Only note events of an existing track can be arpeggiated or chorded; everything else
        // falls through to playEvent.
        if (arpeggiateOrChords && track != null && (event instanceof NoteOn || event instanceof NoteOff)) {
            ChannelEvent note = (ChannelEvent) event;
            // A note-on with velocity 0 counts as a release, as MIDI senders use it that way.
            boolean on = event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0;
            if (track.getArpeggiatorMode()) {
                synchronized (mArpeggiatorNotes) {
                    // The cast to Integer makes remove drop that note value rather than the
                    // element at that index. Removing before adding keeps each note once and moves
                    // a re-pressed note to the end. That end position matters when the order is
                    // neither up nor down.
                    mArpeggiatorNotes.remove((Integer) note.getValue1());
                    if (on) {
                        mArpeggiatorNotes.add(note.getValue1());
                    }
                    // The channel of the last held or released note is the one arpeggiated notes
                    // are played on.
                    mArpeggiatorChannel = note.getChannel();
                }
                // In arpeggiator mode the key itself is not played; stepArpeggiator plays the held
                // notes on quantize ticks.
                return;
            }
            if (track.getChordsMode()) {
                // Each chord note gets the source note's velocity. A release goes through
                // chordNotes again, so with an unchanged scale and tonic it stops the same notes
                // it started.
                for (int chordNote : chordNotes(note.getValue1())) {
                    playEvent(on ? new NoteOn(0, note.getChannel(), chordNote, note.getValue2())
                            : new NoteOff(0, note.getChannel(), chordNote, note.getValue2()), record, trackIndex);
                }
                return;
            }
        }
        playEvent(event, record, trackIndex);
    }

    private void playEvent(MidiEvent event, boolean record, int trackIndex) {
        mPlayer.sendMidiMessage(event);
        // The event is always sent. It is written to the pattern only when the caller asks for
        // recording, recording is armed, the player is playing and the track exists.
        if (record && mRecording && mPlayer.isPlaying() && mProject.getTrack(trackIndex) != null) {
            recordEvent(event, trackIndex);
        }
    }

    /** Writes the event into the track's pattern of the playing sequence, at the player's tick rounded to the track's quantize. */
    private void recordEvent(MidiEvent event, int trackIndex) {
        // A sequence index outside the project's sequences records nothing.
        int sequenceIndex = mPlayer.mCurrentSequenceIndex;
        if (sequenceIndex < 0 || sequenceIndex >= mProject.getSequencesCount()) {
            return;
        }
        // The sequence holds one pattern index per track, so trackIndex picks the pattern this
        // track plays in that sequence.
        Pattern pattern = mProject.getPattern(mProject.getSequence(sequenceIndex).getPatternIndexes().get(trackIndex));
        int tickIndex = (int) mPlayer.mCurrentSequenceTickFloat;
        int quantize = mProject.getTrack(trackIndex).getQuantize();
        // step is the number of ticks per quantize step, e.g. resolution 96 with quantize 16 gives
        // 6. Quantize 0 keeps the raw tick and a one-tick step.
        int step = quantize > 0 ? mProject.getResolution() / quantize : 1;
        if (quantize > 0) {
            // Rounds to the nearest step. Tick 100 with step 6 gives round(16.67) = 17, so tick
            // 102; tick 99 gives round(16.5) = 17 as well.
            tickIndex = Math.round(tickIndex / (float) step) * step;
        }
        // The modulo wraps a tick rounded past the end back to the start, e.g. 383 with step 6
        // becomes 384, which is tick 0 of a 384-tick pattern.
        Tick tick = pattern.getTick(tickIndex % pattern.getTicksCount());
        if (event instanceof NoteOn && ((NoteOn) event).getVelocity() > 0) {
            tick.addNoteOnEvent(new MyMidiEventNoteOn(((NoteOn) event).getNoteValue(), ((NoteOn) event).getVelocity()));
        } else if (event instanceof NoteOn || event instanceof NoteOff) {
            // the player plays a tick's note-offs before its note-ons: a note shorter than a step keeps one step
            if (tick.getNoteOnEvent(((ChannelEvent) event).getValue1()) != null) {
                // A release landing on the very tick its note started, as for a tap shorter than
                // half a step, moves one step later. E.g. a note-on and note-off both quantized to
                // tick 102 put the note-off on 108.
                tick = pattern.getTick((tickIndex + step) % pattern.getTicksCount());
            }
            tick.addNoteOffEvent(new MyMidiEventNoteOff(((ChannelEvent) event).getValue1(), ((ChannelEvent) event).getValue2()));
        } else if (event instanceof Controller) {
            tick.addControllerEvent(new MyMidiEventController(((Controller) event).getControllerType(), ((Controller) event).getValue()));
        } else if (event instanceof PitchBend) {
            PitchBend pitchBend = (PitchBend) event;
            int lsb = pitchBend.getLeastSignificantBits();
            int msb = pitchBend.getMostSignificantBits();
            // Keeps the 14-bit value along with its two 7-bit halves: msb 64 and lsb 0 give 64 <<
            // 7 = 8192.
            tick.addPitchBendEvent(new MyMidiEventPitchBend((msb << 7) | lsb, lsb, msb));
        }
    }

    /** The triad of the project's scale built on the note, or the note alone when it is out of the scale. */
    private List<Integer> chordNotes(int note) {
        // Works in semitones. degree is the note's distance above the tonic within one octave, and
        // the triad takes the scale entries 0, 2 and 4 places up from the note's own entry.
        int[] intervals = mProject.getScaleIntervals();
        // Adding 120 keeps the left side non-negative for notes below the tonic, e.g. note 0 with
        // tonic 2 gives (0 - 2 + 120) % 12 = 10.
        int degree = (note - mProject.getScaleTonic() + 120) % 12;
        int octaveBase = note - degree;
        for (int i = 0; i < intervals.length; i++) {
            if (intervals[i] == degree) {
                List<Integer> notes = new ArrayList<>();
                for (int step = 0; step <= 4; step += 2) {
                    int index = i + step;
                    // Entries past the scale's end wrap to its start one octave up. With the major
                    // intervals and tonic 0, note 62 gives 62, 65, 69. Note 71 (index 6) gives 71,
                    // then index 8 gives 60 + 2 + 12 = 74 and index 10 gives 60 + 5 + 12 = 77.
                    int chordNote = octaveBase + intervals[index % intervals.length] + 12 * (index / intervals.length);
                    // Chord notes above 127 are dropped, so a high note can give fewer than three
                    // notes.
                    if (chordNote < 128) {
                        notes.add(chordNote);
                    }
                }
                return notes;
            }
        }
        // A note off the scale, e.g. 61 with the major intervals and tonic 0, is played alone.
        return Collections.singletonList(note);
    }

    public void setArpeggiatorMode(boolean arpeggiatorMode) {
        Track track = mProject.getTrack(mSelectedTrack);
        if (track == null) {
            return;
        }
        track.setArpeggiatorMode(arpeggiatorMode);
        // Turning the arpeggiator off forgets the held notes and releases the note it is sounding.
        if (!arpeggiatorMode) {
            synchronized (mArpeggiatorNotes) {
                mArpeggiatorNotes.clear();
            }
            stopArpeggiatorNote();
        }
    }

    public void setChordsMode(boolean chordsMode) {
        Track track = mProject.getTrack(mSelectedTrack);
        if (track != null) {
            track.setChordsMode(chordsMode);
        }
    }

    /** One arpeggiator step, on each quantize tick: the next held note in the track's order over its octaves. */
    private void stepArpeggiator() {
        // Runs on every quantize tick of the player, but does nothing unless the selected track is
        // in arpeggiator mode.
        Track track = mProject.getTrack(mSelectedTrack);
        if (track == null || !track.getArpeggiatorMode()) {
            return;
        }
        List<Integer> notes;
        synchronized (mArpeggiatorNotes) {
            // A copy is taken under the list's lock, so the sorting below never reorders the
            // shared list.
            notes = new ArrayList<>(mArpeggiatorNotes);
        }
        // The previous step's note is released before the next is chosen, even when no notes are
        // held any more, so nothing is left sounding after the keys go up.
        stopArpeggiatorNote();
        if (notes.isEmpty()) {
            return;
        }
        if (track.getArpeggiatorOrder() == Track.ARPEGGIATOR_ORDER_UP) {
            Collections.sort(notes);
        } else if (track.getArpeggiatorOrder() == Track.ARPEGGIATOR_ORDER_DOWN) {
            Collections.sort(notes, Collections.reverseOrder());
        }
        // The cycle has notes × octaves steps. With held notes 60, 64 and 67, order up and 2
        // octaves, the steps play 60, 64, 67, 72, 76, 79, then repeat.
        int octaves = Math.max(1, track.getArpeggiatorOctave());
        int step = mArpeggiatorStep++ % (notes.size() * octaves);
        int octave = step / notes.size();
        if (track.getArpeggiatorOrder() == Track.ARPEGGIATOR_ORDER_DOWN) {
            // Down goes below the held notes: the same three notes give 67, 64, 60, 55, 52, 48.
            octave = -octave;
        }
        mArpeggiatorPlayingNote = notes.get(step % notes.size()) + 12 * octave;
        // A note outside 0..127 is skipped for this step but still kept in
        // mArpeggiatorPlayingNote. stopArpeggiatorNote checks the same range, so no note-off goes
        // out for it.
        if (mArpeggiatorPlayingNote >= 0 && mArpeggiatorPlayingNote < 128) {
            // Arpeggiated notes are played at velocity 127 and recorded on the selected track like
            // pad notes.
            playEvent(new NoteOn(0, mArpeggiatorChannel, mArpeggiatorPlayingNote, 127), true, mSelectedTrack);
        }
        // On each step that has held notes, the arpeggiator button of every pads screen found by
        // tag is animated.
        Fragment drums = findFragment("drum_pads_fragment");
        if (drums != null) {
            ((DrumPadsFragment) drums).animArpeggiatorButton();
        }
        Fragment pads = findFragment("notes_pads_fragment");
        if (pads != null) {
            ((NotesPadsFragment) pads).animArpeggiatorButton();
        }
        Fragment samples = findFragment("samples_pads_fragment");
        if (samples != null) {
            ((SamplesPadsFragment) samples).animArpeggiatorButton();
        }
    }

    private void stopArpeggiatorNote() {
        // The field is reset to -1 whether or not a note-off was sent, marking that nothing is
        // sounding.
        if (mArpeggiatorPlayingNote >= 0 && mArpeggiatorPlayingNote < 128) {
            playEvent(new NoteOff(0, mArpeggiatorChannel, mArpeggiatorPlayingNote, 127), true, mSelectedTrack);
        }
        mArpeggiatorPlayingNote = -1;
    }

    // =========================================
    // ==  Projects
    // =========================================

    private Project newProject(String soundfontPath, int bpm, int scaleTonic, int[] scaleIntervals, int bars, String artist, String title) {
        // Every new project uses the fixed resolution and track count above.
        Project project = new Project(PROJECT_RESOLUTION, bpm, PROJECT_TRACKS_COUNT, soundfontPath, scaleTonic, scaleIntervals, bars, artist, title);
        project.getTrack(0).setMsbBankNumber(128); // the drum track plays the soundfont's drum kits
        return project;
    }

    public void createNewProject(String soundfontPath, int bpm, int scaleTonic, int[] scaleIntervals, int sequencesDefaultNumberOfBar, String artist, String title) {
        // Playback is stopped before the swap, as loadProject also does.
        mPlayer.stopPlaying();
        setProject(newProject(soundfontPath, bpm, scaleTonic, scaleIntervals, sequencesDefaultNumberOfBar, artist, title), null);
    }

    private void setProject(Project project, String fileName) {
        mProject = project;
        // Selections are reset because indexes from the old project may not exist in the new one.
        mSelectedTrack = 0;
        mSelectedSequenceIndex = 0;
        mSoloTrackIndex = -1;
        mCurrentProjectFileName = fileName;
        mPlayer.setBpm(mProject.getBpm());
        // Only track 0's soundfont is handed to the player. When none is set, the default
        // soundfont file in the app's external files folder is used; if that folder is
        // unavailable, the null path is passed on.
        String soundfontPath = mProject.getSoundfontPath(0);
        File appFolder = getExternalFilesDir(null);
        if (soundfontPath == null && appFolder != null) {
            soundfontPath = appFolder.getPath() + "/" + MyPlayer.DEFAULT_SOUNDFONT_FILENAME;
        }
        mPlayer.setSoundfont(soundfontPath, false);
        MainActivityDrawerUtils.INSTANCE.refreshProjectTitleTextView(this);
        refreshProjectArtistTextView();
        refreshBpmTextView();
        MainActivityToolbarUtils.INSTANCE.refreshSequencesSpinner(this, toolbar);
        if (findFragment("projects_fragment") != null) {
            // the projects screen pops itself after a load, bringing back the screen below it: the pads come after that pop
            new Handler(Looper.getMainLooper()).post(() -> FragmentUtils.INSTANCE.showInitFragment(this));
        } else {
            FragmentUtils.INSTANCE.showInitFragment(this);
        }
    }

    private File projectsFolder() {
        return new File(Environment.getExternalStorageDirectory(), getString(R.string.external_storage_folder));
    }

    /** Saves the project as a zip holding the serialized Project, in the projects folder. */
    public boolean saveCurrentProjectToExternalStorage(String fileName) {
        File folder = projectsFolder();
        folder.mkdirs();
        // The zip holds a single entry named project, and try-with-resources closes the zip
        // afterwards.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, fileName)))) {
            zip.putNextEntry(new ZipEntry("project"));
            // The ObjectOutputStream is never closed on its own. flush pushes its buffered bytes
            // into the entry before closeEntry, so the entry is not left short.
            ObjectOutputStream out = new ObjectOutputStream(zip);
            out.writeObject(mProject);
            out.flush();
            zip.closeEntry();
            Toast.makeText(this, getString(R.string.project_saved, fileName), Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException e) {
            Log.e("MainActivity", "saveCurrentProjectToExternalStorage", e);
            Toast.makeText(this, getString(R.string.project_not_saved, fileName), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public boolean loadZipProject(String path, String fileName) {
        // Only the first entry is read, whatever its name; a zip with no entries fails.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            if (zip.getNextEntry() == null) {
                return false;
            }
            return loadProject(projectInputStream(zip), fileName);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d("MainActivity", "loadZipProject " + path + ": " + e);
            return false;
        }
    }

    /** The legacy format: the plain serialized Project, in the projects folder. */
    public boolean loadProjectFromExternalStorage(String fileName) {
        // Reads the file straight from the projects folder, with no zip around it.
        try (ObjectInputStream in = projectInputStream(new FileInputStream(new File(projectsFolder(), fileName)))) {
            return loadProject(in, fileName);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d("MainActivity", "loadProjectFromExternalStorage " + fileName + ": " + e);
            return false;
        }
    }

    /** The classes a project is made of, beside its own package: nothing else is read from a project file. */
    private static final List<String> PROJECT_JDK_CLASSES = Arrays.asList(
            "java.util.ArrayList", "java.lang.Integer", "java.lang.Boolean", "java.lang.Number", "java.lang.String", "I", "Z");

    private static ObjectInputStream projectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceAll("^\\[+L?|;$", "");
                // Any other class name makes the whole read fail before that class is resolved.
                if (!name.startsWith("net.raltenix.midisequencer.project.") && !PROJECT_JDK_CLASSES.contains(name)) {
                    throw new InvalidClassException(desc.getName(), "not a project class");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private boolean loadProject(ObjectInputStream in, String fileName) throws IOException, ClassNotFoundException {
        // A file holding some other project-package object makes this cast throw
        // ClassCastException, which both callers catch.
        Project project = (Project) in.readObject();
        // checkVersion runs before playback stops or anything is replaced, so an exception from it
        // leaves the current project in place.
        project.checkVersion();
        mPlayer.stopPlaying();
        setProject(project, fileName);
        return true;
    }

    // =========================================
    // ==  Storage permission
    // =========================================

    public boolean isStoragePermissionGranted(boolean request) {
        // Only the write permission is checked, while both read and write are requested. With
        // request true the user is asked when it is missing, and the return value is the state
        // before that request.
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted && request) {
            requestPermissionsStorage();
        }
        return granted;
    }

    public void requestPermissionsStorage() {
        requestPermissionsStorage(PERMISSIONS_REQUEST_STORAGE);
    }

    public void requestPermissionsStorage(int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and results are not examined; the permission is checked again, and a
        // toast explains when it is still missing.
        if (!isStoragePermissionGranted(false)) {
            Toast.makeText(this, R.string.storage_permission_needed, Toast.LENGTH_LONG).show();
        }
    }

    // =========================================
    // ==  MIDI devices
    // =========================================

    private void setupMidi() {
        // Without the platform MIDI feature, mMidiManager and the callback stay null, and the
        // connect paths of the two setMidi methods skip opening.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            return;
        }
        mMidiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
        if (mMidiManager == null) {
            return;
        }
        // Devices already attached are listed once here; later arrivals and removals come through
        // the callback.
        for (MidiDeviceInfo info : mMidiManager.getDevices()) {
            addMidiDevice(info);
        }
        mMidiDeviceCallback = new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(MidiDeviceInfo info) {
                addMidiDevice(info);
                refreshMidiConnectionsFragment();
            }

            @Override
            public void onDeviceRemoved(MidiDeviceInfo info) {
                // A removed device is first disconnected both ways, which closes its ports and the
                // shared MidiDevice. It is then marked dead and dropped from the list.
                MyMidiDeviceStatus status = findMidiDevice(info.getId());
                if (status != null) {
                    setMidiInputConnected(status, false);
                    setMidiOutputConnected(status, false);
                    status.setAlive(false);
                    mMidiDevices.remove(status);
                }
                refreshMidiConnectionsFragment();
            }
        };
        // The callback runs on the main looper, so list changes and the connections screen refresh
        // happen on the UI thread.
        mMidiManager.registerDeviceCallback(mMidiDeviceCallback, new Handler(Looper.getMainLooper()));
    }

    private void addMidiDevice(MidiDeviceInfo info) {
        String name = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
        // A device without a name property shows as MIDI followed by its id.
        mMidiDevices.add(new MyMidiDeviceStatus(info.getId(), name != null ? name : "MIDI " + info.getId()));
    }

    MyMidiDeviceStatus findMidiDevice(int deviceId) {
        for (MyMidiDeviceStatus status : mMidiDevices) {
            // Matches on the platform device id; returns null when the device is not listed.
            if (status.DeviceId == deviceId) {
                return status;
            }
        }
        return null;
    }

    private void refreshMidiConnectionsFragment() {
        MidiConnectionsFragment fragment = (MidiConnectionsFragment) findFragment("midi_connections_fragment");
        if (fragment != null) {
            fragment.refreshDevices();
        }
    }

    /** Opens the device once: its input and output ports share it. */
    private void openMidiDevice(MyMidiDeviceStatus status, MidiManager.OnDeviceOpenedListener listener) {
        // An already opened device is reused at once, so its second port does not open the device
        // again.
        for (MidiDevice device : mOpenedMidiDevices) {
            if (device.getInfo().getId() == status.DeviceId) {
                listener.onDeviceOpened(device);
                return;
            }
        }
        for (MidiDeviceInfo info : mMidiManager.getDevices()) {
            if (info.getId() == status.DeviceId) {
                // Opening is asynchronous. The device is stored and the listener called on the
                // main looper only if opening succeeded; a failed open calls nothing.
                mMidiManager.openDevice(info, device -> {
                    if (device != null) {
                        mOpenedMidiDevices.add(device);
                        listener.onDeviceOpened(device);
                    }
                }, new Handler(Looper.getMainLooper()));
            }
        }
    }

    /** Receives the device's messages (its output port) into the app. */
    void setMidiInputConnected(MyMidiDeviceStatus status, boolean connected) {
        // The app's input is the device's output port 0. Nothing opens if a port is already open
        // or MIDI is unavailable, and a device without output ports opens with no port.
        if (connected && status.getOpenedOutputPort() == null && mMidiManager != null) {
            openMidiDevice(status, device -> {
                MidiOutputPort port = device.getInfo().getOutputPortCount() > 0 ? device.openOutputPort(0) : null;
                if (port != null) {
                    port.connect(new MidiInputReceiver(status));
                    status.setOpenedOutputPort(port);
                }
            });
        } else if (!connected && status.getOpenedOutputPort() != null) {
            closeQuietly(status.getOpenedOutputPort());
            status.setOpenedOutputPort(null);
            closeMidiDeviceIfUnused(status);
        }
        // The connected flag is set right away, while the port itself is stored later in the open
        // callback.
        status.setInputConnected(connected);
    }

    /** Sends the app's messages to the device (its input port). */
    void setMidiOutputConnected(MyMidiDeviceStatus status, boolean connected) {
        // The app's output is the device's input port 0, stored so sendMidiInputsEvent can send to
        // it.
        if (connected && status.getOpenedInputPort() == null && mMidiManager != null) {
            openMidiDevice(status, device -> {
                if (device.getInfo().getInputPortCount() > 0) {
                    status.setOpenedInputPort(device.openInputPort(0));
                }
            });
        } else if (!connected && status.getOpenedInputPort() != null) {
            closeQuietly(status.getOpenedInputPort());
            status.setOpenedInputPort(null);
            closeMidiDeviceIfUnused(status);
        }
        status.setOutputConnected(connected);
    }

    private void closeMidiDeviceIfUnused(MyMidiDeviceStatus status) {
        // The MidiDevice is closed only when neither of its ports is still open. Removing while
        // iterating works because the copy-on-write iterator walks a snapshot.
        if (status.getOpenedInputPort() == null && status.getOpenedOutputPort() == null) {
            for (MidiDevice device : mOpenedMidiDevices) {
                if (device.getInfo().getId() == status.DeviceId) {
                    closeQuietly(device);
                    mOpenedMidiDevices.remove(device);
                }
            }
        }
    }

    /**
     * Close failures are only logged, so shutdown and disconnects carry on.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.d("MainActivity", "close: " + e);
        }
    }

    /** Every message the app plays goes to the connected devices; only to the preferred ones when there are. */
    public void sendMidiInputsEvent(MidiTools.Buffer buffer) {
        // If any device with an open port is marked preferred output, only preferred devices
        // receive; otherwise every device with an open port does.
        boolean preferredOnly = false;
        for (MyMidiDeviceStatus status : mMidiDevices) {
            preferredOnly |= status.getOpenedInputPort() != null && status.getPreferredOutput();
        }
        for (MyMidiDeviceStatus status : mMidiDevices) {
            MidiInputPort port = status.getOpenedInputPort();
            if (port != null && (!preferredOnly || status.getPreferredOutput())) {
                // A send failure on one device is logged, and the loop goes on to the others.
                try {
                    // a system realtime message (clock, start, stop) is one byte
                    port.send(buffer.getBuffer(), 0, (buffer.getBuffer()[0] & 0xFF) >= 0xF8 ? 1 : buffer.getSize());
                } catch (IOException e) {
                    Log.d("MainActivity", "sendMidiInputsEvent: " + e);
                }
            }
        }
    }

    /** Decodes a device's bytes (running status included) into events, handed to the main thread. */
    class MidiInputReceiver extends MidiReceiver {
        /**
         * The device the bytes come from, used for its channel filter and preferred-input flag;
         * null skips both checks.
         */
        private final MyMidiDeviceStatus mDevice;
        /**
         * Last channel status byte, or 0 after a system common status, so its data bytes are
         * ignored.
         */
        private int mRunningStatus = 0;
        /**
         * Data bytes of the message being assembled; no decoded type needs more than two.
         */
        private final int[] mData = new int[2];
        private int mDataCount = 0;

        MidiInputReceiver(MyMidiDeviceStatus device) {
            mDevice = device;
        }

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            // Bytes may arrive split or packed across calls; the state fields carry a
            // half-received message over to the next call.
            for (int i = offset; i < offset + count; i++) {
                int b = msg[i] & 0xFF;
                // Realtime bytes can sit between a message's data bytes. They are posted at once
                // without touching the running status or the collected data.
                if (b >= 0xF8) {
                    post(new ExpandedEvent(0, b, b >> 4, 0x0F, 0, 0));
                } else if (b >= 0x80) {
                    // A new status drops any partial data. Channel statuses 0x80 to 0xEF become
                    // the running status; system common 0xF0 to 0xF7 clears it.
                    mRunningStatus = b < 0xF0 ? b : 0;
                    mDataCount = 0;
                } else if (mRunningStatus != 0) {
                    mData[mDataCount++] = b;
                    int type = mRunningStatus & 0xF0;
                    // Program change and channel pressure take one data byte, the rest take two.
                    // After a full message the count resets but the status stays, so 90 3C 64 3C
                    // 00 gives note-on 60 velocity 100, then note-on 60 velocity 0.
                    if (mDataCount == (type == 0xC0 || type == 0xD0 ? 1 : 2)) {
                        mDataCount = 0;
                        decode(type, mRunningStatus & 0x0F);
                    }
                }
            }
        }

        private void decode(int type, int channel) {
            // Channels the device's filter does not pass are dropped before any event is built.
            if (mDevice != null && !mDevice.getFiltersChannel(channel)) {
                return;
            }
            // Only these five types become events; polyphonic and channel pressure are parsed for
            // their length and then ignored. Pitch bend takes the first data byte as least
            // significant and the second as most significant, the MIDI byte order.
            switch (type) {
                case 0x80: post(new NoteOff(0, channel, mData[0], mData[1])); break;
                case 0x90: post(new NoteOn(0, channel, mData[0], mData[1])); break;
                case 0xB0: post(new Controller(0, channel, mData[0], mData[1])); break;
                case 0xC0: post(new ProgramChange(0, 0, channel, mData[0])); break;
                case 0xE0: post(new PitchBend(0, channel, mData[0], mData[1])); break;
            }
        }

        private void post(MidiEvent event) {
            // Runs on the receiving thread. If any connected input device is marked preferred,
            // only events from preferred devices go on; otherwise events from every device do.
            boolean preferredOnly = false;
            for (MyMidiDeviceStatus status : mMidiDevices) {
                preferredOnly |= status.InputConnected && status.getPreferredInput();
            }
            if (!preferredOnly || (mDevice != null && mDevice.getPreferredInput())) {
                // Handed to the UI thread, where project state and fragments are touched.
                runOnUiThread(() -> onMidiInputEvent(event));
            }
        }
    }

    private void onMidiInputEvent(MidiEvent event) {
        // The inputs viewer sees each event as received, before controller mapping or channel
        // changes.
        MidiInputsViewerDialogFragment viewer = (MidiInputsViewerDialogFragment) findFragment(MidiInputsViewerDialogFragment.TAG);
        if (viewer != null) {
            viewer.addEvent(event);
        }
        // System realtime messages only drive the clock and are not passed on to transitMidiEvent.
        if (event instanceof ExpandedEvent) {
            onMidiClockEvent(((ExpandedEvent) event).getId());
            return;
        }
        if (event instanceof Controller) {
            Controller controller = (Controller) event;
            ProjectMidiInputsMapping.ProjectMidiControllerMapping mapping =
                    mProject.mMidiInputsMapping.getControllersMapping(controller.getControllerType());
            // A mapping's type or channel replaces the incoming one only when it is 0 or more, so
            // -1 keeps the original.
            int type = mapping != null && mapping.mType >= 0 ? mapping.mType : controller.getControllerType();
            // A controller bound to an action is consumed and neither sent nor recorded.
            if (performControllerAction(type, controller.getValue())) {
                return;
            }
            int channel = mapping != null && mapping.mChannel >= 0 ? mapping.mChannel : controller.getChannel();
            event = new Controller(0, channel, type, controller.getValue());
        }
        Track track = mProject.getTrack(mSelectedTrack);
        // With channel mapping on, the event moves to the selected track's channel and goes
        // through the arpeggiator, chords and recording. Otherwise it is only sent on its own
        // channel and never recorded.
        if (mProject.mMidiInputsMapping.mapEventsChannelsToCurrentTrackChannel() && track != null) {
            transitMidiEvent(withChannel(event, track.getChannel()));
        } else {
            transitMidiEvent(event, false, false, -1);
        }
    }

    /**
     * Rebuilds the event on the new channel, keeping its data; other event types come back
     * unchanged.
     */
    private static MidiEvent withChannel(MidiEvent event, int channel) {
        if (event instanceof NoteOn) {
            return new NoteOn(0, channel, ((NoteOn) event).getNoteValue(), ((NoteOn) event).getVelocity());
        } else if (event instanceof NoteOff) {
            return new NoteOff(0, channel, ((NoteOff) event).getNoteValue(), ((NoteOff) event).getVelocity());
        } else if (event instanceof Controller) {
            return new Controller(0, channel, ((Controller) event).getControllerType(), ((Controller) event).getValue());
        } else if (event instanceof PitchBend) {
            return new PitchBend(0, channel, ((PitchBend) event).getLeastSignificantBits(), ((PitchBend) event).getMostSignificantBits());
        } else if (event instanceof ProgramChange) {
            return new ProgramChange(0, 0, channel, ((ProgramChange) event).getProgramNumber());
        }
        return event;
    }

    private void onMidiClockEvent(int id) {
        // External clock is ignored unless the project's MIDI settings enable it.
        if (!mProject.mMidiSettings.getInputsSendClockEvents()) {
            return;
        }
        // 0xF8 is a clock tick, 0xFA is start (a second flag of true is passed to startPlaying),
        // and 0xFC is stop with panic; other realtime bytes do nothing.
        if (id == 0xF8) {
            mPlayer.addClockEvent();
        } else if (id == 0xFA) {
            mPlayer.startPlaying(false, true);
            showStopButton(true);
        } else if (id == 0xFC) {
            stopPlayer();
        }
    }

    /** The ★ actions of EnumMidiController, run when their controller is pressed (value > 0). */
    private boolean performControllerAction(int type, int value) {
        // Returns true when the type names an action. This consumes the controller even on release
        // (value 0), so a button's release does not reach the player.
        Track track = mProject.getTrack(mSelectedTrack);
        switch (type) {
            case 3:
                if (value > 0) mPlayer.setMetronomeEnable(!mPlayer.getMetronomeEnable());
                return true;
            case 14:
                if (value > 0 && track != null) {
                    track.setMute(!track.isMute());
                    refreshTracksViews();
                }
                return true;
            case 15:
                if (value > 0) {
                    // Solo toggles: soloing the selected track when it is already solo clears the
                    // solo to -1.
                    mSoloTrackIndex = mSoloTrackIndex == mSelectedTrack ? -1 : mSelectedTrack;
                    refreshTracksViews();
                }
                return true;
            // Tempo follows the controller value directly, so 0 to 127 sets 60 to 187 bpm; it acts
            // on any value, including 0.
            case 109:
                setBpm(60 + value);
                refreshBpmTextView();
                return true;
            case 110:
            case 111:
                // Previous or next track and sequence; selectTrack and selectSequence ignore a
                // step past either end.
                if (value > 0) selectTrack(mSelectedTrack + (type == 110 ? -1 : 1));
                return true;
            case 114:
            case 115:
                if (value > 0) selectSequence(mSelectedSequenceIndex + (type == 114 ? -1 : 1));
                return true;
            case 116:
                if (value > 0) stopPlayer();
                return true;
            case 117:
                if (value > 0) startPlayer(false);
                return true;
            case 118:
                if (value > 0) {
                    mRecording = !mRecording;
                    findViewById(R.id.recordButton).setSelected(mRecording);
                }
                return true;
        }
        return false;
    }

    private void selectTrack(int trackIndex) {
        if (trackIndex < 0 || trackIndex >= mProject.getTracksCount()) {
            return;
        }
        TrackSelectFragment trackSelect = (TrackSelectFragment) findFragment("track_select_fragment");
        // When the track selector is shown, the selection goes through it; otherwise only
        // mSelectedTrack changes.
        if (trackSelect != null) {
            trackSelect.selectTrack(trackIndex);
        } else {
            mSelectedTrack = trackIndex;
        }
    }

    private void selectSequence(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= mProject.getSequencesCount()) {
            return;
        }
        // The pads are refreshed after the spinner moves to the new index.
        mSelectedSequenceIndex = sequenceIndex;
        refreshSequencesSpinnerSelection();
        refreshPadsFragment();
    }
}
