/*
 * Builds a Standard MIDI file from the project held by the host MainActivity, writes it under an
 * app folder on external storage, and then offers to open the file or its folder. The name field
 * starts as the project file name without its extension. A text watcher swaps any slash for a
 * space and rechecks whether the target file exists, and that check decides whether Export or
 * Replace is shown. Both buttons run SaveFile, which lays the sequencer's sequences end to end
 * into one conductor track plus one track per project track, writes the file and calls
 * exportFinished. That call records the path the two open buttons later read, so those buttons
 * only work after a successful export.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.PitchBend;
import net.raltenix.midi.event.ProgramChange;
import net.raltenix.midi.event.meta.Tempo;
import net.raltenix.midi.event.meta.TimeSignature;
import net.raltenix.midi.event.meta.TrackName;
import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Sequence;
import net.raltenix.midisequencer.project.SequencerSequence;
import net.raltenix.midisequencer.project.Tick;
import net.raltenix.midisequencer.project.Track;

public class ExportMidiDialogFragment extends DialogFragment {

    public static final String TAG = "export_midi_fragment";

    /**
     * Null until exportFinished stores the written file's path; the open-file and open-folder
     * handlers build a File from it.
     */
    private String mExportedFilePath;

    /**
     * Cast from getActivity() in onCreate, so the host must be a MainActivity or the cast throws;
     * the project and current file name are read from it.
     */
    private MainActivity mActivity;

    private View mRootView;
    private LinearLayout mSettingsLayout;
    private EditText mExportNameEditText;
    private TextView mFileExistsTextView;

    private Button mExportButton;
    private Button mReplaceButton;

    /**
     * The arguments bundle stays empty: the dialog takes all its input from the host activity, not
     * from arguments.
     */
    static ExportMidiDialogFragment newInstance() {
        ExportMidiDialogFragment f = new ExportMidiDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity)getActivity();

        // A theme of 0 keeps the default theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment creates its Dialog before onCreateView, so getDialog() is non-null here;
        // the title bar is dropped because the layout supplies its own title view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mRootView = inflater.inflate(R.layout.dialog_fragment_export_midi, container, false);
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.dialogTitleTextView);
        titleTextView.setText(R.string.export_midi);

        mSettingsLayout = (LinearLayout)mRootView.findViewById(R.id.settingsLayout);
        mFileExistsTextView = (TextView)mRootView.findViewById(R.id.fileExistsTextView);
        mExportNameEditText = (EditText) mRootView.findViewById(R.id.exportNameEditText);

        // String.replace removes every occurrence of "." plus the extension, so "song.ext" becomes
        // "song". With no project file name the null leaves the field empty.
        String currentProjectNoExt = null;
        if (mActivity.mCurrentProjectFileName != null) {
            String fileExt = getString(R.string.file_extension);
            currentProjectNoExt = mActivity.mCurrentProjectFileName.replace("." + fileExt, "");
        }

        mExportNameEditText.setText(currentProjectNoExt);

        // The watcher is attached after the prefill so that setText does not fire a check before
        // the buttons are looked up below.
        mExportNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matches a forward slash or a backslash anywhere in the name; each is
                    // replaced by a space, so "a/b" becomes "a b".
                    if (s.toString().matches(".*[/\\\\].*")) {
                        String newString = s.toString().replaceAll("[/\\\\]", " ");
                        int selectionPoint = mExportNameEditText.getSelectionEnd();
                        // setText fires onTextChanged again; the new text has no separator, so
                        // that nested call runs checkFileNameExists. The length is unchanged,
                        // which lets the old cursor position be restored as is.
                        mExportNameEditText.setText(newString);
                        mExportNameEditText.setSelection(selectionPoint, selectionPoint);
                    } else {
                        checkFileNameExists();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            }
        );

        Button openFileButton = (Button)mRootView.findViewById(R.id.openFileButton);
        openFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(mExportedFilePath);

                Intent target = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus ".provider"; FileProvider throws
                // IllegalArgumentException if the file is outside the paths set up for that
                // authority.
                Uri fileUri = FileProvider.getUriForFile(mActivity,
                        mActivity.getApplicationContext().getPackageName() + ".provider",
                        file);
                target.setDataAndType(fileUri, "audio/midi");
                // Lets whichever app the user picks read the content URI without holding storage
                // permission itself.
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent intent = Intent.createChooser(target, "Choose an application to open with:");
                startActivity(intent);
            }
        });

        Button openFileFolderButton = (Button)mRootView.findViewById(R.id.openFileFolderButton);
        openFileFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(mExportedFilePath);

                Intent target = new Intent(Intent.ACTION_VIEW);
                // Same as above, but shares the parent directory of the exported file with a
                // folder MIME type.
                Uri fileUri = FileProvider.getUriForFile(mActivity,
                        mActivity.getApplicationContext().getPackageName() + ".provider",
                        file.getParentFile());
                target.setDataAndType(fileUri, "resource/folder");
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent intent = Intent.createChooser(target, "Choose an application to open the folder with:");
                startActivity(intent);
            }
        });

        // Replace and Export run the same SaveFile; only their visibility differs, as set by
        // checkFileNameExists, and writing over an existing file replaces it.
        mReplaceButton = (Button)mRootView.findViewById(R.id.replaceButton);
        mReplaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFile();
            }
        });

        mExportButton = (Button)mRootView.findViewById(R.id.exportButton);
        mExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveFile();
            }
        });

        // Sets the initial button state for the prefilled name; this must come after both buttons
        // are assigned, since the check touches them.
        checkFileNameExists();

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("bar dialog fragments");

        return dialog;
    }

    /**
     * The target path is the external storage root, then "/" and the configured folder, then the
     * name plus ".mid". The leading separator in the child name is absorbed by File, so "song"
     * resolves to <root>/<folder>/song.mid. An empty name checks for ".mid".
     */
    private void checkFileNameExists() {

        final String fileName = mExportNameEditText.getText().toString();

        File rootDir = Environment.getExternalStorageDirectory();
        String rootPath = getString(R.string.external_storage_folder);

        File rootFolder = new File(rootDir.getAbsolutePath() + "/" + rootPath);

        String destFileName = File.separator + fileName + ".mid";
        File destFile = new File(rootFolder, destFileName);

        boolean fileExists = destFile.exists();

        // If the file exists, Export is hidden and disabled while Replace and the warning are
        // shown; otherwise the reverse, so only one action button is visible at a time.
        if (fileExists) {
            mExportButton.setVisibility(View.GONE);
            mExportButton.setEnabled(false);
            mReplaceButton.setVisibility(View.VISIBLE);
            mFileExistsTextView.setVisibility(View.VISIBLE);

        } else {
            mExportButton.setVisibility(View.VISIBLE);
            mExportButton.setEnabled(true);
            mReplaceButton.setVisibility(View.GONE);
            mFileExistsTextView.setVisibility(View.GONE);
        }
    }

    private void SaveFile() {

        // The conductor track sits at index 0 of trackList, so project track i is always at index
        // i + 1. The event loops below depend on this offset.
        MidiTrack conductorTrack = new MidiTrack();
        ArrayList<MidiTrack> trackList = new ArrayList<MidiTrack>();

        // Insert tempo event in the conductor track
        Tempo tempoEvent = new Tempo();
        tempoEvent.setBpm(mActivity.mProject.getBpm());
        conductorTrack.insertEvent(tempoEvent);

        trackList.add(conductorTrack);

        // A MidiTrack is added for every index, even when getTrack returns null, so that the i + 1
        // mapping stays aligned.
        for (int trackIndex = 0; trackIndex < mActivity.mProject.getTracksCount(); trackIndex++) {
            MidiTrack track = new MidiTrack();
            trackList.add(track);

            Track projectTrack = mActivity.mProject.getTrack(trackIndex);

            if (projectTrack != null) {
                // Program change, optional track name and channel volume are all placed at tick 0
                // on the track's channel.
                ProgramChange programEvent = new ProgramChange(0, 0, projectTrack.getChannel(), projectTrack.getProgramNumber());
                trackList.get(trackList.size() - 1).insertEvent(programEvent);

                if ((projectTrack.getTitle() != null) && (projectTrack.getTitle().length() > 0)) {
                    TrackName trackName = new TrackName(0, 0, projectTrack.getTitle());
                    trackList.get(trackList.size() - 1).insertEvent(trackName);
                }

                Controller volumeEvent = new Controller(0, projectTrack.getChannel(),
                        MidiTools.CONTROL_CHANNEL_VOLUME, projectTrack.getVolume());
                trackList.get(trackList.size() - 1).insertEvent(volumeEvent);
            }
        }

        // Running tick offset at which the current sequencer entry begins.
        int startTick = 0;

        // Each sequencer entry refers to a sequence by index, so one sequence can be played more
        // than once. For durations 96 and then 192, the entries start at ticks 0, 96 and 288.
        for (int i = 0; i < mActivity.mProject.mSequencer.mSequences.size(); i++) {
            SequencerSequence sq = mActivity.mProject.mSequencer.mSequences.get(i);

            int sqIndex = mActivity.mProject.mSequencer.mSequences.get(i).mSequenceIndex;
            Sequence currentSequence = mActivity.mProject.getSequence(sqIndex);

            TimeSignature timeSignatureEvent = new TimeSignature(startTick, 0,
                    currentSequence.getTimeSignatureNumerator(),
                    currentSequence.getTimeSignatureDenominator(), 24, 8);
            // Each entry adds its own time signature event at its start tick.
            conductorTrack.insertEvent(timeSignatureEvent);

            for (int trackIndex = 0; trackIndex < mActivity.mProject.getTracksCount(); trackIndex++) {
                // Only tracks enabled for this sequencer entry get events; disabled tracks keep
                // just their tick-0 setup events.
                if (sq.getTrackEnable(trackIndex)) {
                    Track projectTrack = mActivity.mProject.getTrack(trackIndex);

                    if (projectTrack != null) {
                        // getPatternIndexes is indexed by track index, giving the pattern that
                        // this sequence plays on that track.
                        int patternIndex = currentSequence.getPatternIndexes().get(trackIndex);
                        Pattern pattern = mActivity.mProject.getPattern(patternIndex);

                        // A non-negative reference index redirects to another pattern. Only one
                        // level is followed, so a pattern that the target refers to in turn is not
                        // resolved.
                        if (pattern.getReferencePatternIndex() >= 0) {
                            patternIndex = pattern.getReferencePatternIndex();
                            pattern = mActivity.mProject.getPattern(patternIndex);
                        }

                        // The tick index is the offset from the sequence start, so with startTick
                        // 96 and tickIndex 5 every event in that tick lands at tick 101.
                        for (int tickIndex = 0; tickIndex < pattern.getTicksCount(); tickIndex++) {
                            Tick tick = pattern.getTick(tickIndex);

                            // Within a tick, events are inserted in the order controllers, pitch
                            // bends, note offs, then note ons, each on the project track's
                            // channel.
                            for (int controllerIndex = 0; controllerIndex < tick.getControllerEvents().size(); controllerIndex++) {
                                MyMidiEventController myMidiEventController = tick.getControllerEvents().get(controllerIndex);
                                Controller controllerEvent = new Controller(startTick + tickIndex, projectTrack.getChannel(),
                                        myMidiEventController.getType(), myMidiEventController.getValue());
                                trackList.get(trackIndex + 1).insertEvent(controllerEvent);
                            }

                            for (int pitchBendIndex = 0; pitchBendIndex < tick.getPitchBendEvents().size(); pitchBendIndex++) {
                                MyMidiEventPitchBend myMidiEventPitchBend = tick.getPitchBendEvents().get(pitchBendIndex);
                                PitchBend pitchBendEvent = new PitchBend(startTick + tickIndex, projectTrack.getChannel(),
                                        myMidiEventPitchBend.getLsb(), myMidiEventPitchBend.getMsb());
                                trackList.get(trackIndex + 1).insertEvent(pitchBendEvent);
                            }

                            for (int noteOffIndex = 0; noteOffIndex < tick.getNoteOffEvents().size(); noteOffIndex++) {
                                MyMidiEventNoteOff myMidiEventNoteOff = tick.getNoteOffEvents().get(noteOffIndex);
                                NoteOff noteOffEvent = new NoteOff(startTick + tickIndex, projectTrack.getChannel(),
                                        myMidiEventNoteOff.getNoteValue(), myMidiEventNoteOff.getVelocity());
                                trackList.get(trackIndex + 1).insertEvent(noteOffEvent);
                            }

                            for (int noteOnIndex = 0; noteOnIndex < tick.getNoteOnEvents().size(); noteOnIndex++) {
                                MyMidiEventNoteOn myMidiEventNoteOn = tick.getNoteOnEvents().get(noteOnIndex);
                                NoteOn noteOnEvent = new NoteOn(startTick + tickIndex, projectTrack.getChannel(),
                                        myMidiEventNoteOn.getNoteValue(), myMidiEventNoteOn.getVelocity());
                                trackList.get(trackIndex + 1).insertEvent(noteOnEvent);
                            }
                        }
                    }
                }
            }

            // Advances by the sequence's own duration whatever the pattern lengths are, so the
            // next entry starts exactly where this one's duration ends.
            startTick += currentSequence.getTicksDuration();
        }

        // Integer division: a project resolution of 96 gives 24, and 98 also gives 24.
        MidiFile midiFile = new MidiFile(mActivity.mProject.getResolution() / 4, trackList);

        File rootDir = Environment.getExternalStorageDirectory();
        String rootPath = getString(R.string.external_storage_folder);

        File rootFolder = new File(rootDir.getAbsolutePath() + "/" + rootPath);

        // Rebuilds the same path as checkFileNameExists from the current field text.
        String fileName = mExportNameEditText.getText().toString();
        String destFileName = File.separator + fileName + ".mid";
        File destFile = new File(rootFolder, destFileName);

        try {
            // mkdirs creates the folder if needed and its result is not checked; a folder that
            // cannot be created shows up as an IOException from writeToFile.
            rootFolder.mkdirs();
            midiFile.writeToFile(destFile);
            // Reached only after a successful write, so the result screen never appears for a
            // failed export.
            exportFinished(destFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the settings stay visible and a toast names the file, so the user can
            // change the name and try again.
            Toast.makeText(mActivity, getString(R.string.project_not_saved, fileName + ".mid"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the path for the open buttons, hides the settings and both action buttons, and fades
     * in the open-links and exported-file layouts with one shared Animation instance.
     */
    private void exportFinished(String filePath) {
        mExportedFilePath = filePath;

        mSettingsLayout.setVisibility(View.GONE);
        mExportButton.setVisibility(View.GONE);
        mReplaceButton.setVisibility(View.GONE);

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        LinearLayout intentsLinksLayout = (LinearLayout)mRootView.findViewById(R.id.intentsLinksLayout);
        intentsLinksLayout.setVisibility(View.VISIBLE);
        intentsLinksLayout.startAnimation(myFadeInAnimation);

        LinearLayout fileExportedLayout = (LinearLayout)mRootView.findViewById(R.id.fileExportedLayout);
        fileExportedLayout.setVisibility(View.VISIBLE);
        fileExportedLayout.startAnimation(myFadeInAnimation);
    }
}
