package net.raltenix.midisequencer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import net.raltenix.midisequencer.adapters.SpinnerColorAdapter
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils

/**
 * Dialog fragment used to duplicate a sequence with a new color and name
 */
class DuplicateSequenceDialogFragment : DialogFragment() {

    private var mActivity: MainActivity? = null // reference to the main activity
    private var mSequenceIndex: Int = -1 // index of the sequence to duplicate
    private var mRootView: View? = null // root view of the dialog fragment

    /**
     * Method called on creation of the dialog fragment
     * @param savedInstanceState retrieved fragment saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle gives -1, but a bundle without the key gives 0 from getInt,
        // which would duplicate the first sequence.
        mSequenceIndex = arguments?.getInt("sequence_index") ?: -1
        // A null activity stays null, but a host that is not a MainActivity throws
        // ClassCastException here.
        mActivity = activity as MainActivity?
    }

    /**
     * Method called on creating view of the duplicate sequence dialog fragment.
     * It fills the color spinner with the references color list, selects the
     * color of the source sequence and pre-fills its title.
     * @param inflater instance of the fragment layout inflater
     * @param container reference to the parent container
     * @param savedInstanceState retrieved fragment saved state
     * @return created view of the dialog fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // This has to run before the dialog's content view is set, and onCreateView runs before
        // that happens.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflating the layout for this fragment
        mRootView = inflater.inflate(R.layout.dialog_fragment_duplicate_sequence, container, false)

        // Set title text view
        val dialogTitleTextView: TextView? = mRootView?.findViewById(R.id.dialogTitleTextView)
        dialogTitleTextView?.text = getString(R.string.new_sequence)

        val sequenceObj = mActivity?.mProject?.getSequence(mSequenceIndex)
        val colorsList = resources.getStringArray(R.array.bars_colors).toList()

        // Set bars colors spinner
        val colorSpinner: Spinner? = mRootView?.findViewById(R.id.colorSpinner)
        val spinnerArrayAdapter =
            SpinnerColorAdapter(activity!!, android.R.layout.simple_spinner_item, colorsList)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        colorSpinner?.adapter = spinnerArrayAdapter
        if (sequenceObj != null) {
            // The index comes from the same string array the adapter was built from, so it matches
            // a spinner position.
            colorSpinner?.setSelection(indexBarColorString(sequenceObj.color))
        }

        // Set sequence title edit text
        val sequenceNameEditText: EditText? = mRootView?.findViewById(R.id.sequenceNameEditText)
        // A missing sequence leaves the name field empty.
        sequenceNameEditText?.setText(mActivity?.mProject?.getSequence(mSequenceIndex)?.title)

        // add button
        (mRootView?.findViewById<View>(R.id.addButton) as Button).setOnClickListener {
            // Selected color
            val selectedColor = resources.getStringArray(R.array.bars_colors).
                get(colorSpinner?.selectedItemPosition ?: 0)

            // Duplicate sequence
            mActivity?.mProject?.duplicateSequence(mSequenceIndex, selectedColor,
                sequenceNameEditText?.text.toString())

            // Refresh sequences spinner
            MainActivityToolbarUtils.refreshSequencesSpinner(mActivity, mActivity?.toolbar)

            (activity?.supportFragmentManager
                ?.findFragmentByTag("sequences_fragment") as SequencesFragment?)?.refreshSequences()

            // The spinner and sequences list are refreshed before closing, so they already show
            // the duplicate when the dialog goes away.
            dismiss()
        }

        return mRootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")
        return dialog
    }

    /**
     * Get index where passed color string is located in the references color array list in references
     * @param searchString color string passed
     * @return index where color string passed is located in references color array list (-1 if not found)
     */
    private fun indexBarColorString(searchString: String): Int {
        // This is a linear scan where the first match wins if the array holds duplicates.
        val colorsList = resources.getStringArray(R.array.bars_colors)
        for (i in colorsList.indices) {
            val value = colorsList[i]
            if (searchString == value) {
                return i
            }
        }
        return -1
    }

    companion object {
        const val TAG = "duplicate_sequence_dialog_fragment"
        /**
         * The index goes into the arguments so it survives fragment recreation; onCreate reads it
         * back under the same key.
         */
        @JvmStatic fun newInstance(_sequenceIndex: Int): DuplicateSequenceDialogFragment {
            val fragment = DuplicateSequenceDialogFragment()
            val args = Bundle()
            args.putInt("sequence_index", _sequenceIndex)
            fragment.arguments = args
            return fragment
        }
    }
}
