/*
 * Shows a confirmation dialog that deletes one file whose path arrives in the fragment arguments.
 * newInstance stores the path in a Bundle, onCreate rebuilds a File from it, and onCreateDialog
 * inflates the layout and wires its buttons. A click on delete removes the file, shows a toast,
 * reports the result and path to the listener, and closes the dialog only on success.
 */
package net.raltenix.files_dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class DeleteFileDialogFragment : DialogFragment() {
    private var rootView: ViewGroup? = null
    private var fileNameTextView: TextView? = null
    private var file: File? = null
    private var fragmentActivity: FragmentActivity? = null
    /**
     * Held only in a field, not in the arguments, so it must be set again if the fragment is
     * recreated.
     */
    private var listener: DeleteFileDialogFragmentDeleteListener? = null
    private var deleteButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing or null path leaves file null, so the name shows blank and the delete
            // button stays disabled.
            arguments?.getString(ARG_FILE_PATH)?.let { file = File(it) }
        }
        fragmentActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        rootView = View.inflate(activity, R.layout.dialog_fragment_delete_file, null) as ViewGroup

        builder.setView(rootView)
        val alertDialog = builder.create()
        alertDialog.setTitle(R.string.file_dialog_delete)
        // Must run after inflation, because setupInputs looks up its views in rootView.
        setupInputs()

        return alertDialog
    }

    private fun setupInputs() {
        fileNameTextView = rootView?.findViewById(R.id.fileNameTextView)
        fileNameTextView?.text = file?.name

        deleteButton = rootView?.findViewById(R.id.deleteButton)
        deleteButton?.setOnClickListener {
            // Short-circuits, so delete is tried only if the file exists at click time; a null
            // file gives false.
            val fileDeleted = file?.exists() == true && file?.delete() == true
            val message =
                getString(
                    if (fileDeleted)
                        R.string.file_dialog_file_deleted
                    else
                        R.string.file_dialog_file_not_deleted)
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            // Failures are reported too, and the dialog stays open so the user can retry or close
            // it.
            listener?.onFileDeleted(fileDeleted, file?.path)
            if (fileDeleted) {
                dismiss()
            }
        }

        rootView?.findViewById<View>(R.id.closeButton)
            ?.setOnClickListener { dismiss() }
        refreshInputs()
    }

    private fun refreshInputs() {
        // Checked once, when the dialog is built, and not updated afterwards.
        deleteButton?.isEnabled = file?.exists() == true
    }

    fun setDeleteListener(deleteListener: DeleteFileDialogFragmentDeleteListener) {
        listener = deleteListener
    }

    interface DeleteFileDialogFragmentDeleteListener {
        fun onFileDeleted(fileDeleted: Boolean, path: String?)
    }

    companion object {
        const val TAG = "delete_file_dialog_fragment"
        private const val ARG_FILE_PATH = "filePath"

        fun newInstance(filePath: String?): DeleteFileDialogFragment {
            val fragment = DeleteFileDialogFragment()
            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
