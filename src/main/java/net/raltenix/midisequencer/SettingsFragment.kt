/*
 * Renders the app's settings screen and keeps it in step with stored preferences and with a
 * "catalog" folder in app-specific external storage. onCreate caches the hosting MainActivity.
 * onCreateView then inflates the layout, binds switches and buttons, and calls
 * refreshCatalogLayout to set which catalog buttons are visible. The catalog button fields and
 * mCatalogWellUnzipped are shared between the click listeners and refreshCatalogLayout, which
 * re-runs after every catalog action. onResume sets up the toolbar and the quit-confirm checkbox,
 * which use the default shared preferences rather than the activity-private ones that the switches
 * use.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import java.io.File

import net.raltenix.midisequencer.utils.MainActivityInAppUtils
import net.raltenix.midisequencer.utils.MainActivityInitUtils
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils

/**
 * Needs a MainActivity host, since every action goes through the cast reference taken in onCreate.
 */
class SettingsFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var mDeleteCatalogFolderButton: Button? = null
    private var mCreateCatalogFolderButton: Button? = null
    private var mFillCatalogFolderButton: Button? = null
    private var mDebugTextView: TextView? = null
    /**
     * Mirrors the stored "catalog well unzipped" flag. It is re-read from preferences on every
     * refreshCatalogLayout and decides whether the fill button can appear.
     */
    private var mCatalogWellUnzipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        val sharedPref = mActivity?.getPreferences(Context.MODE_PRIVATE)
        // Missing preferences or a missing key both fall back to false, so on first launch the
        // catalog counts as not unzipped.
        mCatalogWellUnzipped = sharedPref?.getBoolean(getString(R.string.prefs_catalog_well_unzipped), false) ?: false
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val showVolumeControlSwitch = view.findViewById<SwitchCompat>(R.id.showVolumeControlSwitch)
        // Hidden until the preference has been stored once
        if (sharedPref != null && !sharedPref.contains(getString(R.string.prefs_show_volume_control)) && showVolumeControlSwitch != null) {
            showVolumeControlSwitch.visibility = View.GONE
        }
        showVolumeControlSwitch?.isChecked = sharedPref?.getBoolean(getString(R.string.prefs_show_volume_control), false) ?: false
        // Writes the inverse of the stored value and ignores the switch's own isChecked argument.
        // The switch was just initialised from that same value, so each user toggle flips switch
        // and preference together. The same pattern repeats for the three switches below.
        showVolumeControlSwitch?.setOnCheckedChangeListener { _, _ ->
            if (sharedPref != null && sharedPref.edit() != null) {
                sharedPref.edit().putBoolean(getString(R.string.prefs_show_volume_control), !sharedPref.getBoolean(getString(R.string.prefs_show_volume_control), false)).apply()
            }
        }
        val showChordModeSwitch = view.findViewById<SwitchCompat>(R.id.showChordModeSwitch)
        showChordModeSwitch?.isChecked = sharedPref?.getBoolean(getString(R.string.prefs_show_chord_mode_button), false) ?: false
        showChordModeSwitch?.setOnCheckedChangeListener { _, _ ->
            if (sharedPref != null && sharedPref.edit() != null) {
                sharedPref.edit().putBoolean(getString(R.string.prefs_show_chord_mode_button), !sharedPref.getBoolean(getString(R.string.prefs_show_chord_mode_button), false)).apply()
            }
        }
        val showSlideModeSwitch = view.findViewById<SwitchCompat>(R.id.showSlideModeSwitch)
        showSlideModeSwitch?.isChecked = sharedPref?.getBoolean(getString(R.string.prefs_show_slide_mode_button), false) ?: false
        showSlideModeSwitch?.setOnCheckedChangeListener { _, _ ->
            if (sharedPref != null && sharedPref.edit() != null) {
                sharedPref.edit().putBoolean(getString(R.string.prefs_show_slide_mode_button), !sharedPref.getBoolean(getString(R.string.prefs_show_slide_mode_button), false)).apply()
            }
        }
        val showPitchbendControlSwitch = view.findViewById<SwitchCompat>(R.id.showPitchbendControlSwitch)
        // Hidden until the preference has been stored once
        if (sharedPref != null && !sharedPref.contains(getString(R.string.prefs_show_pitchbend_control)) && showPitchbendControlSwitch != null) {
            showPitchbendControlSwitch.visibility = View.GONE
        }
        showPitchbendControlSwitch?.isChecked = sharedPref?.getBoolean(getString(R.string.prefs_show_pitchbend_control), false) ?: false
        showPitchbendControlSwitch?.setOnCheckedChangeListener { _, _ ->
            if (sharedPref != null && sharedPref.edit() != null) {
                sharedPref.edit().putBoolean(getString(R.string.prefs_show_pitchbend_control), !sharedPref.getBoolean(getString(R.string.prefs_show_pitchbend_control), false)).apply()
            }
        }
        // Write_external_storage (for catalog) settings
        view.findViewById<Button>(R.id.writeExternalStoragePermissionsButton).setOnClickListener {
            // Without permission, this asks the activity to request it. Once it is granted, the
            // system app-details screen opens instead, where the user can inspect or revoke it.
            if (!mActivity!!.isStoragePermissionGranted(false)) {
                mActivity!!.requestPermissionsStorage(2)
            } else {
                val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:<name>" URI to choose
                // which app's page to open.
                settingsIntent.data = Uri.fromParts("package", mActivity!!.packageName, null)
                startActivity(settingsIntent)
            }
        }
        val purchaseButton = view.findViewById<Button>(R.id.purchaseButton)
        purchaseButton?.let {
            purchaseButton.setOnClickListener {
                // Billing is only started while the activity reference is set.
                if (mActivity != null && mActivity!!.supportFragmentManager != null) {
                    MainActivityInAppUtils.showInAppBillingRequest(mActivity)
                }
            }
        }
        // Deleting
        mDeleteCatalogFolderButton = view.findViewById(R.id.deleteCatalogFolderButton)
        mDeleteCatalogFolderButton?.let {
            mDeleteCatalogFolderButton?.setOnClickListener {
                mActivity?.let {
                    // The same "<external files dir>/catalog" path is built in the create handler
                    // and in refreshCatalogLayout, so all three must stay identical.
                    val directory = File("${it.getExternalFilesDir(null)}/catalog")
                    if (directory.exists()) {
                        // Children are removed first because File.delete only succeeds on empty
                        // directories.
                        deleteFolderRecursive(directory)
                        Toast.makeText(activity, "'${directory.path}' deleted", Toast.LENGTH_SHORT).show()
                        // Refreshing after deletion hides delete and fill and shows create again,
                        // because the folder no longer exists.
                        refreshCatalogLayout()
                        refreshDebugText()
                    } else {
                        Toast.makeText(activity, "'${directory.path}' not exists", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Creating folders
        mCreateCatalogFolderButton = view.findViewById(R.id.createCatalogFolderButton)
        mCreateCatalogFolderButton?.let {
            mCreateCatalogFolderButton?.setOnClickListener {
                val directory = File("${mActivity?.getExternalFilesDir(null)}/catalog")
                if (!directory.exists()) {
                    // mkdirs also creates any missing parents. Its boolean result only picks the
                    // toast wording.
                    val isCreated = directory.mkdirs()
                    Toast.makeText(activity, "'${directory.path}'${if (isCreated) " created" else " not created..."}", Toast.LENGTH_SHORT).show()
                    mActivity?.let {
                        val sharedPref = it.getPreferences(Context.MODE_PRIVATE)
                        if (sharedPref?.edit() != null) {
                            // Clearing the flag makes the new, empty folder count as unfilled.
                            // After the refresh below: folder exists and flag is false, so delete
                            // and fill are visible and create is hidden.
                            sharedPref.edit().putBoolean(getString(R.string.prefs_catalog_well_unzipped), false).apply()
                        }
                    }
                    refreshCatalogLayout()
                    refreshDebugText()
                } else {
                    Toast.makeText(activity, "'${directory.path}' already exists", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Copy local catalog
        mFillCatalogFolderButton = view.findViewById(R.id.fillCatalogFolderButton)
        mFillCatalogFolderButton?.let {
            mFillCatalogFolderButton?.setOnClickListener {
                // refreshCatalogLayout reads the flag back from preferences, not from this return
                // value, so the fill button's visibility follows what is stored.
                val catalogWellUnzipped = MainActivityInitUtils.copyLocalCatalog(mActivity)
                Toast.makeText(activity, if (catalogWellUnzipped) "catalog filled" else "catalog not well filled...", Toast.LENGTH_SHORT).show()
                refreshCatalogLayout()
                refreshDebugText()
            }
        }
        // Must run after the three button fields are assigned; the delete button is dereferenced
        // with !! inside.
        refreshCatalogLayout()
        // Debug
        mDebugTextView = view.findViewById(R.id.debugTextView)
        mDebugTextView?.let {
            // The debug text view is hidden on every creation.
            it.visibility = View.GONE
        }
        refreshDebugText()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen re-applies the title, hides the
        // sequence and track-select areas and re-reads the quit-confirm preference.
        MainActivityToolbarUtils.showActionbarTitle(mActivity, true, this.getString(R.string.settings))
        mActivity?.showSequenceControlLayout(false)
        mActivity?.showTrackSelectFragmentContainer(false)
        initQuitConfirm()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun initQuitConfirm() {
        // view is non-null here because onResume only runs after onCreateView has returned the
        // layout.
        val confirmQuitLayout = view!!.findViewById<RelativeLayout>(R.id.quitConfirmLayout)
        // Tapping anywhere on the row flips the checkbox. That fires the checkbox listener below,
        // which persists the new state.
        confirmQuitLayout?.setOnClickListener {
            view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)?.isChecked =
                !(view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)?.isChecked ?: false)
        }
        view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox).setOnCheckedChangeListener { _, isChecked ->
            val settings = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            settings.putBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), isChecked).apply()
        }
        // Called after the listener is attached. If the stored value differs from the current box
        // state, setting it fires the listener, which writes the same value back.
        refreshQuitConfirm()
    }

    private fun refreshQuitConfirm() {
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)
        view!!.findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)?.isChecked =
            settings.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), false)
    }

    /**
     * Visibility rules: with no folder, only create shows. If the folder exists and the flag is
     * false, delete and fill show. If the folder exists and the flag is true, only delete shows.
     * If the flag is true but the folder is missing, only create shows.
     */
    private fun refreshCatalogLayout() {
        mActivity?.let {
            val sharedPref = mActivity!!.getPreferences(Context.MODE_PRIVATE)
            mCatalogWellUnzipped = sharedPref.getBoolean(getString(R.string.prefs_catalog_well_unzipped), false)
            val catalogDirectory = File("${mActivity!!.getExternalFilesDir(null)}/catalog")
            if (!catalogDirectory.exists()) {
                mDeleteCatalogFolderButton!!.visibility = View.GONE
            } else mDeleteCatalogFolderButton?.visibility = View.VISIBLE
            if (catalogDirectory.exists())
                mCreateCatalogFolderButton?.visibility = View.GONE
            else
                mCreateCatalogFolderButton?.visibility = View.VISIBLE
            // The stored flag takes priority: once it is true, fill stays hidden whether or not
            // the folder exists.
            if (mCatalogWellUnzipped)
                mFillCatalogFolderButton?.visibility = View.GONE
            else if (catalogDirectory.exists())
                mFillCatalogFolderButton?.visibility = View.VISIBLE
            else
                mFillCatalogFolderButton?.visibility = View.GONE
        }
    }

    /**
     * Depth-first: each directory's contents are deleted before the directory itself. Only the
     * top-level delete result is returned.
     */
    private fun deleteFolderRecursive(fileOrDirectory: File): Boolean {
        if (fileOrDirectory.isDirectory) {
            // listFiles returns null when a directory cannot be listed, and the !! then throws.
            for (child in fileOrDirectory.listFiles()!!)
                deleteFolderRecursive(child)
        }
        return fileOrDirectory.delete()
    }

    private fun refreshDebugText() {
    }

    companion object {
        /**
         * Identifier string for this fragment.
         */
        const val TAG = "settings_fragment"
        /**
         * Takes no arguments, so no Bundle state is passed to the fragment.
         */
        fun newInstance() = SettingsFragment()
    }

}
