/*
 * Shows a dialog that asks for a project file name, prefilled from the "file_name" argument, and
 * saves the current project through MainActivity under that name plus the file extension resource.
 * While the user types, checkFileExists looks for that file in a folder under external storage. If
 * the file exists, it shows a warning and relabels the button from save to replace. onCreate reads
 * the argument and the host activity before onCreateView uses them. The save click checks storage
 * permission first and asks for it when it is missing.
 */
package net.raltenix.midisequencer

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.io.File

class SaveProjectDialogFragment : DialogFragment() {

    private var mFileName: String? = null
    private var fileNameEditText: EditText? = null
    private var mainActivity: MainActivity? = null
    private var saveButton: Button? = null
    private var rootView: View? = null

    companion object {
        const val TAG = "save_project_dialog_fragment"

        @JvmStatic
        fun newInstance(_fileName: String?): SaveProjectDialogFragment {
            val fragment = SaveProjectDialogFragment()
            val args = Bundle()
            args.putString("file_name", _fileName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        mFileName = arguments?.getString("file_name")
        // The host must be a MainActivity, because a different activity type makes this cast
        // throw.
        mainActivity = activity as MainActivity?
        mainActivity?.isStoragePermissionGranted(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog = dialog
        // Removes the title bar before the dialog's content is set, since window features cannot
        // be requested after that.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        rootView = inflater.inflate(R.layout.dialog_fragment_save_project, container, false)

        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)
        fileNameEditText?.setText(mFileName)
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit, so the button label and warning always follow the current
                // text.
                checkFileExists()
            }
            override fun afterTextChanged(s: Editable) {}
        })

        saveButton = rootView?.findViewById(R.id.addButton)
        saveButton?.setOnClickListener(View.OnClickListener {
            // A null activity compares unequal to true and falls through to the permission
            // request.
            if (mainActivity?.isStoragePermissionGranted(false) == true) {

                val extension = getString(R.string.file_extension)
                // For example, typing "song" with an extension of "xyz" saves "song.xyz", and the
                // same name is then recorded as the current project.
                mainActivity?.saveCurrentProjectToExternalStorage("${fileNameEditText?.text.toString()}.$extension")
                mainActivity?.mCurrentProjectFileName = "${fileNameEditText?.text.toString()}.$extension"

                dismiss()
            } else {
                mainActivity?.requestPermissionsStorage()
            }
        })

        // This first check sets the label and warning for the prefilled name before any typing.
        checkFileExists()

        return rootView
    }

    private fun checkFileExists() {
        val extension = getString(R.string.file_extension)
        val projectFileName = "${fileNameEditText?.text.toString()}.$extension"

        val folderFormat = getString(R.string.external_storage_folder)
        val externalStorage = Environment.getExternalStorageDirectory()
        val folder = "${externalStorage.absolutePath}/$folderFormat"
        var rootMidiSeq = File(folder)

        val projectFile = File(rootMidiSeq, projectFileName)
        val fileExistsTextView = rootView?.findViewById(R.id.fileExistsTextView) as TextView?
        if (projectFile.exists()) {
            fileExistsTextView?.visibility = View.VISIBLE
            saveButton?.setText(R.string.replace)
        } else {
            fileExistsTextView?.visibility = View.GONE
            saveButton?.setText(R.string.save)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // An empty title keeps any title text off the dialog.
        dialog.setTitle("")
        return dialog
    }
}
