/*
 * UI tests of the screens reached through the drawer rows and the toolbar menu. They cover the
 * tracks list and track dialog, channel allocation, adding and duplicating sequences up to the
 * free limit and past it after a recorded premium purchase, song-mode and live-mode playback, the
 * mixer pan slider, the pattern view, the settings screen, and the privacy and help pages. Each
 * test works on a fresh MainActivity from AppHost.start, released in stop(). The helpers deliver
 * drawer and menu actions straight to the activity, then run AppHost.waitUntil before fragments
 * are fetched by tag.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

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

    /**
     * This fails with the tag as its message when no fragment has that tag. The unchecked cast
     * trusts the caller to pick the matching fragment type.
     */
    private <T extends Fragment> T fragment(String tag) {
        AppHost.waitUntil(() -> true);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /**
     * In these tests the drawer rows lead to these screens: 1 sequences, 2 tracks, 3 mixer, 4
     * song, 5 settings, 7 help, 8 privacy policy. The fragments fetched right after each call
     * confirm this.
     */
    private void drawerRow(int row) {
        activity.onDrawerItemSelected(null, row);
        AppHost.waitUntil(() -> true);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.waitUntil(() -> true);
    }

    /** The "add sequence" dialog, opened from the toolbar menu. */
    private Dialog sequenceDialog() {
        menu(R.id.action_add_sequence);
        return ((SequenceDialogFragment) fragment("sequence_dialog_fragment")).getDialog();
    }

    /**
     * The bars spinner position is bars − 1, so 1 bar selects position 0.
     */
    private void addSequence(String title, int bars) {
        Dialog dialog = sequenceDialog();
        ((EditText) dialog.findViewById(R.id.sequenceNameEditText)).setText(title);
        ((Spinner) dialog.findViewById(R.id.barsCountSpinner)).setSelection(bars - 1);
        dialog.findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);
    }

    /**
     * Reads the premium flag, which counts as false when it is absent.
     */
    private boolean premium() {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.prefs_purchase_premium), false);
    }

    @Test
    public void addTrackListsItOnTheNextFreeChannelAndItsDialogRenamesIt() {
        drawerRow(2);
        // The free channel is read before adding, so it can be compared with the channel the new
        // track actually gets.
        int channel = activity.mProject.getNextAvailableChannel();

        menu(R.id.action_add_track);

        int index = activity.mProject.getTracksCount() - 1;
        Track track = activity.mProject.getTrack(index);
        assertEquals(channel, track.getChannel());
        LinearLayout tracks = ((TracksFragment) fragment("tracks_fragment")).getView().findViewById(R.id.tracksLayout);
        // The list shows one row per track, so the new track is the last row.
        assertEquals(index + 1, tracks.getChildCount());
        View row = tracks.getChildAt(index);
        // The channel label is 1-based, one above the stored channel.
        assertEquals(activity.getString(R.string.channel_abreg_with_number, channel + 1),
                ((TextView) row.findViewById(R.id.channelTextView)).getText().toString());

        row.performClick();
        TrackDialogFragment dialog = fragment("track_dialog_fragment");
        ((EditText) dialog.getDialog().findViewById(R.id.trackTitleEditText)).setText("Lead");
        // Closing the dialog commits the typed title to the track and to its row text.
        dialog.getDialog().findViewById(R.id.closeButton).performClick();
        AppHost.waitUntil(() -> true);

        assertEquals("Lead", track.getTitle());
        TextView name = tracks.getChildAt(index).findViewById(R.id.trackNameTextView);
        assertTrue(name.getText().toString().endsWith(" Lead"));
    }

    @Test
    public void addedTracksSkipTheDrumChannel() {
        drawerRow(2);
        for (int i = 0; i < 7; i++) {
            menu(R.id.action_add_track);
        }
        // channels 9, 0, 1, 2 at start; the added ones take 3..8 then 10
        assertEquals(10, activity.mProject.getTrack(activity.mProject.getTracksCount() - 1).getChannel());
        // The track before it got 8, so channel 9 was skipped rather than handed out a second
        // time.
        assertEquals(8, activity.mProject.getTrack(activity.mProject.getTracksCount() - 2).getChannel());
    }

    @Test
    public void addSequenceAddsUpToTheFreeLimitAndTheToolbarListsThem() {
        drawerRow(1);

        addSequence("Verse", 1);

        // The project starts with one sequence, and the added one becomes selected and appears as
        // the toolbar spinner's second item.
        assertEquals(2, activity.mProject.getSequencesCount());
        assertEquals("Verse", activity.mProject.getSequence(1).getTitle());
        assertEquals(1, activity.mProject.getSequence(1).getBarsCount());
        assertEquals(1, activity.mSelectedSequenceIndex);
        Spinner spinner = activity.findViewById(R.id.sequencesSpinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Verse", spinner.getAdapter().getItem(1));

        // At the free limit, the dialog hides the add button and settings and shows the notice and
        // the buy button instead.
        Dialog limited = sequenceDialog();
        assertEquals(View.GONE, limited.findViewById(R.id.addButton).getVisibility());
        assertEquals(View.GONE, limited.findViewById(R.id.settingsScrollView).getVisibility());
        assertEquals(View.VISIBLE, limited.findViewById(R.id.addDisableLayout).getVisibility());
        assertEquals(View.VISIBLE, limited.findViewById(R.id.buyButton).getVisibility());
    }

    @Test
    public void sequencesListDuplicatesAndEditsASequence() {
        activity.mProject.getPattern(0, 1).getTick(0).addNoteOnEvent(new MyMidiEventNoteOn(60, 100));
        drawerRow(1);

        activity.showDuplicateSequenceDialogFragment(0); // the row's popup item "duplicate"
        AppHost.waitUntil(() -> true);
        Dialog duplicate = ((DuplicateSequenceDialogFragment) fragment("duplicate_sequence_dialog_fragment")).getDialog();
        ((EditText) duplicate.findViewById(R.id.sequenceNameEditText)).setText("Chorus");
        duplicate.findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);

        assertEquals("Chorus", activity.mProject.getSequence(1).getTitle());
        // The copy carries over the note from pattern (0, 1).
        assertEquals(60, activity.mProject.getPattern(1, 1).getTick(0).getNoteOnEvents().get(0).getNoteValue());

        activity.showSequenceDialogFragment(1); // the row's popup item "settings"
        AppHost.waitUntil(() -> true);
        Dialog edit = ((SequenceDialogFragment) fragment("sequence_dialog_fragment")).getDialog();
        ((Spinner) edit.findViewById(R.id.barsCountSpinner)).setSelection(3);
        AppHost.waitUntil(() -> true);

        assertEquals(4, activity.mProject.getSequence(1).getBarsCount());
        assertEquals(activity.mProject.getSequence(1).getTicksDuration(), activity.mProject.getPattern(1, 1).getTicksCount());
    }

    @Test
    public void premiumPurchaseLiftsTheSequenceLimitAndHidesThePurchaseRow() {
        addSequence("Verse", 1);

        // A premium purchase is recorded through the billing client's test hook. The purchase row
        // then hides, and a third sequence can be added past the free limit.
        activity.billingClient.recordPurchaseForTest(activity.getString(R.string.iab_premium_id));
        AppHost.waitUntil(() -> true);

        assertEquals(View.GONE, activity.findViewById(R.id.purchaseLayout).getVisibility());
        addSequence("Chorus", 1);
        assertEquals(3, activity.mProject.getSequencesCount());
        assertEquals("Chorus", activity.mProject.getSequence(2).getTitle());
    }

    @Test
    public void purchaseButtonsWithoutAStorePurchaseNothing() {
        addSequence("Verse", 1);

        // Three purchase entry points are tried: the purchase row, the settings button and the
        // dialog's buy button. With no store purchase recorded, none of them sets premium or
        // removes the limit.
        activity.findViewById(R.id.purchaseLayout).performClick();
        drawerRow(5);
        ((SettingsFragment) fragment("settings_fragment")).getView().findViewById(R.id.purchaseButton).performClick();
        sequenceDialog().findViewById(R.id.buyButton).performClick();
        AppHost.waitUntil(() -> true);

        assertFalse(premium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseLayout).getVisibility());
        assertEquals(View.GONE, sequenceDialog().findViewById(R.id.addButton).getVisibility());
    }

    @Test
    public void songModeRunsThroughItsSlotsInOrder() {
        // Both sequences are one bar long and the tempo is high, so playback reaches the second
        // slot quickly.
        activity.mProject.setSequenceBarsCount(0, 1);
        addSequence("Chorus", 1);
        activity.setBpm(400);
        drawerRow(4);

        // The new slot is set to sequence 1, so the song list holds two slots, the first one on
        // sequence 0.
        menu(R.id.action_add_slots);
        SequencerSequenceDialogFragment slotDialog = fragment("sequencer_sequence_dialog_fragment");
        ((Spinner) slotDialog.getDialog().findViewById(R.id.sequenceSpinner)).setSelection(1);
        slotDialog.getDialog().findViewById(R.id.addButton).performClick();
        AppHost.waitUntil(() -> true);
        SequencerFragment song = fragment("sequencer_fragment");
        assertEquals(2, ((ViewGroup) song.getView().findViewById(R.id.sequencesLayout)).getChildCount());
        assertEquals(1, activity.mProject.mSequencer.mSequences.get(1).mSequenceIndex);
        // a track turned off and on again gets its colour back
        View slotTrack = ((ViewGroup) ((ViewGroup) ((ViewGroup) song.getView().findViewById(R.id.sequencesLayout)).getChildAt(0))
                .findViewById(R.id.tracksLayout)).getChildAt(0);
        // Two clicks turn slot 0's first track off and back on. Its background gradient must then
        // start with that track's colour again.
        slotTrack.performClick();
        slotTrack.performClick();
        assertEquals(Color.parseColor(activity.mProject.getTrack(0).getColor()), ((GradientDrawable) slotTrack.getBackground()).getColors()[0]);

        activity.findViewById(R.id.playButton).performClick();

        // Playback starts at slot 0, moves to slot 1 with sequence 1, then comes back to slot 0.
        // That shows the song runs its slots in order and starts over.
        assertTrue(activity.mPlayer.getSongMode());
        assertEquals(0, activity.mPlayer.mCurrentSequenceIndex);
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceIndex == 1);
        assertEquals(1, activity.mPlayer.mCurrentSequenceIndex);
        assertEquals(1, activity.mPlayer.getSongModeCurrentSequencerSequenceIndex());
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceIndex == 0);
        assertEquals(0, activity.mPlayer.mCurrentSequenceIndex);
        assertEquals(0, activity.mPlayer.getSongModeCurrentSequencerSequenceIndex());
    }

    @Test
    public void mixerPanSliderSetsTheTrackPanOnItsSynthChannel() {
        drawerRow(3);
        MixerFragment mixer = fragment("mixer_fragment");
        // Pan controls are turned on through the options panel path, not onOptionsItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_mixer_enable_pan_controllers));
        AppHost.waitUntil(() -> true);
        ViewGroup faders = mixer.getView().findViewById(R.id.fadersLayout);
        View pan = faders.getChildAt(1).findViewById(R.id.panSeekbar);
        assertEquals(View.VISIBLE, pan.getVisibility());
        // The slider must have been laid out before a touch position can be worked out from its
        // width.
        AppHost.waitUntil(() -> pan.getWidth() > 0);

        // Down, move and up all happen at 80% of the width, so the slider stays at that point.
        float x = pan.getWidth() * 0.8f;
        float y = pan.getHeight() / 2f;
        pan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pan.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, x, y, 0));
        pan.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x, y, 0));

        Track track = activity.mProject.getTrack(1);
        assertTrue(track.getPanning() > 80);
        // The synth's controller 10, the standard MIDI pan controller, on the track's channel must
        // equal the track's panning.
        assertEquals(track.getPanning(), AppHost.synth().getCc(track.getChannel(), 10));
    }

    @Test
    public void patternViewShowsTheNotesDeletesATappedOneAndDetailsALongPressedOne() {
        Pattern pattern = activity.mProject.getPattern(activity.mSelectedSequenceIndex, activity.mSelectedTrack);
        pattern.getTick(24).addNoteOnEvent(new MyMidiEventNoteOn(38, 100));

        menu(R.id.action_pattern_view);

        ViewGroup notes = ((HomeFragment) fragment("home_fragment")).getView().findViewById(R.id.notesLayout);
        // The notes layout has one row per note value, so row 38 holds the note added at tick 24.
        ViewGroup row = (ViewGroup) notes.getChildAt(38);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(1, row.getChildCount());
        Button note = (Button) row.getChildAt(0);

        // A long press opens the event dialog, which shows velocity 100.
        note.performLongClick();
        MidiEventDialogFragment info = fragment("midi_event_dialog_fragment");
        assertEquals("100", ((TextView) info.getDialog().findViewById(R.id.velocityTextView)).getText().toString());
        info.dismiss();
        AppHost.waitUntil(() -> true);

        // A tap deletes the note from the pattern and hides its button.
        AppHost.tap(note);
        AppHost.waitUntil(() -> true);
        assertTrue(pattern.getTick(24).getNoteOnEvents().isEmpty());
        assertEquals(View.GONE, note.getVisibility());

        // the second bar alone: a note, a volume and a pitch bend of one tick stand one above the other
        int tick = pattern.getTicksCount() / 2 + 48;
        pattern.getTick(tick).addNoteOnEvent(new MyMidiEventNoteOn(40, 100));
        pattern.getTick(tick).addControllerEvent(new MyMidiEventController(7, 90));
        pattern.getTick(tick).addPitchBendEvent(new MyMidiEventPitchBend(9000, 0, 70));
        View home = ((HomeFragment) fragment("home_fragment")).getView();
        ((ViewGroup) home.findViewById(R.id.barsLayout)).getChildAt(2).performClick();
        // Events on the same tick must share one left margin in the notes, volume (controller 7)
        // and pitch-bend lanes. The margin is above 0 because the tick is 48 past the second bar's
        // start.
        int noteMargin = leftMargin(((ViewGroup) notes.getChildAt(40)).getChildAt(0));
        assertTrue(noteMargin > 0);
        assertEquals(noteMargin, leftMargin(((ViewGroup) home.findViewById(R.id.volumesLayout)).getChildAt(0)));
        assertEquals(noteMargin, leftMargin(((ViewGroup) home.findViewById(R.id.pitchbendsLayout)).getChildAt(0)));
    }

    private static int leftMargin(View view) {
        // Assumes the view's layout params are margin params.
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Test
    public void settingsFillTheCatalogAndToggleTheQuitConfirmation() throws IOException {
        drawerRow(5);
        View settings = ((SettingsFragment) fragment("settings_fragment")).getView();
        // The fill button starts hidden. Deleting the catalog folder and creating it again shows
        // that button.
        assertEquals(View.GONE, settings.findViewById(R.id.fillCatalogFolderButton).getVisibility());
        File catalog = new File(activity.getExternalFilesDir(null), "catalog");
        settings.findViewById(R.id.deleteCatalogFolderButton).performClick();
        assertFalse(catalog.exists());

        settings.findViewById(R.id.createCatalogFolderButton).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fillCatalogFolderButton).getVisibility());
        settings.findViewById(R.id.fillCatalogFolderButton).performClick();

        try (Stream<java.nio.file.Path> files = Files.walk(catalog.toPath())) {
            // Filling writes six .mid files under the catalog folder, sets the unzipped flag and
            // hides the fill button again.
            assertEquals(6, files.filter(p -> p.toString().endsWith(".mid")).collect(Collectors.toList()).size());
        }
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), false));
        assertEquals(View.GONE, settings.findViewById(R.id.fillCatalogFolderButton).getVisibility());

        String quitConfirm = activity.getString(R.string.prefs_quit_confirm_enable);
        // Each click on the row flips the quit confirmation preference and its checkbox: on, then
        // off.
        settings.findViewById(R.id.quitConfirmLayout).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(quitConfirm, false));
        assertTrue(((CheckBox) settings.findViewById(R.id.quitConfirmCheckBox)).isChecked());
        settings.findViewById(R.id.quitConfirmLayout).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(quitConfirm, true));
    }

    @Test
    public void liveSlotPlayButtonStartsThePlayerInLiveMode() {
        drawerRow(4);
        menu(R.id.action_live_mode);
        ViewGroup slots = ((LiveFragment) fragment("live_fragment")).getView().findViewById(R.id.sequencesLayout);
        // The live screen shows three slots.
        assertEquals(3, slots.getChildCount());

        // Slot 0's play button starts playback in live mode, not song mode, and selects the main
        // play button.
        slots.getChildAt(0).findViewById(R.id.playButton).performClick();

        assertTrue(activity.mPlayer.isPlaying());
        assertTrue(activity.mPlayer.getLiveMode());
        assertFalse(activity.mPlayer.getSongMode());
        assertEquals(0, activity.mPlayer.getLiveModeCurrentSequencerSequenceIndex());
        assertTrue(activity.findViewById(R.id.playButton).isSelected());
    }

    @Test
    public void liveSlotStartedFromStopKeepsLooping() {
        activity.mProject.setSequenceBarsCount(0, 1);
        addSequence("Chorus", 1);
        activity.setBpm(400);
        drawerRow(4);
        menu(R.id.action_live_mode);
        ViewGroup slots = ((LiveFragment) fragment("live_fragment")).getView().findViewById(R.id.sequencesLayout);
        ((Spinner) slots.getChildAt(2).findViewById(R.id.sequenceSpinner)).setSelection(1);
        AppHost.waitUntil(() -> true);
        assertEquals(1, activity.mProject.mLiveSequencer.mSequences.get(2).mSequenceIndex);

        slots.getChildAt(2).findViewById(R.id.playButton).performClick();
        assertEquals(1, activity.mPlayer.mCurrentSequenceIndex);
        // The tick first passes 40 and then drops under 20, which means the sequence wrapped to
        // its start. Slot 2 and sequence 1 are still current, so it loops instead of moving on.
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat > 40);
        AppHost.waitUntil(() -> activity.mPlayer.mCurrentSequenceTickFloat < 20);

        assertEquals(2, activity.mPlayer.getLiveModeCurrentSequencerSequenceIndex());
        assertEquals(1, activity.mPlayer.mCurrentSequenceIndex);
    }

    @Test
    public void privacyPolicyLoadsItsPageAndTheUserManualOpensInABrowserTab() {
        drawerRow(8);
        WebView web = ((PrivacyPolicyFragment) fragment("privacy_policy_fragment")).getView().findViewById(R.id.webview);
        // The privacy page is loaded from a raw resource bundled in the app.
        assertEquals("file:///android_res/raw/midi_sequencer_privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        drawerRow(7);
        ((HelpAboutFragment) fragment("help_about_fragment")).getView().findViewById(R.id.userManualButton).performClick();

        // The user manual button starts an ACTION_VIEW intent carrying the manual's address, for a
        // browser to open.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.sequencer-maker.example/midi-sequencer/user-manual.html", intent.getDataString());
    }
}
