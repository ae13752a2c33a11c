/*
 * Shows a dialog that either adds sequencer entries or changes which sequence an existing entry
 * points to, depending on the index it is given. newInstance stores the index in the arguments,
 * and onCreate reads it back together with the add amount saved in the activity preferences.
 * onResume sets up the title, spinner, amount stepper and add button each time the dialog resumes.
 * In edit mode, choosing a spinner item writes it straight into the entry. In add mode, pressing
 * the button appends the entries, saves the amount and dismisses the dialog; both paths refresh
 * the fragment tagged "sequencer_fragment".
 */
package net.raltenix.midisequencer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.raltenix.midisequencer.project.SequencerSequence

class SequencerSequenceDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "sequencer_sequence_dialog_fragment"

        @JvmStatic
        fun newInstance(_sequencerSequenceIndex: Int) = SequencerSequenceDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("sequencer_sequence_index", _sequencerSequenceIndex)
            }
        }
    }

    private var sequencerSequenceIndex = 0
    private var newSequence = false

    private var mainActivity: MainActivity? = null

    private var rootView: View? = null

    /**
     * The number of entries the add button appends; it starts from the stored preference, and the
     * stepper keeps it between 1 and 16.
     */
    private var amount = 0
    private var amountTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity = activity as MainActivity?

        sequencerSequenceIndex = arguments?.getInt("sequencer_sequence_index") ?: -1

        // a negative index means a new sequence is being added
        newSequence = sequencerSequenceIndex < 0

        val preferences = mainActivity?.getPreferences(Context.MODE_PRIVATE)
        // This is the last amount used for adding, saved by the add button; it falls back to 1
        // when nothing is stored or there is no activity.
        amount = preferences?.getInt(resources.getString(R.string.prefs_song_mode_add_sequence_default_amount), 1) ?: 1

        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The window title is removed because the layout has its own title text view, which
        // onResume fills in.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        rootView = inflater.inflate(R.layout.dialog_fragment_sequencer_sequence, container, false)

        amountTextView = rootView?.findViewById(R.id.amountTextView)

        return rootView
    }

    override fun onResume() {
        super.onResume()

        rootView?.findViewById<TextView>(R.id.dialogTitleTextView)?.apply {
            text = getString(R.string.add_sequence)

            // Edit mode shows a 1-based position: for example, index 2 formats the
            // sequence_with_index string with 3.
            if (!newSequence) {
                val string = getString(R.string.sequence_with_index)
                text = String.format(string, (sequencerSequenceIndex + 1))
            }
        }

        initSequenceSpinner()

        initAmountLayout()

        initAddButton()
    }

    private fun initSequenceSpinner() {
        // getOrNull gives null for an out-of-range index, so the spinner then keeps its default
        // selection.
        val sequence = if (newSequence) null else mainActivity?.mProject?.mSequencer?.mSequences?.getOrNull(sequencerSequenceIndex)

        val sequenceSpinner = rootView?.findViewById<Spinner>(R.id.sequenceSpinner)
        val sequenceSpinnerArray = mutableListOf<String>()
        for (i in 0 until (mainActivity?.mProject?.sequencesCount ?: 0)) {
            var sequenceTitle = mainActivity?.mProject?.getSequence(i)?.title
            val string = resources.getString(R.string.sequence_with_index)
            val sequenceNum = String.format(string, (i + 1))
            if (sequenceTitle.isNullOrEmpty())
                sequenceTitle = sequenceNum
            // Spinner positions match the project's sequence indexes; an untitled sequence at i =
            // 0 is labelled "1. " followed by the formatted sequence_with_index text for 1.
            sequenceSpinnerArray.add("${(i + 1)}. $sequenceTitle")
        }
        val sequenceSpinnerAdapter = ArrayAdapter(activity!!, R.layout.spinner_flat_item, sequenceSpinnerArray)
        sequenceSpinner?.adapter = sequenceSpinnerAdapter

        // Add mode attaches no listener, because the choice is read only when the add button is
        // pressed.
        if (newSequence) {
            sequenceSpinner?.setSelection(0)
        } else {
            if (sequence != null) {
                // The stored selection is applied before the listener is attached, and the
                // listener then writes every later choice into the entry.
                sequenceSpinner?.setSelection(sequence.mSequenceIndex)
            }
            sequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parentView: AdapterView<*>?) {
                }

                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                    // The entry is looked up again on each selection; if the index no longer
                    // exists, nothing is written, but the refresh still runs.
                    val sq = mainActivity?.mProject?.mSequencer?.mSequences?.getOrNull(sequencerSequenceIndex)
                    sq?.mSequenceIndex = position

                    val sequencerFragment = activity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?
                    sequencerFragment?.refreshSequenceInfo(sequencerSequenceIndex)
                }
            }
        }
    }

    private fun initAmountLayout() {
        if (newSequence) {
            amountTextView?.text = String.format(getString(R.string.int_to_string), amount)

            rootView?.findViewById<ImageButton>(R.id.amountMinusButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The lower bound keeps at least one entry to add.
                    if (amount > 1)
                        amount--
                    amountTextView?.text = String.format(getString(R.string.int_to_string), amount)
                }
            })

            rootView?.findViewById<ImageButton>(R.id.amountPlusButton)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The upper bound caps one add at 16 entries.
                    if (amount < 16)
                        amount++
                    amountTextView?.text = String.format(getString(R.string.int_to_string), amount)
                }
            })
        } else {
            // Edit mode hides the stepper because the amount matters only when adding.
            rootView?.findViewById<LinearLayout>(R.id.amountLayout)?.apply {
                visibility = View.GONE
            }
        }
    }

    private fun initAddButton() {
        rootView?.findViewById<Button>(R.id.addButton)?.apply {
            if (!newSequence) {
                visibility = View.GONE
            }

            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val sequenceSpinner = rootView?.findViewById<Spinner>(R.id.sequenceSpinner)
                    // AdapterView reports -1 (INVALID_POSITION) when the spinner is empty, and -1
                    // is also used when the spinner is missing.
                    val sequenceIndex: Int = sequenceSpinner?.selectedItemPosition ?: -1

                    for (i in 0 until amount) {
                        mainActivity?.mProject?.let {
                            // Every new entry gets the chosen sequence and the current track
                            // count, so an amount of 3 appends three identical entries.
                            it.mSequencer?.addSequence(SequencerSequence(sequenceIndex, it.tracksCount))
                        }
                    }

                    // The amount is saved so the next add dialog opens with the same value.
                    mainActivity?.getPreferences(Context.MODE_PRIVATE)?.edit()
                            ?.putInt(getString(R.string.prefs_song_mode_add_sequence_default_amount), amount)
                            ?.apply()

                    val sequencerFragment = activity?.supportFragmentManager?.findFragmentByTag("sequencer_fragment") as SequencerFragment?
                    sequencerFragment?.refreshSequences()

                    dismiss()
                }
            })
        }
    }
}
