/*
 * Robolectric tests of MIDI input and output. Raw bytes fed to MainActivity's MidiInputReceiver
 * for a device named "Keys" are decoded and then recorded into the selected pattern, sent on to
 * the synth, turned into player actions by the controller mapping, or listed in the inputs viewer.
 * Other tests use the MIDI connections screen and its dialogs; their switches, check boxes and
 * spinners change the project's mapping and settings and the device statuses that the receiver
 * then follows. Clock output is checked by giving the device a MidiInputPort that writes to a temp
 * file.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.midi.MidiInputPort;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.ProjectMidiInputsMapping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidiDevicesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Added to mMidiDevices in start. It is the only device there, so it becomes row 0 of the
     * connections screen.
     */
    private MyMidiDeviceStatus keys;
    /**
     * Bound to keys; most tests feed their bytes through it.
     */
    private MainActivity.MidiInputReceiver keysReceiver;

    @Before
    public void start() {
        controller = AppHost.start();
        activity = controller.get();
        keys = new MyMidiDeviceStatus(1, "Keys");
        activity.mMidiDevices.add(keys);
        // MidiInputReceiver is an inner class, so it is created through the activity instance.
        keysReceiver = activity.new MidiInputReceiver(keys);
    }

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    /** The bytes as the device sends them, then the main thread runs what they were turned into. */
    private static void feed(MainActivity.MidiInputReceiver receiver, int... bytes) throws IOException {
        byte[] msg = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits: 0x90 becomes the signed byte -112, which has the same
            // bit pattern the device would send.
            msg[i] = (byte) bytes[i];
        }
        // All bytes go in one send call, so messages that share a running status arrive in a
        // single buffer.
        receiver.send(msg, 0, msg.length);
        AppHost.waitUntil(() -> true);
    }

    /** The drawer's MIDI row, on a host that has the MIDI feature. */
    private View openConnectionsScreen() {
        // Without this feature the MIDI row only shows a toast; with it, row 6 opens the
        // connections fragment.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        activity.onDrawerItemSelected(null, 6);
        AppHost.waitUntil(() -> true);
        // The fragment's root view; buttons, switches and device rows are looked up in it.
        return connectionsFragment().getView();
    }

    private MidiConnectionsFragment connectionsFragment() {
        return (MidiConnectionsFragment) activity.getSupportFragmentManager().findFragmentByTag(MidiConnectionsFragment.TAG);
    }

    /** Clicks a button of the connections screen and returns the content of the dialog it opens. */
    private View openDialog(View screen, int buttonId, String tag) {
        screen.findViewById(buttonId).performClick();
        AppHost.waitUntil(() -> true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    private View deviceRow(View screen, int index) {
        // Rows follow the order of mMidiDevices: a second device added after keys is row 1.
        return ((LinearLayout) screen.findViewById(R.id.devicesLayout)).getChildAt(index);
    }

    private List<Integer> selectedPatternNotes() {
        // The pattern of the selected sequence and track, which is where the recorder writes.
        Pattern pattern = activity.mProject.getPattern(activity.mSelectedSequenceIndex, activity.mSelectedTrack);
        List<Integer> notes = new ArrayList<>();
        // Ticks are walked in order, so notes come out by time and then in each tick's own order.
        for (int i = 0; i < pattern.getTicksCount(); i++) {
            for (MyMidiEventNoteOn noteOn : pattern.getTick(i).getNoteOnEvents()) {
                notes.add(noteOn.getNoteValue());
            }
        }
        return notes;
    }

    private List<String> viewerRows(View viewer) {
        LinearLayout events = viewer.findViewById(R.id.eventsLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < events.getChildCount(); i++) {
            View row = events.getChildAt(i);
            // Each row becomes "channel type", the form the inputsViewerListsTheReceivedEvents
            // expectations use.
            rows.add(((TextView) row.findViewById(R.id.channelTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.typeTextView)).getText());
        }
        return rows;
    }

    @Test
    public void notesWithRunningStatusAreRecordedIntoTheSelectedTrack() throws IOException {
        // The notes arrive on channel 0 and must end up in the selected track whatever its
        // channel.
        activity.mProject.mMidiInputsMapping.setMapEventsChannelsToCurrentTrackChannel(true);
        activity.findViewById(R.id.recordButton).performClick();
        activity.findViewById(R.id.playButton).performClick();
        // Playback must be past tick 20 so that recording is running when the notes arrive.
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 20);

        // One status byte 0x90 (Note On, channel 0) followed by two note/velocity pairs. 0x3C,0x64
        // is note 60 at velocity 100, and 0x3E,0x64 is note 62, which reuses the status by running
        // status.
        feed(keysReceiver, 0x90, 0x3C, 0x64, 0x3E, 0x64);

        assertEquals(List.of(60, 62), selectedPatternNotes());
    }

    @Test
    public void mappedControllerRunsItsStarActionAndAPlainControllerReachesTheSynth() throws IOException {
        // Controller 20 gets type 117; controller 7 stays unmapped.
        activity.mProject.mMidiInputsMapping.getControllersMapping(20).mType = 117; // ★ Play ★

        // Controller 7 (volume) with value 0x21 = 33 on channel 0 is unmapped, so it reaches the
        // synth unchanged and does not start the player.
        feed(keysReceiver, 0xB0, 0x07, 0x21);
        assertEquals(0x21, AppHost.synth().getCc(0, 7));
        assertFalse(activity.mPlayer.isPlaying());

        // Controller 20 (0x14) at 127 runs the Play action and starts the player.
        feed(keysReceiver, 0xB0, 0x14, 0x7F);
        assertTrue(activity.mPlayer.isPlaying());
        assertTrue(activity.findViewById(R.id.playButton).isSelected());
        // The mapped controller is used up by its action and is not passed on to the synth as
        // controller 20.
        assertNotEquals(0x7F, AppHost.synth().getCc(0, 20));
    }

    @Test
    public void inputsViewerListsTheReceivedEvents() throws IOException {
        // The viewer is opened before any bytes are fed, so it lists everything that follows.
        View viewer = openDialog(openConnectionsScreen(), R.id.inputsViewerButton, MidiInputsViewerDialogFragment.TAG);

        // Note On channel 0 (note 60, velocity 100), Controller channel 1 (7, value 33), then a
        // Timing clock byte 0xF8, which carries no channel.
        feed(keysReceiver, 0x90, 0x3C, 0x64, 0xB1, 0x07, 0x21, 0xF8);

        // Channel messages show their 0-based channel as two digits; the system real-time clock is
        // listed under 15 as Expanded with id 248, which is 0xF8.
        assertEquals(List.of(
                "00 Channel - Note On (n060, v100)",
                "01 Channel - Controller - 7 (Volume) - Val 033",
                "15 Expanded - Id 248 (Timing clock)"), viewerRows(viewer));
    }

    @Test
    public void channelUncheckedOnTheDeviceRowIsDropped() throws IOException {
        LinearLayout channels = deviceRow(openConnectionsScreen(), 0).findViewById(R.id.channelsLayout);
        // The first check box of Keys' row is channel 1, which the receiver sees as channel 0 in
        // the status byte.
        channels.getChildAt(0).performClick(); // channel 1 off

        // Volume 33 on channel 0, then volume 34 (0x22) on channel 1.
        feed(keysReceiver, 0xB0, 0x07, 0x21, 0xB1, 0x07, 0x22);

        assertFalse(((CheckBox) channels.getChildAt(0)).isChecked());
        // The event on the unchecked channel never reached the synth, while the one on channel 1
        // did.
        assertNotEquals(0x21, AppHost.synth().getCc(0, 7));
        assertEquals(0x22, AppHost.synth().getCc(1, 7));
    }

    @Test
    public void clockStartAndStopDriveThePlayerOnlyWhenTheSettingIsOn() throws Exception {
        // 0xFA is MIDI Start; it is ignored while the clock setting is off.
        feed(keysReceiver, 0xFA);
        assertFalse(activity.mPlayer.isPlaying());

        activity.mProject.mMidiSettings.setInputsSendClockEvents(true);
        feed(keysReceiver, 0xFA);
        assertTrue(activity.mPlayer.isPlaying());
        assertTrue(activity.findViewById(R.id.playButton).isSelected());
        Thread.sleep(200);
        // Tolerance 0: after 200 ms with no clock bytes the player is still at tick 0.
        assertEquals(0, activity.mPlayer.mCurrentSequenceTickFloat, 0); // a clock slave waits for the clocks
        // Six Timing clock bytes; the assertions only require the position to move past 0.
        feed(keysReceiver, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8, 0xF8);
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 0);
        assertTrue(activity.mPlayer.mCurrentSequenceTickFloat > 0);

        // 0xFC is MIDI Stop; it stops the player and clears the play button.
        feed(keysReceiver, 0xFC);
        assertFalse(activity.mPlayer.isPlaying());
        assertFalse(activity.findViewById(R.id.playButton).isSelected());
    }

    /** Picks the spinner's item of that text, as a user does. */
    private static void pick(View dialog, int spinnerId, String item) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals, so the spinner's items must be strings equal to the
            // given text. If no item matches, the method throws AssertionError.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                AppHost.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    @Test
    public void mappingMadeInTheEditorDrivesTheReceiverAndLoadsBackFromItsFile() throws IOException {
        // Lets the save and load dialogs use files under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.mProject.mMidiInputsMapping.setMapEventsChannelsToCurrentTrackChannel(true);
        View screen = openConnectionsScreen();
        View editor = openDialog(screen, R.id.mapControllersButton, MidiControllerMappingDialogFragment.TAG);
        // Controller 20 is mapped to Play, then controller 21 to Main Volume on spinner channel
        // "3", which is stored 0-based as channel 2 (checked after loading).
        pick(editor, R.id.controllerSpinner, "20 ?");
        pick(editor, R.id.targetSpinner, "★ Play ★");
        pick(editor, R.id.controllerSpinner, "21 ?");
        pick(editor, R.id.targetSpinner, "Main Volume");
        pick(editor, R.id.channelSpinner, "3");
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MidiControllerMappingDialogFragment.TAG)).dismiss();

        View save = openDialog(screen, R.id.saveMappingButton, SaveMidiInputsMappingDialogFragment.TAG);
        // A directory with the target file's name makes the first save fail, and the failure toast
        // names "busy" with ".msqmap" appended.
        File folderInTheWay = new File(Environment.getExternalStorageDirectory(), "MidiSequencer/busy.msqmap");
        assertTrue(folderInTheWay.mkdirs());
        ((EditText) save.findViewById(R.id.fileNameEditText)).setText("busy");
        save.findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);
        assertEquals(activity.getString(R.string.project_not_saved, "busy.msqmap"), ShadowToast.getTextOfLatestToast());
        // The blocking directory is removed so that the second try can write its file.
        assertTrue(folderInTheWay.delete());
        ((EditText) save.findViewById(R.id.fileNameEditText)).setText("keys"); // the dialog stays for another try
        save.findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MidiSequencer/keys.msqmap").isFile());

        // The mapping is reset to -1 so that only loading can bring back the saved values.
        activity.mProject.mMidiInputsMapping.getControllersMapping(20).mType = -1;
        activity.mProject.mMidiInputsMapping.getControllersMapping(21).mType = -1;
        activity.mProject.mMidiInputsMapping.getControllersMapping(21).mChannel = -1;
        SwitchCompat mapToTrack = screen.findViewById(R.id.mapToCurrentTrackSwitch);
        // This turns the track-channel mapping off, so loading has to turn it back on.
        mapToTrack.performClick();
        assertFalse(activity.mProject.mMidiInputsMapping.mapEventsChannelsToCurrentTrackChannel());

        View load = openDialog(screen, R.id.loadMappingButton, MidiInputsMappingsDialogFragment.TAG);
        LinearLayout rows = load.findViewById(R.id.mappingsLayout);
        // Only keys.msqmap was written, so the list has exactly one row.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.titleButton).performClick();
        AppHost.waitUntil(() -> true);

        ProjectMidiInputsMapping mapping = activity.mProject.mMidiInputsMapping;
        assertEquals(117, mapping.getControllersMapping(20).mType);
        assertEquals(7, mapping.getControllersMapping(21).mType);
        assertEquals(2, mapping.getControllersMapping(21).mChannel);
        // Controller 22 was never mapped and stays at -1 after the load.
        assertEquals(-1, mapping.getControllersMapping(22).mType);
        assertTrue(mapping.mapEventsChannelsToCurrentTrackChannel());
        assertTrue(mapToTrack.isChecked()); // the screen shows the loaded mapping
        // This turns the track-channel mapping off again before the bytes are fed.
        mapToTrack.performClick();
        // One 0xB0 status, then controller 20 at 127 and controller 21 at 64 (0x40) by running
        // status. The first starts the player, and the second lands as volume on mapped channel 2.
        feed(keysReceiver, 0xB0, 0x14, 0x7F, 0x15, 0x40);
        assertTrue(activity.mPlayer.isPlaying());
        assertEquals(0x40, AppHost.synth().getCc(2, 7));
    }

    @Test
    public void connectionsScreenListsTheDevicesAndTogglesTheClockSetting() {
        // The list is emptied so the screen opens with no device rows and shows its no-device
        // text.
        activity.mMidiDevices.clear();
        View screen = openConnectionsScreen();
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.devicesLayout)).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noDeviceTextView).getVisibility());

        activity.mMidiDevices.add(keys);
        activity.mMidiDevices.add(new MyMidiDeviceStatus(2, "Pads"));
        // The rows are rebuilt from the now two-entry list, and the no-device text is hidden.
        connectionsFragment().refreshDevices();

        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.devicesLayout)).getChildCount());
        assertEquals("Pads", ((TextView) deviceRow(screen, 1).findViewById(R.id.deviceNameTextView)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.noDeviceTextView).getVisibility());
        // Each click flips the clock setting of the project's MIDI settings.
        screen.findViewById(R.id.sendClockSwitch).performClick();
        assertTrue(activity.mProject.mMidiSettings.getInputsSendClockEvents());
        screen.findViewById(R.id.sendClockSwitch).performClick();
        assertFalse(activity.mProject.mMidiSettings.getInputsSendClockEvents());
    }

    @Test
    public void decoderSkipsRealTimeBytesInsideAMessageAndDataAfterSysEx() throws IOException {
        // The real-time byte between the data bytes is skipped, so 0x07 and 0x21 still form volume
        // 33 on channel 0.
        feed(keysReceiver, 0xB0, 0x07, 0xF8, 0x21); // a clock between the data bytes
        assertEquals(0x21, AppHost.synth().getCc(0, 7));

        // SysEx runs from 0xF0 to 0xF7. The status is then cleared, so 0x07,0x10 are dropped
        // instead of setting volume 16, and the volume stays 33.
        feed(keysReceiver, 0xF0, 0x7E, 0x7F, 0xF7, 0x07, 0x10); // no running status after SysEx
        assertEquals(0x21, AppHost.synth().getCc(0, 7));

        // 0xC3 is a Program Change on channel 3, which takes one data byte, so 0x05 and then 0x06
        // are two changes and preset 6 is left.
        feed(keysReceiver, 0xC3, 0x05, 0x06); // one data byte each, the second by running status
        assertEquals(6, AppHost.synth().getChannelPreset(3).num);
    }

    @Test
    public void mappingRewritesTypeAndChannelAndStarActionsIgnoreTheReleaseAndKeepTheScreen() throws IOException {
        // Controller 20 is rewritten as controller 7 on channel 2, controller 21 runs Play, and
        // controller 22 runs Next track.
        activity.mProject.mMidiInputsMapping.getControllersMapping(20).mType = 7;
        activity.mProject.mMidiInputsMapping.getControllersMapping(20).mChannel = 2;
        activity.mProject.mMidiInputsMapping.getControllersMapping(21).mType = 117;
        activity.mProject.mMidiInputsMapping.getControllersMapping(22).mType = 111; // ★ Next track ★
        // The connections screen is shown so the test can check that the actions leave it in
        // place.
        openConnectionsScreen();

        // Running status: controller 20 at 33, controller 21 at 0 and controller 22 at 127.
        feed(keysReceiver, 0xB0, 0x14, 0x21, 0x15, 0x00, 0x16, 0x7F);

        // Controller 20 reached the synth as volume 33 on channel 2.
        assertEquals(0x21, AppHost.synth().getCc(2, 7));
        // Play at value 0 is treated as a release and does nothing.
        assertFalse(activity.mPlayer.isPlaying());
        // Next track at 127 leaves track 1 selected.
        assertEquals(1, activity.mSelectedTrack);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragments_container) instanceof MidiConnectionsFragment);
    }

    @Test
    public void outputPortGetsTheClockAsSingleBytes() throws Exception {
        File sent = File.createTempFile("port", ".bin");
        sent.deleteOnExit();
        // The FileDescriptor and port-number constructor of MidiInputPort is not public, so it is
        // made accessible to build a port that writes to the temp file.
        Constructor<MidiInputPort> portConstructor = MidiInputPort.class.getDeclaredConstructor(FileDescriptor.class, int.class);
        portConstructor.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream(sent)) {
            keys.setOpenedInputPort(portConstructor.newInstance(out.getFD(), 0));
            activity.findViewById(R.id.playButton).performClick();
            AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 20);
            // Play, wait until past tick 20, then stop; the stream is closed before the file is
            // read.
            activity.findViewById(R.id.playButton).performClick();
        }

        // the port's packets: type 1, the message, an 8-byte timestamp
        byte[] bytes = Files.readAllBytes(sent.toPath());
        int clocks = 0;
        for (int i = 0; i < bytes.length; ) {
            // Every packet starts with type byte 1.
            assertEquals(1, bytes[i]);
            int status = bytes[i + 1] & 0xFF;
            assertTrue(status >= 0x80);
            clocks += status == 0xF8 ? 1 : 0;
            // Packet length is 1 type byte, plus the message, plus 8 timestamp bytes. Status 0xF8
            // and above is 1 byte, 0xC0 to 0xDF (the mask 0xE0 gives 0xC0) is 2 bytes, and any
            // other status is 3 bytes, so a clock packet takes 10 bytes and a Note On 12.
            i += 1 + (status >= 0xF8 ? 1 : (status & 0xE0) == 0xC0 ? 2 : 3) + 8;
        }
        // At least one Timing clock was sent while playing.
        assertTrue(clocks > 0);
    }

    @Test
    public void onlyThePreferredInputIsHeardWhenOneIsSet() throws IOException {
        MyMidiDeviceStatus pads = new MyMidiDeviceStatus(2, "Pads");
        activity.mMidiDevices.add(pads);
        View screen = openConnectionsScreen();
        // Keys (row 0) gets its input on and is made preferred; Pads (row 1) only gets its input
        // on.
        deviceRow(screen, 0).findViewById(R.id.inputSwitch).performClick();
        deviceRow(screen, 0).findViewById(R.id.preferredInputCheckBox).performClick();
        deviceRow(screen, 1).findViewById(R.id.inputSwitch).performClick();
        // These three flags are set by the row controls.
        assertTrue(keys.InputConnected && keys.PreferredInput && pads.InputConnected);

        // Pads is connected but not preferred, so its volume 33 on channel 1 is not heard.
        feed(activity.new MidiInputReceiver(pads), 0xB1, 0x07, 0x21);
        // Keys is the preferred input, so its volume 34 on channel 2 is heard.
        feed(keysReceiver, 0xB2, 0x07, 0x22);

        assertNotEquals(0x21, AppHost.synth().getCc(1, 7));
        assertEquals(0x22, AppHost.synth().getCc(2, 7));
    }
}
