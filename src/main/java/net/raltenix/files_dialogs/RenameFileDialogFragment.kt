/*
 * Shows a dialog that renames one file in place. newInstance stores the path in the arguments,
 * onCreate rebuilds the File from it, and onCreateDialog inflates the layout and wires it up
 * through setupInputs. Every edit to the name field runs refreshInputs, which enables the rename
 * button only when the name is non-empty and no file of that name exists in the same parent
 * folder. A click on rename calls File.renameTo, reports the result and the new path to the
 * listener, and dismisses the dialog only on success.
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

class RenameFileDialogFragment : DialogFragment() {

    /**
     * Must be called before the rename click to receive a result; with no listener set, the
     * outcome is only shown as a toast.
     */
    fun setRenameListener(renameListener: RenameFileDialogFragmentRenameListener) {
        this.listener = renameListener
    }

    /**
     * Stays null when the arguments carry no path; the name field then starts empty and a rename
     * click only logs.
     */
    private var file: File? = null

    private var fileNameEditText: EditText? = null
    private var rootView : ViewGroup? = null
    private var renameButton: View? = null

    private var listener: RenameFileDialogFragmentRenameListener? = null

    private var mActivity: FragmentActivity? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            val filePath = arguments?.getString(ARG_FILE_PATH)
            if (filePath != null) {
                this.file = File(filePath)
            }
        }
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity
        // Requires the fragment to be attached, since activity!! throws otherwise.
        val builder = AlertDialog.Builder(activity!!)

        rootView = View.inflate(activity, R.layout.dialog_fragment_rename_file, null) as ViewGroup
        builder.setView(rootView)

        val dialog = builder.create()
        dialog.setTitle(R.string.file_dialog_rename)

        // Must run after rootView is inflated, because setupInputs finds every view through
        // rootView.
        setupInputs()

        return dialog
    }


    private fun setupInputs() {
        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)
        val fileName = file?.name
        fileNameEditText?.setText(fileName)
        // The cursor is placed before the last dot, so for "report.pdf" it lands at index 6, ahead
        // of ".pdf". A name without a dot puts the cursor at the end.
        if (fileName != null && fileName.contains(".")) {
            fileNameEditText?.setSelection(fileName.lastIndexOf("."))
        } else {
            fileNameEditText?.setSelection(fileName?.length ?: 0)
        }

        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                refreshInputs()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        })

        renameButton = rootView?.findViewById(R.id.renameButton)
        renameButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val sourceFile = file
                if (sourceFile != null && sourceFile.exists()) {

                    val newFile = File(sourceFile.parent, fileNameEditText?.text.toString())
                    // Checked again on click because the folder may have changed since
                    // refreshInputs last ran.
                    if (!newFile.exists()) {

                        val fileRenamed = file?.renameTo(newFile) ?: false
                        // The listener hears both success and failure and always gets the intended
                        // new path, even when renameTo returned false.
                        listener?.onFileRenamed(fileRenamed, newFile.path)

                        if (fileRenamed) {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_renamed), Toast.LENGTH_LONG).show()

                            dismiss()

                        } else {
                            Toast.makeText(mActivity, getString(R.string.file_dialog_file_not_renamed), Toast.LENGTH_LONG).show()
                        }

                    } else {
                        Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR file '${newFile.path}' already exists")
                    }

                } else {
                    Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR source file '${file?.path}' not exists")
                }

            }

        })

        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })


        // Runs once so the button state matches the prefilled name. The unchanged name resolves to
        // the source file itself, so the button starts disabled with no error shown.
        refreshInputs()
    }


    private fun refreshInputs() {
        if (fileNameEditText?.text.toString().isNotEmpty()) {
            val sourceFile = file
            val filePath = sourceFile?.parent + File.separator + fileNameEditText?.text.toString()
            val newFile = File(filePath)
            if (!newFile.exists()) {
                renameButton?.isEnabled = true
                fileNameEditText?.error = null

            } else {
                renameButton?.isEnabled = false
                // An existing target disables rename either way, but only a name taken by a
                // different file shows an error. The file's own current name shows none.
                if (newFile.path != sourceFile?.path) {
                    fileNameEditText?.error = getString(R.string.file_dialog_file_already_exists)
                } else {
                    fileNameEditText?.error = null
                }
            }
        } else {
            renameButton?.isEnabled = false
            fileNameEditText?.error = getString(R.string.file_dialog_file_name_can_not_be_empty)
        }
    }


    /**
     * Notifies listeners about renaming of a file
     */
    interface RenameFileDialogFragmentRenameListener {
        /**
         * fileRenamed is the result of renameTo; path is the target path whether or not the rename
         * succeeded.
         */
        fun onFileRenamed(fileRenamed: Boolean, path: String)
    }

    companion object {
        const val TAG = "rename_file_dialog_fragment"

        private const val ARG_FILE_PATH = "filePath"

        /**
         * The path travels in the arguments bundle so that onCreate can rebuild the File when the
         * fragment is recreated.
         */
        fun newInstance(filePath: String?): RenameFileDialogFragment {
            val fragment = RenameFileDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
