/*
 * Robolectric tests of the main activity's first screen, its navigation drawer and its back
 * button. Each test gets a fresh activity from AppHost.start in start, and stop hands it back to
 * AppHost.stop, so no test sees another's screens. The back-button test changes a preference and
 * then starts and stops a second activity of its own.
 */
package net.raltenix.midisequencer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that stop tears down the same activity that start built.
     */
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

    @Test
    public void startsOnTheDrumPadsOfTheDrumTrack() {
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("drum_pads_fragment"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("track_select_fragment"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sequenceControlLayout).getVisibility());
        // Nine drawer rows, one for each entry of the screens array in
        // eachDrawerRowOpensItsScreen.
        assertEquals(9, ((RecyclerView) activity.findViewById(R.id.drawerList)).getAdapter().getItemCount());
        // An icon pad says its drum in a word, which it writes under its stand-in icon
        assertEquals("Bass drum", AppHost.firstPad(activity, R.id.drumPadsLayout).getContentDescription());
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        // Indexed by drawer row. Row 6 is null because on this host the MIDI row opens no
        // fragment; that row is checked after the loop through its toast.
        String[] screens = {"drum_pads_fragment", "sequences_fragment", "tracks_fragment", "mixer_fragment",
                "sequencer_fragment", "settings_fragment", null, "help_about_fragment", "privacy_policy_fragment"};
        for (int row = 0; row < screens.length; row++) {
            activity.onDrawerItemSelected(null, row);
            // The condition is already true, so this only lets the main thread run its pending
            // work, such as the fragment transaction, before the lookup.
            AppHost.waitUntil(() -> true);
            if (screens[row] != null) {
                // The tag is the assertion message, so a failure names the screen that did not
                // open.
                assertNotNull(screens[row], activity.getSupportFragmentManager().findFragmentByTag(screens[row]));
            }
        }
        // This host has no MIDI feature: the MIDI row only says so.
        activity.onDrawerItemSelected(null, 6);
        assertEquals(activity.getString(R.string.midi_device_feature_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksToQuitOnlyWhenTheConfirmationIsOn() {
        // With the confirmation off, which it is on a fresh start, back finishes the activity at
        // once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The preference is written first, and back is then tried on a newly started activity
        // rather than on the first one.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.prefs_quit_confirm_enable), true).apply();
        ActivityController<MainActivity> second = AppHost.start();
        second.get().onBackPressed();
        assertFalse(second.get().isFinishing());
        // The activity is not finishing, and the latest dialog shown is an AlertDialog that asks
        // before quitting.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Stopped here because the @After method only stops the first controller.
        AppHost.stop(second);
    }
}
