/*
 * Dialog with three spinners: the source controller, the target it maps to, and the channel.
 * Picking a controller loads its ProjectMidiControllerMapping into the other two spinners.
 * Changing either of those writes into that mapping object in the current project at once. The
 * host must be MainActivity, since onCreate casts to it.
 */
package net.raltenix.midisequencer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.midisequencer.enums.EnumMidiController;
import net.raltenix.midisequencer.project.ProjectMidiInputsMapping;

/** Maps an incoming controller number to a target (a controller or a ★ action) and a channel, in the mapping the MIDI receiver reads. */
public class MidiControllerMappingDialogFragment extends DialogFragment {

    public static final String TAG = "midi_controller_mapping_dialog_fragment";

    private MainActivity mActivity;
    private Spinner mControllerSpinner;
    private Spinner mTargetSpinner;
    private Spinner mChannelSpinner;
    /**
     * Parallel to the target spinner's items: position p shows targets[p] and stores
     * mTargetTypes[p].
     */
    private final List<Integer> mTargetTypes = new ArrayList<>(); // -1 (none), then the displayed controllers
    /**
     * Positions last shown in the target and channel spinners; the listener compares against them
     * to ignore selections set by code.
     */
    private int mShownTarget;
    private int mShownChannel;

    static MidiControllerMappingDialogFragment newInstance() {
        MidiControllerMappingDialogFragment fragment = new MidiControllerMappingDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Theme 0 leaves the default dialog theme in place.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog gets its content, which onCreateView
        // precedes.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_fragment_midi_controller_mapping, container, false);
        mControllerSpinner = rootView.findViewById(R.id.controllerSpinner);
        mTargetSpinner = rootView.findViewById(R.id.targetSpinner);
        mChannelSpinner = rootView.findViewById(R.id.channelSpinner);

        List<String> controllers = new ArrayList<>();
        List<String> targets = new ArrayList<>();
        targets.add("-");
        mTargetTypes.add(-1);
        for (EnumMidiController controller : EnumMidiController.values()) {
            // Every controller is offered as a source, labelled with its index and title; only
            // those with display set become targets.
            controllers.add(controller.index + " " + controller.title);
            if (controller.display) {
                targets.add(controller.title);
                mTargetTypes.add(controller.index);
            }
        }
        // Channels are stored 0..15 and shown 1..16
        List<String> channels = new ArrayList<>();
        channels.add("-");
        for (int i = 1; i <= 16; i++) {
            channels.add(String.valueOf(i));
        }
        mControllerSpinner.setAdapter(new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, controllers));
        mTargetSpinner.setAdapter(new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, targets));
        mChannelSpinner.setAdapter(new ArrayAdapter<>(mActivity, R.layout.spinner_flat_item, channels));
        // The spinners can still report these code-set selections after the listener is attached;
        // the mShown checks absorb them.
        showMapping();

        // Only a pick written by the user changes the mapping (a target that is not listed shows as "-" and is kept)
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if (parent == mControllerSpinner) {
                    // Switching controller only refreshes the other two spinners; their follow-up
                    // callbacks match the mShown values and write nothing.
                    showMapping();
                } else if (parent == mTargetSpinner && position != mShownTarget) {
                    mShownTarget = position;
                    // Position 0 stores -1, clearing the target.
                    mapping().mType = mTargetTypes.get(position);
                } else if (parent == mChannelSpinner && position != mShownChannel) {
                    mShownChannel = position;
                    // Position 0 ("-") stores -1; position 1, labelled 1, stores channel 0.
                    mapping().mChannel = position - 1;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        };
        mControllerSpinner.setOnItemSelectedListener(listener);
        mTargetSpinner.setOnItemSelectedListener(listener);
        mChannelSpinner.setOnItemSelectedListener(listener);
        return rootView;
    }

    private ProjectMidiInputsMapping.ProjectMidiControllerMapping mapping() {
        // Looked up by the controller spinner's position; callers change the returned object in
        // place.
        return mActivity.mProject.mMidiInputsMapping.getControllersMapping(mControllerSpinner.getSelectedItemPosition());
    }

    /** Shows the selected controller's target and channel. */
    private void showMapping() {
        // indexOf gives -1 for an unlisted type, which is clamped to position 0.
        mShownTarget = Math.max(0, mTargetTypes.indexOf(mapping().mType));
        // Channel -1 shows at position 0 ("-"), channel 0 at 1, and channel 15 at 16.
        mShownChannel = mapping().mChannel + 1;
        mTargetSpinner.setSelection(mShownTarget);
        mChannelSpinner.setSelection(mShownChannel);
    }
}
