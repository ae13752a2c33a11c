/*
 * Shows a dialog that asks for a folder name and creates that folder inside a parent directory
 * whose path comes in as an argument. newInstance stores the path in the arguments bundle,
 * onCreate turns it back into a File, and onCreateDialog inflates the layout and wires up the
 * inputs. Each text change re-checks the name to enable or disable the create button. A click
 * creates the folder, reports the outcome to the listener given through setListener, and closes
 * the dialog only on success.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class CreateDirectoryDialogFragment : DialogFragment() {
    private var rootView: ViewGroup? = null
    private var directoryNameEditText: EditText? = null
    private var listener: CreateDirectoryDialogFragmentListener? = null
    private var parentDirectory: File? = null
    private var mActivity: FragmentActivity? = null
    private var createButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing or null path leaves parentDirectory null, so a later click only logs and
            // creates nothing.
            arguments?.getString(ARG_FILE_PATH)?.let { parentDirectory = File(it) }
        }
        mActivity = activity
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_create_directory, null) as ViewGroup
        
        builder.setView(rootView)
        val alertDialog = builder.create()
        alertDialog.setTitle(R.string.file_dialog_new_folder)
        // Must run after rootView is inflated, because setupInputs looks up every view inside it;
        // called earlier, each lookup would give null and no listener would be attached.
        setupInputs()
        
        return alertDialog
    }
    
    private fun setupInputs() {
        directoryNameEditText = rootView?.findViewById(R.id.directoryNameEditText)
        directoryNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                refreshInputs()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        createButton = rootView?.findViewById(R.id.createButton)
        createButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The parent must exist and the target must not; each failed check only writes a
                // log line, with no toast and no listener call.
                if (parentDirectory?.exists() == true) {
                    val destFile = File(parentDirectory?.path, directoryNameEditText?.text.toString())
                    if (!destFile.exists()) {
                        val directoryCreated = destFile.mkdir()
                        // The listener hears both success and failure of mkdir, before the toast
                        // is shown. mkdir makes just one level, so a name like "a/b" fails when
                        // "a" is missing.
                        listener?.onFileCreated(directoryCreated, destFile.path)
                        if (directoryCreated) {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_folder_created), Toast.LENGTH_LONG).show()
                            dismiss()
                        } else {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_folder_not_created), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.d("Volcano", "Volcano CreateDirectoryDialogFragment::setupInputs onClick ERROR file '${destFile.path}' already exists")
                    }
                } else {
                    Log.d("Volcano", "Volcano CreateDirectoryDialogFragment::setupInputs onClick ERROR source file '${parentDirectory?.path}' not exists")
                }
            }
        })

        rootView?.findViewById<View>(R.id.closeButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dismiss()
                }
            })
        // Runs once so the button state and error text match the starting text before any typing.
        refreshInputs()
    }

    // Enables the create button only for a non-empty name that does not exist yet
    private fun refreshInputs() {
        val folderName = directoryNameEditText?.text.toString()
        if (folderName.isNotEmpty()) {
            // Joins the parts by string concatenation, while the click handler uses File(parent,
            // child); for a plain name both give the same path.
            val destFile = File("${parentDirectory?.path}${File.separator}$folderName")
            if (!destFile.exists()) {
                createButton?.isEnabled = true
                directoryNameEditText?.error = null
            } else {
                createButton?.isEnabled = false
                // A name made only of separators points back at the parent. For example, parent
                // "/sdcard" and name "/" give "/sdcard//", which File normalizes to "/sdcard".
                // That path exists, so the button stays disabled but no "already exists" error is
                // shown.
                if (destFile.path != parentDirectory?.path) {
                    directoryNameEditText?.error = getString(R.string.file_dialog_folder_already_exists)
                } else {
                    directoryNameEditText?.error = null
                }
            }
        } else {
            createButton?.isEnabled = false
            directoryNameEditText?.error = getString(R.string.file_dialog_folder_name_can_not_be_empty)
        }
    }

    fun setListener(createListener: CreateDirectoryDialogFragmentListener) {
        listener = createListener
    }

    interface CreateDirectoryDialogFragmentListener {
        fun onFileCreated(directoryCreated: Boolean, path: String)
    }
    
    companion object {
        const val TAG = "create_directory_dialog_fragment"
        private const val ARG_FILE_PATH = "filePath"

        /**
         * A null filePath is stored as is, so the dialog later has no parent directory.
         */
        fun newInstance(filePath: String?): CreateDirectoryDialogFragment {
            val fragment = CreateDirectoryDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
