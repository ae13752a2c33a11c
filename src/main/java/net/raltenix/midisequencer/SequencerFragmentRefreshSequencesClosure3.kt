package net.raltenix.midisequencer

import android.view.View
import androidx.appcompat.widget.PopupMenu

internal class SequencerFragmentRefreshSequencesClosure3(val fragment: SequencerFragment,
                                                         val sequencerSequenceIndex: Int) :
        View.OnClickListener {

    override fun onClick(view: View) {
        val mainActivity = fragment.mainActivity

        if (mainActivity != null) {
            val sequenceMenu = PopupMenu(mainActivity, view)
            sequenceMenu.menuInflater.inflate(R.menu.sequencer_sequence, sequenceMenu.menu)
            sequenceMenu.setOnMenuItemClickListener(SequencerFragmentRefreshSequencesClosure3x1(this, sequenceMenu))
            sequenceMenu.show()
        }
    }
}
