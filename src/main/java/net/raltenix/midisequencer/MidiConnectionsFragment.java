/*
 * Screen listing the activity's MIDI devices. Each row has input and output switches,
 * preferred-input and preferred-output boxes, and 16 channel filter boxes. Two project-wide
 * switches and buttons that open the mapping dialogs sit above the rows. Row widgets write
 * straight into the MyMidiDeviceStatus objects or call MainActivity to connect and disconnect. The
 * two switches write into the project's MIDI settings and inputs mapping. The fragment must be
 * hosted by MainActivity.
 */
package net.raltenix.midisequencer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.raltenix.midisequencer.utils.MainActivityToolbarUtils;

public class MidiConnectionsFragment extends Fragment {

    public static final String TAG = "midi_connections_fragment";

    /**
     * Set in onCreate; the cast throws ClassCastException under any other host.
     */
    private MainActivity mActivity;

    /**
     * View fields stay null until onCreateView, and both refresh methods check for that before
     * using them.
     */
    private LinearLayout mDevicesLayout;
    private TextView mNoDeviceTextView;
    private SwitchCompat mSendClockSwitch;
    private SwitchCompat mMapToCurrentTrackSwitch;

    public static MidiConnectionsFragment newInstance() {
        MidiConnectionsFragment fragment = new MidiConnectionsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_midi_connections, container, false);

        mDevicesLayout = rootView.findViewById(R.id.devicesLayout);
        mNoDeviceTextView = rootView.findViewById(R.id.noDeviceTextView);
        mSendClockSwitch = rootView.findViewById(R.id.sendClockSwitch);
        mMapToCurrentTrackSwitch = rootView.findViewById(R.id.mapToCurrentTrackSwitch);

        Button inputsViewerButton = rootView.findViewById(R.id.inputsViewerButton);
        Button loadMappingButton = rootView.findViewById(R.id.loadMappingButton);
        Button saveMappingButton = rootView.findViewById(R.id.saveMappingButton);

        // The dialogs go to the activity's manager: MainActivity looks the viewer up there to feed it events
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        inputsViewerButton.setOnClickListener(v ->
                MidiInputsViewerDialogFragment.newInstance().show(fm, MidiInputsViewerDialogFragment.TAG));
        rootView.findViewById(R.id.mapControllersButton).setOnClickListener(v ->
                MidiControllerMappingDialogFragment.newInstance().show(fm, MidiControllerMappingDialogFragment.TAG));
        loadMappingButton.setOnClickListener(v ->
                MidiInputsMappingsDialogFragment.newInstance().show(fm, MidiInputsMappingsDialogFragment.TAG));
        saveMappingButton.setOnClickListener(v ->
                SaveMidiInputsMappingDialogFragment.newInstance().show(fm, SaveMidiInputsMappingDialogFragment.TAG));

        // Called once the device layout has been found, so its null check passes.
        refreshDevices();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivityToolbarUtils.INSTANCE.showActionbarTitle(mActivity, true, getString(R.string.midi_connections));
        mActivity.showSequenceControlLayout(false);
        mActivity.showTrackSelectFragmentContainer(false);
        // Re-read on every resume, so values changed while the screen was hidden show here.
        refreshSettings();
    }

    /** Project MIDI settings; read again on resume and when a loaded mapping replaces mMidiInputsMapping. */
    void refreshSettings() {
        // Does nothing before the view exists or while no project is loaded.
        if (mSendClockSwitch == null || mActivity == null || mActivity.mProject == null) {
            return;
        }
        // The listener is removed before setChecked so that showing the stored value doesn't fire
        // it and write the value back.
        mSendClockSwitch.setOnCheckedChangeListener(null);
        mSendClockSwitch.setChecked(mActivity.mProject.mMidiSettings.getInputsSendClockEvents());
        // The lambda reads mActivity.mProject each time it fires, so it writes to whatever project
        // is loaded then.
        mSendClockSwitch.setOnCheckedChangeListener((b, checked) ->
                mActivity.mProject.mMidiSettings.setInputsSendClockEvents(checked));

        mMapToCurrentTrackSwitch.setOnCheckedChangeListener(null);
        // Same detach, set, reattach order as the clock switch.
        mMapToCurrentTrackSwitch.setChecked(mActivity.mProject.mMidiInputsMapping.mapEventsChannelsToCurrentTrackChannel());
        mMapToCurrentTrackSwitch.setOnCheckedChangeListener((b, checked) ->
                mActivity.mProject.mMidiInputsMapping.setMapEventsChannelsToCurrentTrackChannel(checked));
    }

    /** Rebuilds the device rows; MainActivity calls it when a device is added or removed. */
    public void refreshDevices() {
        if (mDevicesLayout == null || mActivity == null) {
            return;
        }
        // Old rows go with their listeners; each call rebuilds every row from the current status
        // objects.
        mDevicesLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // One row per entry of mActivity.mMidiDevices, in list order.
        for (final MyMidiDeviceStatus status : mActivity.mMidiDevices) {
            View row = inflater.inflate(R.layout.fragment_midi_connections_device, mDevicesLayout, false);

            ((TextView) row.findViewById(R.id.deviceNameTextView)).setText(status.Name);

            SwitchCompat inputSwitch = row.findViewById(R.id.inputSwitch);
            // The value is set before the listener is attached, so building a row doesn't connect
            // or disconnect the device.
            inputSwitch.setChecked(status.InputConnected);
            inputSwitch.setOnCheckedChangeListener((b, checked) -> mActivity.setMidiInputConnected(status, checked));

            SwitchCompat outputSwitch = row.findViewById(R.id.outputSwitch);
            outputSwitch.setChecked(status.OutputConnected);
            outputSwitch.setOnCheckedChangeListener((b, checked) -> mActivity.setMidiOutputConnected(status, checked));

            AppCompatCheckBox preferredInputCheckBox = row.findViewById(R.id.preferredInputCheckBox);
            preferredInputCheckBox.setChecked(status.PreferredInput);
            // Preferred flags go straight to the status object, with no call into the activity.
            preferredInputCheckBox.setOnCheckedChangeListener((b, checked) -> status.setPreferredInput(checked));

            AppCompatCheckBox preferredOutputCheckBox = row.findViewById(R.id.preferredOutputCheckBox);
            preferredOutputCheckBox.setChecked(status.PreferredOutput);
            preferredOutputCheckBox.setOnCheckedChangeListener((b, checked) -> status.setPreferredOutput(checked));

            LinearLayout channelsLayout = row.findViewById(R.id.channelsLayout);
            // Box i is labelled i + 1: channel index 0 shows as 1, and 15 as 16.
            for (int i = 0; i < 16; i++) {
                // The loop variable changes each pass, so each lambda captures this copy of it.
                final int channel = i;
                CheckBox channelCheckBox = new AppCompatCheckBox(mActivity);
                channelCheckBox.setText(String.valueOf(i + 1));
                channelCheckBox.setChecked(status.getFiltersChannel(i));
                channelCheckBox.setOnCheckedChangeListener((b, checked) -> status.setInputFiltersChannel(channel, checked));
                channelsLayout.addView(channelCheckBox);
            }

            mDevicesLayout.addView(row);
        }

        // The placeholder shows only when the list is empty; otherwise it is hidden and takes no
        // space.
        mNoDeviceTextView.setVisibility(mActivity.mMidiDevices.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
