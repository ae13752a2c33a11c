/*
 * Lists the project files with the msq extension found in a folder under external storage, and
 * loads the one the user taps into the hosting MainActivity. The list is rebuilt on every resume,
 * so files added while the dialog was away appear when it returns. A tap tries a zip load first,
 * then a load by name from external storage, reports the outcome in a toast and closes the dialog
 * only on success. onCreate must run before the list is built, because it captures the activity
 * and the folder name.
 */
package net.raltenix.midisequencer

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import java.io.File

class ProjectsDialogFragment : DialogFragment() {

    private var rootView: View? = null

    /**
     * Folder name below the external storage root, read from a string resource in onCreate.
     */
    private var externalStorageFolder: String? = null
    /**
     * Null if there was no host at onCreate; the click handler dereferences it with !!.
     */
    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?
        externalStorageFolder = getString(R.string.external_storage_folder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (dialog != null) {
            // The title feature must be dropped before the view is inflated and attached, so it
            // happens first.
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        rootView = inflater.inflate(R.layout.dialog_fragment_projects, container, false)

        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("projects dialog fragments")
        return dialog

    }

    override fun onResume() {

        super.onResume()

        // Building the list here rather than in onCreateView refreshes it each time the dialog
        // comes back.
        initProjectsLayout()
    }

    private fun initProjectsLayout() {

        val activity = activity ?: return
        val layoutInflater = activity.layoutInflater ?: return

        val linearLayout = rootView?.findViewById<View>(R.id.projectsLayout) as ViewGroup?
        linearLayout?.removeAllViews()

        val externalStorageDir = Environment.getExternalStorageDirectory()

        val outputDirPath = "${externalStorageDir.absolutePath}/$externalStorageFolder"
        val outputDir = File(outputDirPath)

        // Null when the folder is missing or unreadable, which leads to the not-found text below.
        val files = outputDir.listFiles()

        val titleTextView = rootView?.findViewById<View>(R.id.noProjectFoundTextView) as TextView?

        if (files != null && files.isNotEmpty()) {

            titleTextView?.visibility = View.GONE

            for (fileIndex in files.indices) {

                val file = files[fileIndex]

                // The extension match is case-sensitive, so a file named song.MSQ is skipped.
                if (file.extension == "msq") {

                    val rl = layoutInflater.inflate(R.layout.dialog_fragment_projects_project, linearLayout, false) as RelativeLayout

                    val title = rl.findViewById<View>(R.id.title) as TextView
                    // Strips the extension, so song.msq becomes song; the dot always exists
                    // because the extension matched.
                    title.text = file.name.substring(0, file.name.lastIndexOf('.'))

                    rl.setOnClickListener {

                        var projectFileLoadSuccess: Boolean = mainActivity!!.loadZipProject(file.path, file.name)

                        // Fall back to loading the project by name from external storage
                        if (!projectFileLoadSuccess) {
                            projectFileLoadSuccess = mainActivity!!.loadProjectFromExternalStorage(file.name)
                        }

                        if (projectFileLoadSuccess) {
                            Toast.makeText(
                                this@ProjectsDialogFragment.activity,
                                String.format(getString(R.string.project_loaded), file.name),
                                Toast.LENGTH_LONG)
                                .show()
                            // Only a successful load closes the dialog; on failure it stays open
                            // so another project can be picked.
                            dismiss()
                        } else {
                            Toast.makeText(
                                this@ProjectsDialogFragment.activity,
                                String.format(getString(R.string.project_not_loaded), file.name),
                                Toast.LENGTH_LONG)
                                .show()
                        }
                    }

                    // Rows are added in listFiles order.
                    linearLayout?.addView(rl)
                }
            }

            // no file with the project extension
            if (linearLayout?.childCount == 0) titleTextView?.visibility = View.VISIBLE
        } else {
            titleTextView?.visibility = View.VISIBLE
        }
    }

    companion object {

        const val TAG = "projects_dialog_fragment"

        @JvmStatic
        fun newInstance(): ProjectsDialogFragment {
            return ProjectsDialogFragment()
        }
    }
}
