/*
 * Edits one track of the activity's project in a dialog. Each change is written to the Track as
 * soon as it is made, with no confirm step. newInstance puts the track index in the arguments.
 * onCreate reads the index back and keeps the host MainActivity. onCreateView then fetches the
 * track and wires the title field, five spinners and the volume bar to it. Channel and volume
 * changes also go out through the activity's player. onDismiss asks the track list fragments and
 * the pads fragment to refresh so they show the new settings.
 */
package net.raltenix.midisequencer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.raltenix.midi.event.Controller;
import net.raltenix.midisequencer.adapters.SpinnerColorAdapter;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;

/** Track settings: title, channel, colour, volume, pads mode and pads display modes, edited live. */
public class TrackDialogFragment extends DialogFragment {

    public final static String TAG = "track_dialog_fragment";
    private MainActivity mActivity;
    /**
     * Zero-based index into the project's tracks; the dialog title shows it plus one, so index 0
     * reads as track 1.
     */
    private int mTrackIndex;

    /** Called with the position picked in a spinner, only when it differs from the shown one. */
    private interface OnPick { void pick(int position); }

    /**
     * The index travels in the arguments bundle rather than a constructor, so the framework can
     * restore it when it re-creates the fragment.
     */
    static TrackDialogFragment newInstance(int trackIndex) {
        TrackDialogFragment dialogFragment = new TrackDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("track_index", trackIndex);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the dialog falls back to the first track.
        mTrackIndex = getArguments() != null ? getArguments().getInt("track_index") : 0;
        // The host must be a MainActivity, since its project, player and refresh methods are used
        // throughout.
        mActivity = (MainActivity) getActivity();
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); //removes title from top
        View rootView = inflater.inflate(R.layout.dialog_fragment_track, container, false);
        final Track track = mActivity.mProject.getTrack(mTrackIndex);

        ((TextView) rootView.findViewById(R.id.dialogTitleTextView)).setText(getString(R.string.track_dialog_title, mTrackIndex + 1));
        rootView.findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
        // The close and program buttons are wired before the null check, so they still work when
        // no track exists at this index.
        rootView.findViewById(R.id.programButton).setOnClickListener(v ->
                FragmentUtils.showTrackProgramDialogFragment(mActivity, mTrackIndex, null));
        // A missing track leaves every settings control unbound.
        if (track == null) {
            return rootView;
        }

        EditText titleEditText = rootView.findViewById(R.id.trackTitleEditText);
        titleEditText.setText(track.getTitle());
        titleEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { track.setTitle(s.toString()); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // Channels are stored 0..15 and shown 1..16
        List<String> channels = new ArrayList<>();
        // Position 0 shows "1", so a spinner position equals the stored channel: channel 9 is
        // selected at position 9 and labelled 10.
        for (int i = 1; i <= 16; i++) {
            channels.add(String.valueOf(i));
        }
        // After the new channel is stored, the player is sent this track's settings so playback
        // follows it.
        bindSpinner(rootView, R.id.channelSpinner, flatAdapter(channels), track.getChannel(), position -> {
            track.setChannel(position);
            mActivity.mPlayer.sendTrackSettings(mTrackIndex, true, false);
        });

        final List<String> colors = Arrays.asList(getResources().getStringArray(R.array.bars_colors));
        SpinnerColorAdapter colorAdapter = new SpinnerColorAdapter(getActivity(), android.R.layout.simple_spinner_item, colors);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // indexOf gives -1 for a colour not in the resource array; bindSpinner then leaves the
        // spinner's own selection and keeps the track's colour.
        bindSpinner(rootView, R.id.colorSpinner, colorAdapter, colors.indexOf(track.getColor()),
                position -> track.setColor(colors.get(position)));

        SeekBar volumeSeekBar = rootView.findViewById(R.id.volumeSeekbar);
        volumeSeekBar.setProgress(track.getVolume());
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags pass this check; the setProgress above runs before the listener
                // exists anyway.
                if (fromUser) {
                    track.setVolume(progress);
                    // Each drag step also sends a channel volume controller on the track's channel
                    // with the raw progress value, so the change is heard at once.
                    mActivity.transitMidiEvent(new Controller(0, track.getChannel(), MidiTools.CONTROL_CHANNEL_VOLUME, progress), false, false, -1);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Array positions match Track.PADS_MODE_DRUMS/NOTES/SAMPLES, PADS_MODE_DRUMS_GM_* and PADS_MODE_NOTES_*
        bindSpinner(rootView, R.id.padsModeSpinner, flatAdapter(R.array.pads_modes), track.getPadsMode(), track::setPadsMode);
        bindSpinner(rootView, R.id.drumsDisplayModeSpinner, flatAdapter(R.array.drums_display_modes),
                track.getPadsDrumsDisplayMode(), track::setPadsDrumsDisplayMode);
        bindSpinner(rootView, R.id.notesDisplayModeSpinner, flatAdapter(R.array.notes_display_modes),
                track.getPadsNotesDisplayMode(), track::setPadsNotesDisplayMode);

        return rootView;
    }

    /**
     * Shared by the channel and pads spinners so they all use the same flat item layout.
     */
    private ArrayAdapter<String> flatAdapter(List<String> items) {
        return new ArrayAdapter<>(getActivity(), R.layout.spinner_flat_item, items);
    }

    private ArrayAdapter<String> flatAdapter(int arrayId) {
        return flatAdapter(Arrays.asList(getResources().getStringArray(arrayId)));
    }

    /** Sets the adapter and selection (left as is when out of range, so an unlisted value is kept until the user picks). */
    private void bindSpinner(View rootView, int spinnerId, SpinnerAdapter adapter, int selection, final OnPick onPick) {
        Spinner spinner = rootView.findViewById(spinnerId);
        spinner.setAdapter(adapter);
        // Negative or too-large stored values are not forced onto a listed item.
        final boolean inRange = selection >= 0 && selection < adapter.getCount();
        if (inRange) {
            spinner.setSelection(selection);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports its current selection once after layout, so it is remembered here
            // to drop that callback. For example, with channel 3 stored, the first callback at 3
            // is ignored and a later pick of 5 calls pick(5). An out-of-range value shows position
            // 0 and is likewise ignored until the user picks another item.
            private int mShown = inRange ? selection : 0; // the first callback re-selects this one
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (position != mShown) {
                    mShown = position;
                    onPick.pick(position);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host activity can be absent if the fragment was never attached to a MainActivity.
        if (mActivity == null) {
            return;
        }
        // Both list fragments are looked up by tag and may be absent, so each is refreshed only
        // when found.
        TrackSelectFragment trackSelectFragment = (TrackSelectFragment) mActivity.getSupportFragmentManager().findFragmentByTag("track_select_fragment");
        if (trackSelectFragment != null) {
            trackSelectFragment.refreshTracks();
        }
        TracksFragment tracksFragment = (TracksFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tracks_fragment");
        if (tracksFragment != null) {
            tracksFragment.refreshTracks();
        }
        // The pads view is refreshed because the pads mode and display modes may have changed.
        mActivity.refreshPadsFragment();
    }
}
