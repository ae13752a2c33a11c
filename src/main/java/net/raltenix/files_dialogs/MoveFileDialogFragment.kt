/*
 * Shows a dialog for browsing folders and moving one file or folder into the folder on screen.
 * onCreate picks the starting folder from the path argument, onCreateDialog inflates the layout,
 * and onStart looks up the views, lists subfolders and wires the buttons. Every navigation step
 * changes currentDirectory and calls refreshProjectsList, which updates the path label, re-checks
 * whether moving is allowed and rebuilds the adapter. A move copies the item recursively and then
 * deletes the source, and the result goes to the listener given through setListener.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.files_dialogs.adapters.MoveFileDialogFragmentAdapter
import net.raltenix.files_dialogs.adapters.MoveFileDialogFragmentAdapter.MyOnItemClickListener
import net.raltenix.files_dialogs.adapters.MoveFileDialogFragmentAdapter.MyViewHolder
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.util.Arrays

class MoveFileDialogFragment : DialogFragment() {
    private var rootView: View? = null
    private var pathTextView: TextView? = null
    private var projectsRecyclerView: RecyclerView? = null
    private var directoryUpLayout: ViewGroup? = null

    private var fragmentActivity: FragmentActivity? = null

    /**
     * Item to move, taken from the arguments in onCreate; it stays null when no path was passed.
     */
    private var file: File? = null
    /**
     * Folder being browsed and also the destination of a move; each navigation replaces it before
     * the list is refreshed.
     */
    private var currentDirectory: File? = null

    private var moveButton: Button? = null
    private var closeButton: Button? = null

    private var listener: MoveFileDialogFragmentListener? = null

    companion object {
        var TAG = "file_dialog_move_file_dialog_fragment"
        const val ARGS_FILE_PATH = "filePath"

        /**
         * The path travels in the arguments Bundle, which the fragment framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(filePath: String?): MoveFileDialogFragment {
            val fragment =
                MoveFileDialogFragment()
            val args = Bundle()
            args.putString(ARGS_FILE_PATH, filePath)
            fragment.setArguments(args)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragmentActivity = activity

        // Get file
        val args = arguments
        if (args != null) {
            val filePath = args.getString(ARGS_FILE_PATH)
            if (filePath != null) {
                file = File(filePath)

                // A path that doesn't exist is neither a file nor a directory, so currentDirectory
                // stays null and the fallback below applies, while file keeps the missing path.
                if (file?.isFile == true) {
                    currentDirectory = file?.parentFile
                } else if (file?.isDirectory == true) {
                    currentDirectory = file
                }
            }
        }

        // Used when no path was given or the path didn't resolve to a file or directory.
        if (currentDirectory == null) currentDirectory = Environment.getExternalStorageDirectory()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_move_file, null) as ViewGroup
        builder.setView(rootView)

        // Create the AlertDialog object
        val dialog: AlertDialog = builder.create()
        dialog.setTitle(R.string.file_dialog_move)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        // The views are looked up here rather than in onCreateDialog, so this lookup, the list and
        // the listeners are rebuilt on every onStart.
        pathTextView =
            rootView?.findViewById<View>(R.id.pathTextView) as TextView

        initProjectsList()
        setupInputs()
    }

    private fun initProjectsList() {
        val layoutManager = LinearLayoutManager(fragmentActivity)
        projectsRecyclerView =
            rootView?.findViewById<View>(R.id.projectsRecyclerView) as RecyclerView
        projectsRecyclerView?.layoutManager = layoutManager

        refreshProjectsList()
    }

    private fun refreshProjectsList() {
        pathTextView?.text = currentDirectory?.path

        // Called before listing so the move button matches the new folder. On the first call from
        // onStart moveButton isn't bound yet, so setupInputs calls refreshInputs again at its end.
        refreshInputs()

        // The filter keeps only subdirectories. listFiles gives null when the folder can't be
        // listed, and that null is passed to the adapter unchanged.
        val projects: Array<File>? = currentDirectory?.listFiles(object : FilenameFilter {
            override fun accept(dir: File, filename: String): Boolean {
                val sel = File(dir.path + "/" + filename)
                if (sel.isDirectory) return true
                return false
            }
        })
        // Sort projects alphabetically
        if (projects != null) Arrays.sort(projects)
        projectsRecyclerView?.adapter = MoveFileDialogFragmentAdapter(
                fragmentActivity,
                projects,
                object : MyOnItemClickListener {
                    override fun onItemClick(item: MyViewHolder, path: String?, action: Int) {
                        if (path != null) {
                            // Actions other than ACTION_DEFAULT are ignored.
                            if (action == MoveFileDialogFragmentAdapter.ACTION_DEFAULT) {
                                val file = File(path)
                                if (file.isDirectory) {
                                    // Check if directory can be read
                                    if (file.canRead()) {
                                        currentDirectory = file

                                        refreshProjectsList()
                                    } else {
                                        androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                                                .setTitle(getString(R.string.file_dialog_directory_cannot_be_read))
                                                .setPositiveButton(android.R.string.ok) { _, _ -> }
                                                .show()
                                    }
                                } else {
                                    // Reached when a listed entry is no longer a directory, for
                                    // example after it was deleted once the list was built.
                                    Toast.makeText(
                                            fragmentActivity,
                                            "Item is not a directory, neither a file...",
                                            Toast.LENGTH_LONG
                                    )
                                            .show()
                                }
                            }
                        }
                    }
                }
        )
    }

    private fun setupInputs() {
        directoryUpLayout = rootView?.findViewById<View>(R.id.directoryUpLayout) as ViewGroup
        directoryUpLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // At the filesystem root parentFile is null, so the click does nothing.
                if (currentDirectory?.parentFile?.exists() == true) {
                    if (currentDirectory?.parentFile?.canRead() == true) {
                        currentDirectory = currentDirectory?.parentFile

                        refreshProjectsList()
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                                .setTitle(R.string.file_dialog_directory_cannot_be_read)
                                .setPositiveButton(android.R.string.ok) { _, _ -> }
                                .show()
                    }
                }
            }
        })

        // Move file
        moveButton = rootView?.findViewById(R.id.moveButton)
        moveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (file?.exists() == true) {
                    // Example: moving /sdcard/a/notes.txt while browsing /sdcard/b gives
                    // /sdcard/b/notes.txt.
                    val newFile = File(currentDirectory, file?.name)
                    // An existing destination is never overwritten; refreshInputs also disables
                    // the button in that case.
                    if (!newFile.exists()) {
                        // a folder moves with its content; a copy that fails leaves the source as it was
                        val copied = try { file?.copyRecursively(newFile) == true } catch (e: IOException) { false }
                        var fileMoved = false
                        if (copied && newFile.exists()) {
                            // deleteRecursively returns false when any entry couldn't be removed,
                            // and it may already have deleted others. The copy then stays and
                            // fileMoved stays false.
                            if (file?.deleteRecursively() == true) {
                                fileMoved = true
                                Toast.makeText(
                                        fragmentActivity,
                                        getString(R.string.file_dialog_file_moved),
                                        Toast.LENGTH_LONG
                                )
                                        .show()

                                // The dialog closes only after a complete move; on failure it
                                // stays open so the user can choose again.
                                dismiss()
                            } else {
                                Toast.makeText(
                                        fragmentActivity,
                                        getString(R.string.file_dialog_file_not_moved),
                                        Toast.LENGTH_LONG
                                )
                                        .show()
                            }
                        } else {
                            Log.d(
                                    "Volcano",
                                    "Volcano MoveFileDialogFragment::setupInputs click ERROR copied newFile not exists: " + newFile.path
                            )
                        }

                        // Reports every attempted copy, success or not. It is not called when the
                        // target already exists or the source is missing.
                        listener?.onFileMoved(fileMoved, newFile.path)
                    } else {
                        Log.d(
                                "Volcano",
                                "Volcano MoveFileDialogFragment::setupInputs click ERROR newFile exists: " + newFile.path
                        )
                    }
                } else {
                    Log.d(
                            "Volcano",
                            "Volcano MoveFileDialogFragment::setupInputs click ERROR file not exists: " + file?.path
                    )
                }
            }
        })

        // Close button
        closeButton = rootView?.findViewById(R.id.closeButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        refreshInputs()
    }

    private fun refreshInputs() {
        // Builds the same destination path that the move button uses.
        val newFile = File(currentDirectory, file?.name ?: "")
        // a folder can't move into itself
        moveButton?.isEnabled = !newFile.exists() && file?.let { !newFile.startsWith(it) } ?: true
    }

    /**
     * The listener lives only in this field, not in the arguments, so a recreated fragment has
     * none until this is called again.
     */
    fun setListener(moveListener: MoveFileDialogFragmentListener) {
        listener = moveListener
    }

    interface MoveFileDialogFragmentListener {
        /**
         * dstPath is the planned destination even when fileMoved is false.
         */
        fun onFileMoved(fileMoved: Boolean, dstPath: String?)
    }
}
