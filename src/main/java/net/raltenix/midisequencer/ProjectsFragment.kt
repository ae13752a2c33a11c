/*
 * Lists the subdirectories and project files of one directory on external storage and lets the
 * user browse, open, delete or rename them. onCreate resolves the starting directory from the
 * fragment arguments. onResume sets the toolbar title, the recycler view and the "up" row.
 * refreshProjectsList rebuilds the whole adapter from currentDirectory whenever the directory
 * changes or a dialog reports a delete or rename. Opening a file hands it to MainActivity, first
 * as a zip project and then as a legacy project, and pops this fragment off the back stack if
 * either load succeeds.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FilenameFilter
import java.util.Arrays

import net.raltenix.files_dialogs.DeleteFileDialogFragment
import net.raltenix.files_dialogs.RenameFileDialogFragment
import net.raltenix.midisequencer.adapters.ProjectsAdapter
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils

class ProjectsFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    // Directory whose project files are currently listed
    var currentDirectory: File? = null
    /**
     * Private and never reassigned here, so with the companion defaults (0 and 1) every list item
     * gets a false catalog flag.
     */
    private var currentDirectoryType: Int? = DIRECTORY_TYPE_USER
    /**
     * Holds extensions without the leading dot, because they are compared against File.extension;
     * onCreate fills it with the single resource extension.
     */
    private var allowedExtensions: ArrayList<String> = ArrayList()

    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment manager would not call onCreateOptionsMenu.
        setHasOptionsMenu(true)

        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.file_extension))

        // The cast throws ClassCastException if the host activity is of another type.
        mActivity = activity as MainActivity?
        val args = arguments
        // Check if currentFilePath provided by args refers to a file or a directory, and extract info accordingly
        if (args != null) {
            val currentFilePath = args.getString(ARGS_CURRENT_FILE_PATH)
            if (currentFilePath != null) {
                val currentFile = File(currentFilePath)
                // For "/a/b/song.x" the listing starts at "/a/b". A path that is neither an
                // existing file nor a directory leaves currentDirectory null and triggers the
                // fallback below.
                if (currentFile.isFile) {
                    currentDirectory = currentFile.parentFile
                } else if (currentFile.isDirectory) {
                    currentDirectory = currentFile
                }
            }
        }

        // Fall back to the external storage root when no directory was resolved
        if (currentDirectory == null) {
            currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_projects, container, false)

        return mRootView
    }

    override fun onResume() {
        super.onResume()

        MainActivityToolbarUtils.showActionbarTitle(mActivity, true, activity?.getString(R.string.open_project))

        // The list is built here rather than in onCreateView, so every return to this fragment
        // relists the directory and picks up changes made elsewhere.
        initProjectsList()

        view!!.findViewById<RelativeLayout>(R.id.directoryUpLayout)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // At the filesystem root parentFile is null, so a click there does
                        // nothing.
                        if (currentDirectory?.parentFile != null && currentDirectory?.parentFile?.exists() == true) {
                            // An unreadable parent shows a dialog and keeps the current directory
                            // unchanged.
                            if (currentDirectory?.parentFile == null || !currentDirectory?.parentFile?.canRead()!!) {
                                AlertDialog.Builder(mActivity as Context)
                                        .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                        .setPositiveButton(android.R.string.ok) {
                                            // The OK button only dismisses the dialog.
                                            _, _ -> run { } }
                                        .show()
                                return
                            }

                            currentDirectory = currentDirectory?.parentFile
                            refreshProjectsList()
                        }
                    }
                })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_projects, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept for refreshMenu.
        this.menu = menu

        refreshMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false lets the activity or other fragments handle every menu item.
        return false
    }

    private fun initProjectsList() {
        val layoutManager = LinearLayoutManager(mActivity)
        val myList = view!!.findViewById<RecyclerView>(R.id.barsRecyclerView)
        myList.setLayoutManager(layoutManager)

        refreshProjectsList()
    }

    fun refreshProjectsList() {
        // refreshMenu has an empty body, so this call currently changes nothing.
        refreshMenu()

        val directory = currentDirectory
        // listFiles returns null when the directory is null, missing or cannot be listed; that
        // case is turned into an empty list below.
        val children = directory?.listFiles(object : FilenameFilter {
            override fun accept(dir: File, filename: String?): Boolean {
                val filePath = dir.path + "/" + filename
                val mFile = File(filePath)
                // Because && binds tighter than ||, directories are always kept and files only
                // when their extension is allowed. "x.tar.zip" has extension "zip", and a name
                // with no dot has an empty extension and is dropped.
                return mFile.isDirectory || mFile.extension.isNotEmpty() &&
                        allowedExtensions.contains(mFile.extension)
            }
        })

        // File.compareTo orders by path name, so directories and files are interleaved
        // alphabetically instead of being grouped.
        if (children != null) Arrays.sort(children)

        // A null listing becomes an empty array, so the recycler view shows an empty list instead
        // of failing.
        val currentDirectoryFilesList: Array<File?>? = children ?: arrayOf()

        val myDataset : ArrayList<ProjectsAdapter.ProjectsAdapterFile> = ArrayList()
        currentDirectoryFilesList?.let {
            for (file in it)
                myDataset.add(ProjectsAdapter.ProjectsAdapterFile(file!!, currentDirectoryType != null && currentDirectoryType == DIRECTORY_TYPE_CATALOG))
        }

        // A new adapter and listener are created on every refresh instead of the existing adapter
        // being updated.
        val myList = view!!.findViewById<RecyclerView>(R.id.barsRecyclerView)
        val listener = object : ProjectsAdapter.MyOnItemClickListener {
            override fun onItemClick(view: ProjectsAdapter.MyViewHolder, path: String?, action: Int) {
                // A null path means there is no target, so the click is ignored.
                if (path == null) return

                // Open item
                if (action == ProjectsAdapter.ACTION_DEFAULT) {
                    val file = File(path)

                    // If it's a directory rebuild list with selected path
                    if (file.isDirectory) {
                        // Only readable directories are entered; otherwise a dialog is shown and
                        // the listing stays as it is.
                        if (file.canRead()) {
                            currentDirectory = file

                            refreshProjectsList()
                        }
                        else {
                            AlertDialog.Builder(mActivity as Context)
                                    .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                    .setPositiveButton(android.R.string.ok) {
                                        _, _ -> run { } }
                                    .show()
                        }
                    }

                    // If it's a file load it
                    else if (file.isFile) {
                        // The Elvis throw turns a detached fragment (null mActivity) into a
                        // NullPointerException instead of silently skipping the load.
                        var projectLoaded: Boolean = mActivity?.loadZipProject(file.path, file.name) ?:
                                throw NullPointerException()

                        // If it could not be loaded as a zip project, maybe is a legacy DB project
                        if (!projectLoaded)
                            // The fallback receives only the file name, not the full path.
                            projectLoaded = mActivity?.loadProjectFromExternalStorage(file.name) ?: throw NullPointerException()

                        // If the project was loaded show a toast message
                        if (projectLoaded) {
                            Toast.makeText(activity,
                                    String.format(getString(R.string.project_loaded), file.name),
                                    Toast.LENGTH_LONG)
                                    .show()
                            // After a successful load this fragment is popped, returning to the
                            // previous screen.
                            mActivity?.supportFragmentManager?.popBackStack()
                        }
                        // Otherwise maybe the file is not valid, so show an error message
                        else {
                            Toast.makeText(activity,
                                    String.format(getString(R.string.project_not_loaded), file.name),
                                    Toast.LENGTH_LONG)
                                    .show()
                        }
                    }

                    // Otherwise, show some error...
                    else Toast
                            .makeText(
                                    mActivity,
                                    "Item is not a directory, neither a file...",
                                    Toast.LENGTH_LONG
                            ).show()
                }
                // Delete file
                else if (action == ProjectsAdapter.ACTION_DELETE) {
                    // The list is refreshed when the dialog reports back, whatever the value of
                    // fileDeleted.
                    val deleteFileDialogFragment = DeleteFileDialogFragment.newInstance(path)
                    deleteFileDialogFragment.setDeleteListener(object : DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                        override fun onFileDeleted(fileDeleted: Boolean, path: String?) {
                            refreshProjectsList()
                        }
                    })
                    val fm = activity?.supportFragmentManager
                    fm?.let {
                        // The dialog is shown only while an activity is attached; otherwise the
                        // click has no effect.
                        deleteFileDialogFragment.show(it, "delete_file_dialog_fragment")
                    }
                }
                // Rename file
                else if (action == ProjectsAdapter.ACTION_RENAME) {
                    // As with delete, the listener relists the directory whatever the value of
                    // fileRenamed.
                    val renameFileDialogFragment = RenameFileDialogFragment.newInstance(path)
                    renameFileDialogFragment.setRenameListener(object : RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                        override fun onFileRenamed(fileRenamed: Boolean, path: String) {
                            refreshProjectsList()
                        }
                    })
                    val fm = activity?.supportFragmentManager
                    fm?.let {
                        renameFileDialogFragment.show(it, "rename_file_dialog_fragment")
                    }
                }
            }
        }
        val mAdapter = ProjectsAdapter(mActivity, myDataset, listener)
        // Replacing the adapter discards any scroll position in the previous list.
        myList.setAdapter(mAdapter)
    }

    private fun refreshMenu() {
        // Add here code to be run if menu items must be shown or hidden
    }

    companion object {
        var TAG = "projects_fragment"

        /**
         * Bundle key shared by newInstance and onCreate.
         */
        const val ARGS_CURRENT_FILE_PATH = "currentFilePath"

        var DIRECTORY_TYPE_USER = 0
        var DIRECTORY_TYPE_CATALOG = 1

        /**
         * currentFilePath may be a file, a directory or null. onCreate starts at the file's
         * parent, at the directory itself, or at the external storage root if neither applies.
         */
        fun newInstance(currentFilePath: String?): ProjectsFragment {
            // This method is our constructor

            // We create a new Fragment instance
            val myFragment = ProjectsFragment()

            // Along the process we assign some parameters to be visible by onCreate method
            val args = Bundle()
            args.putString(ARGS_CURRENT_FILE_PATH, currentFilePath)
            myFragment.arguments = args

            return myFragment
        }
    }
}
