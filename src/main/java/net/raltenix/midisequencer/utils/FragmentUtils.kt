/*
 * Switches the main activity between screens by building fragment transactions that swap the
 * content of fragments_container, or by showing dialog fragments. After a switch, many methods set
 * the action bar title through MainActivityToolbarUtils and hide the activity's sequence control
 * layout and track select container. Most transactions share one animation set: a long fade in and
 * an instant fade out on entry, and slides to and from the right when the back stack is popped.
 * Some methods check isFinishing and allowFragmentCommit and return without committing when either
 * check blocks; the others commit directly. Only the MIDI connections, privacy policy, projects
 * and settings screens are pushed onto the back stack, so Back returns to the screen that was
 * shown before them.
 */
package net.raltenix.midisequencer.utils

import android.content.pm.PackageManager
import android.os.Environment
import android.widget.FrameLayout
import android.widget.Toast
import kotlin.jvm.JvmStatic
import net.raltenix.midisequencer.CatalogImportPatternDialogFragment
import net.raltenix.midisequencer.DrumPadsFragment
import net.raltenix.midisequencer.HelpAboutFragment
import net.raltenix.midisequencer.HomeFragment
import net.raltenix.midisequencer.LiveFragment
import net.raltenix.midisequencer.MainActivity
import net.raltenix.midisequencer.MidiConnectionsFragment
import net.raltenix.midisequencer.MixerFragment
import net.raltenix.midisequencer.NotesPadsFragment
import net.raltenix.midisequencer.PrivacyPolicyFragment
import net.raltenix.midisequencer.ProjectDialogFragment
import net.raltenix.midisequencer.ProjectsDialogFragment
import net.raltenix.midisequencer.ProjectsFragment
import net.raltenix.midisequencer.R
import net.raltenix.midisequencer.SamplesPadsFragment
import net.raltenix.midisequencer.SequencerFragment
import net.raltenix.midisequencer.SequencesFragment
import net.raltenix.midisequencer.SettingsFragment
import net.raltenix.midisequencer.TrackProgramDialogFragment
import net.raltenix.midisequencer.TrackSelectFragment
import net.raltenix.midisequencer.TracksFragment

object FragmentUtils {

    /**
     * Start-up sequence: puts TrackSelectFragment into its own container first, then asks the
     * activity to show its pads screen; with a null activity both steps do nothing.
     */
    fun showInitFragment(activity: MainActivity?) {
        showTrackSelectFragment(activity)
        activity?.showPadsFragment()
    }

    @JvmStatic
    fun showCatalogImportPatternDialogFragment(activity: MainActivity) {
        val fragmentManager = activity.supportFragmentManager
        val catalogImportPatternDialogFragment = CatalogImportPatternDialogFragment.newInstance()

        // The dialog instance is created before these checks, so when the activity is finishing or
        // commits are blocked it is simply dropped and nothing is shown.
        if (activity.isFinishing) { return }
        if (!activity.allowFragmentCommit()) { return }

        catalogImportPatternDialogFragment.show(fragmentManager, "catalog_import_pattern_dialog_fragment")
    }

    @JvmStatic
    fun showDrumPadsFragment(activity: MainActivity?) {
        // With a null activity this transaction is null, so each ?. call below is skipped;
        // setCustomAnimations only affects operations added after it, which is why it comes before
        // replace.
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction
            ?.setCustomAnimations(
                R.anim.fade_in_long,
                R.anim.fade_out_instant,
                R.anim.slide_in_right,
                R.anim.slide_out_right
        )
        fragmentTransaction
            ?.replace(R.id.fragments_container, DrumPadsFragment.newInstance(), "drum_pads_fragment")

        // The transaction is fully built before these guards, so a blocked commit leaves it unused
        // and the current screen stays in place.
        if (activity == null) { return }
        if (activity.isFinishing) { return }
        if (!activity.allowFragmentCommit()) { return }

        fragmentTransaction?.commit()
    }

    /**
     * Commits without the isFinishing and allowFragmentCommit guards that the pad screens use,
     * then titles the action bar and hides the sequence controls and the track select container.
     */
    @JvmStatic
    fun showHelpAboutFragment(activity: MainActivity?) {
        if (activity == null) { return }

        val fragmentManager = activity.supportFragmentManager ?: return
        val helpAboutFragment = HelpAboutFragment.newInstance()
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        fragmentTransaction.replace(R.id.fragments_container, helpAboutFragment, "help_about_fragment")
        fragmentTransaction.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity.getString(R.string.help_about))
        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    /**
     * Replaces the content without animations or a back stack entry and blanks the action bar
     * title, leaving the sequence control layout and the track select container as they were.
     */
    fun showHomeFragment(activity: MainActivity?) {
        val homeFragment = HomeFragment()

        val fragmentManager = activity?.supportFragmentManager ?: return
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragments_container, homeFragment, "home_fragment")
        fragmentTransaction.commit()

        activity.supportActionBar?.title = ""
    }

    /**
     * Live mode replaces the content without custom animations, titles the action bar, and hides
     * the sequence controls and the track select container.
     */
    fun showLiveFragment(activity: MainActivity?) {
        val liveFragment = LiveFragment.newInstance()

        val fragmentManager = activity?.supportFragmentManager ?: return
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragments_container, liveFragment, "live_fragment")
        fragmentTransaction.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity.getString(R.string.live_mode))
        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    /**
     * Opens the connections screen only when the device reports the FEATURE_MIDI system feature;
     * the early return at the end of this branch keeps the toast below from showing.
     */
    fun showMidiConnectionsFragment(activity: MainActivity?) {
        if (activity != null) {
            val pm = activity.packageManager
            if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_MIDI)) {

                // Added to the back stack so that Back returns to the previous screen and the back
                // stack listener refreshes the drawer button.
                activity.supportFragmentManager
                    .beginTransaction().setCustomAnimations(
                        R.anim.fade_in_long,
                        R.anim.fade_out_instant,
                        R.anim.slide_in_right,
                        R.anim.slide_out_right
                    ).replace(R.id.fragments_container, MidiConnectionsFragment.newInstance(), "midi_connections_fragment")
                    .addToBackStack("privacy_policy_fragment")
                    .commit()

                MainActivityToolbarUtils.showActionbarTitle(activity, true, activity.getString(R.string.midi_connections))
                activity.showSequenceControlLayout(false)
                activity.showTrackSelectFragmentContainer(false)

                return
            }
        }

        // Reached when the activity or its package manager is null or when the MIDI feature is
        // missing, and shows a long toast with the feature-not-found message.
        Toast.makeText(activity, activity?.getString(R.string.midi_device_feature_not_found), Toast.LENGTH_LONG).show()
    }

    /**
     * Returns before building anything when there is no activity; otherwise replaces the content
     * with the mixer, titles the action bar and hides both layouts.
     */
    fun showMixerFragment(activity: MainActivity?) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        val mixerFragment = MixerFragment.newInstance()
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        fragmentTransaction.replace(R.id.fragments_container, mixerFragment, "mixer_fragment")
        fragmentTransaction.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity.getString(R.string.mixer))
        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    /**
     * Takes a non-null activity and commits only when the activity is not finishing and allows
     * commits; unlike the screens above, it leaves the title and layouts unchanged.
     */
    @JvmStatic
    fun showNotesPadsFragment(activity: MainActivity) {
        val notesPadsFragment = NotesPadsFragment.newInstance()
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        fragmentTransaction.replace(R.id.fragments_container, notesPadsFragment, "notes_pads_fragment")

        if (activity.isFinishing) { return }
        if (!activity.allowFragmentCommit()) { return }

        fragmentTransaction.commit()
    }

    /**
     * Pushed onto the back stack so that Back leaves the policy screen; only the two layouts are
     * hidden, and the action bar title is not changed here.
     */
    @JvmStatic
    fun showPrivacyPolicyFragment(activity: MainActivity) {
        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.fade_in_long,
                R.anim.fade_out_instant,
                R.anim.slide_in_right,
                R.anim.slide_out_right
            )
            .replace(R.id.fragments_container, PrivacyPolicyFragment.newInstance(), "privacy_policy_fragment")
            .addToBackStack("privacy_policy_fragment")
            .commit()

        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    @JvmStatic
    fun showProjectDialogFragment(activity: MainActivity, newProject: Boolean) {
        val fragmentManager = activity.supportFragmentManager
        val fragment = ProjectDialogFragment.newInstance(newProject)

        // The dialog, created with the newProject flag, is shown only when the activity allows
        // commits.
        if (activity.allowFragmentCommit()) {
            fragment.show(fragmentManager, "project_dialog_fragment")
        }

        // The interstitial is shown whether or not the dialog could be committed
        activity.showAdInterstitial()
    }

    /**
     * Shows the projects dialog only when the activity reports storage permission, with true
     * passed to isStoragePermissionGranted; otherwise it returns silently.
     */
    private fun showProjectsDialogFragment(activity: MainActivity?) {
        if (activity == null) { return }
        if (!activity.isStoragePermissionGranted(true)) { return }

        val projectsDialogFragment = ProjectsDialogFragment.newInstance()
        projectsDialogFragment.show(activity.supportFragmentManager, "projects_dialog_fragment")
    }

    @JvmStatic
    fun showProjectsFragment (activity: MainActivity, newProject: Boolean) {
        // Returns at once if a fragment tagged ProjectsFragment.TAG is already attached, so
        // repeated calls do not stack a second projects screen.
        if (activity.supportFragmentManager.findFragmentByTag(ProjectsFragment.TAG) != null) { return }

        // The projects path joins the external storage root's absolute path and the folder string
        // resource with a slash; for example, root /sdcard and folder X give /sdcard/X.
        val sdCard = Environment.getExternalStorageDirectory()
        val externalStorageFolder = activity.getString(R.string.external_storage_folder)

        val fragment = ProjectsFragment.newInstance(sdCard.absolutePath + "/" + externalStorageFolder)
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        // The same tag names the fragment and its back stack entry, which lets the
        // findFragmentByTag check above detect this screen while it is showing.
        fragmentTransaction.replace(R.id.fragments_container, fragment, ProjectsFragment.TAG).addToBackStack(ProjectsFragment.TAG)

        if (activity.isFinishing) { return }
        if (!activity.allowFragmentCommit()) { return }

        fragmentTransaction.commit()

        // The layouts are hidden only after a successful commit, so both early returns above leave
        // them visible.
        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    /**
     * Follows the same pattern as the drum pads screen: a null-safe transaction, guarded commit
     * and no title change.
     */
    @JvmStatic
    fun showSamplesPadsFragment(activity: MainActivity?) {
        val samplesPadsFragment = SamplesPadsFragment.newInstance()
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        fragmentTransaction?.replace(R.id.fragments_container, samplesPadsFragment, "samples_pads_fragment")

        if (activity == null) { return }
        if (activity.isFinishing) { return }
        if (!activity.allowFragmentCommit()) { return }

        fragmentTransaction?.commit()
    }

    /**
     * Every step goes through ?. and does nothing for a null activity; the action bar title is
     * still set, with the activity and the song mode string passed as they are.
     */
    fun showSequencerFragment(activity: MainActivity?) {
        val sequencerFragment = SequencerFragment.newInstance()
        activity?.supportFragmentManager?.beginTransaction()
            ?.setCustomAnimations(
                R.anim.fade_in_long,
                R.anim.fade_out_instant,
                R.anim.slide_in_right,
                R.anim.slide_out_right
        )
            ?.replace(R.id.fragments_container, sequencerFragment, "sequencer_fragment")
            ?.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity?.getString(R.string.song_mode))
        activity?.showSequenceControlLayout(false)
        activity?.showTrackSelectFragmentContainer(false)
    }

    /**
     * Built with the constructor rather than newInstance, and committed without guards after the
     * null check on the fragment manager.
     */
    fun showSequencesFragment(activity: MainActivity?) {
        val sequencesFragment = SequencesFragment()
        val fragmentManager = activity?.supportFragmentManager ?: return
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fade_in_long,
            R.anim.fade_out_instant,
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        fragmentTransaction.replace(R.id.fragments_container, sequencesFragment, "sequences_fragment")
        fragmentTransaction.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity.getString(R.string.sequences))
        activity.showSequenceControlLayout(false)
        activity.showTrackSelectFragmentContainer(false)
    }

    /**
     * Pushes settings onto the back stack and changes neither the action bar title nor the
     * visibility of the two layouts.
     */
    fun showSettingsFragment(activity: MainActivity?) {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.setCustomAnimations(
                R.anim.fade_in_long,
                R.anim.fade_out_instant,
                R.anim.slide_in_right,
                R.anim.slide_out_right
        )
            ?.replace(R.id.fragments_container, SettingsFragment.newInstance(), "settings_fragment")
            ?.addToBackStack("privacy_policy_fragment")
            ?.commit()
    }

    @JvmStatic
    fun showTrackProgramDialogFragment(activity: MainActivity?, trackIndex: Int, title: String?) {
        // Returns without showing the dialog when there is no activity or commits are blocked;
        // trackIndex and title are passed unchanged to the dialog.
        val fragmentManager = activity?.supportFragmentManager ?: return
        if (!activity.allowFragmentCommit()) { return }

        val trackProgramDialog = TrackProgramDialogFragment.newInstance(trackIndex, title)
        trackProgramDialog.show(fragmentManager, "track_program_dialog_fragment")
    }

    private fun showTrackSelectFragment(activity: MainActivity?) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        // Returns without committing if the activity's layout has no trackSelectFragmentContainer
        // view; the replace then uses that view's own id.
        val fragmentContainer = activity.findViewById<FrameLayout>(R.id.trackSelectFragmentContainer) ?: return

        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(fragmentContainer.id, TrackSelectFragment(), "track_select_fragment")
        fragmentTransaction.commit()
    }

    /**
     * Same null-safe chain as the sequencer screen, with the tracks title.
     */
    fun showTracksFragment(activity: MainActivity?) {
        val tracksFragment = TracksFragment.newInstance()
        activity?.supportFragmentManager?.beginTransaction()
            ?.setCustomAnimations(
                R.anim.fade_in_long,
                R.anim.fade_out_instant,
                R.anim.slide_in_right,
                R.anim.slide_out_right
        )
            ?.replace(R.id.fragments_container, tracksFragment, "tracks_fragment")
            ?.commit()

        MainActivityToolbarUtils.showActionbarTitle(activity, true, activity?.getString(R.string.tracks))
        activity?.showSequenceControlLayout(false)
        activity?.showTrackSelectFragmentContainer(false)
    }
}
