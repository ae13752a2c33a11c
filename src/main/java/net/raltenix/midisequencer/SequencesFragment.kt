/*
 * Builds a list of sequence cards from the host activity's project and connects each card to
 * actions on that activity. refreshSequences clears the container, inflates one card per sequence
 * index and attaches click handlers. It then calls refreshSequenceInfo, which fills that card's
 * text and colour by reading the child at the same index. The container is only set in
 * onCreateView, so both refresh methods change nothing before the view exists. Card position and
 * sequence index must stay equal for refreshSequenceInfo to reach the right card.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment

class SequencesFragment : Fragment() {
    /**
     * Parent of the cards; stays null until onCreateView, which turns both refresh methods into
     * no-ops.
     */
    private var mSequencesLayout: LinearLayout? = null
    var mActivity: MainActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed so that onCreateOptionsMenu is called and the sequences menu is added.
        setHasOptionsMenu(true)

        // A host that is not a MainActivity makes this cast throw ClassCastException.
        mActivity = activity as MainActivity?

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_sequences, container, false)

        mSequencesLayout = root.findViewById(R.id.sequencesLayout)
        // Fills the cards at once, so the list matches the project when the view is created.
        refreshSequences()

        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sequences, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun refreshSequences() {
        val sequencesLayout = mSequencesLayout
        if (sequencesLayout != null) {
            // Clearing first keeps child positions equal to sequence indices: three sequences
            // always give children 0, 1 and 2.
            sequencesLayout.removeAllViews()

            // Without an attached activity this returns after clearing, which leaves the list
            // empty.
            val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return
            // A missing activity or project counts as zero sequences.
            for (sequenceIndex in 0 until (mActivity?.mProject?.getSequencesCount() ?: 0)) {
                val sequenceLayout = inflater.inflate(R.layout.fragment_sequences_sequence, mSequencesLayout, false) as LinearLayout
                mSequencesLayout?.addView(sequenceLayout, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ))

                // Sequence card click listener
                sequenceLayout.setOnClickListener {
                    // Tapping the card opens the same dialog as the menu's settings item.
                    mActivity!!.showSequenceDialogFragment(sequenceIndex)
                }

                // Play button click listener
                val playButton: ImageButton = sequenceLayout.findViewById(R.id.playButton)
                playButton.setOnClickListener {
                    // The index is stored before the spinner refresh and before switching to the
                    // pads screen.
                    mActivity?.mSelectedSequenceIndex = sequenceIndex
                    mActivity?.refreshSequencesSpinnerSelection()
                    mActivity?.showPadsFragment()
                }

                // Menu button click listener
                val buttonMenu: ImageButton = sequenceLayout.findViewById(R.id.buttonMenu)
                buttonMenu.setOnClickListener { view ->
                    val menu = PopupMenu(this@SequencesFragment.activity!!, view)
                    val menuInflater = menu.menuInflater
                    menuInflater.inflate(R.menu.sequence, menu.menu)
                    // Returning true marks every item as handled, including ids other than
                    // settings and duplicate, which do nothing.
                    menu.setOnMenuItemClickListener { item ->
                        menu.dismiss()
                        when (item.itemId) {
                            R.id.settings -> {
                                mActivity?.showSequenceDialogFragment(sequenceIndex)
                            }
                            R.id.duplicate -> {
                                mActivity?.showDuplicateSequenceDialogFragment(sequenceIndex)
                            }
                        }
                        true
                    }
                    menu.show()
                }

                // Set sequence information
                refreshSequenceInfo(sequenceIndex)
            }
        }
    }

    /**
     * Can be called alone to update one card; an index with no child leaves every view untouched,
     * because each safe call stops at the null layout.
     */
    fun refreshSequenceInfo(sequenceIndex: Int) {
        val mProject = mActivity?.mProject

        // Get the sequence object
        val sequence = mProject?.getSequence(sequenceIndex)

        // Get the sequence layout
        val sequenceLayout: LinearLayout? = mSequencesLayout?.getChildAt(sequenceIndex) as LinearLayout?

        // Set sequence number to number view
        val numberTextView: AppCompatTextView? = sequenceLayout?.findViewById(R.id.sequenceNumberTextView)
        // The shown number is 1-based, so index 0 displays 1.
        numberTextView?.text = String.format(this@SequencesFragment.getString(R.string.int_to_string), sequenceIndex + 1)
        // MULTIPLY tints the number background with the sequence colour, parsed by
        // Color.parseColor.
        numberTextView?.background?.setColorFilter(PorterDuffColorFilter(
                Color.parseColor(sequence?.getColor()), PorterDuff.Mode.MULTIPLY))

        // Set sequence title (or sequence number otherwise) to text view
        val title = if (sequence?.title?.isNotEmpty() == true) sequence.title
        else this@SequencesFragment.getString(R.string.sequence_with_index).format(sequenceIndex + 1)
        // The title falls back to the indexed name when it is null or empty: index 2 formats
        // sequence_with_index with 3.
        val sequenceTextView: TextView? = sequenceLayout?.findViewById(R.id.sequenceTextView)
        sequenceTextView?.text = title

        // Set bars count to bars count text view
        val barsCountTextView: TextView? = sequenceLayout?.findViewById(R.id.barsCountTextView)
        barsCountTextView?.text = "${sequence?.barsCount} bars"

        // Set time signature to time signature text view
        val timeSignatureTextView: TextView? = sequenceLayout?.findViewById(R.id.timeSignatureTextView)
        // Shows the time signature as numerator over denominator, for example 3/4.
        timeSignatureTextView?.text = "${sequence?.timeSignatureNumerator}/${sequence?.timeSignatureDenominator}"

        // Set ticks count to ticks count text view
        val ticksCountTextView: TextView? = sequenceLayout?.findViewById(R.id.ticksCountTextView)
        // Prefixes the tick duration with T, so 96 ticks reads T96.
        ticksCountTextView?.text = "T${sequence?.ticksDuration}"
    }

    companion object {
        const val TAG = "sequences_fragment"
    }
}
