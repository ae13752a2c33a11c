/*
 * Shows a popup menu, built from the sequencer sequence menu resource and anchored to the clicked
 * view, and hands item clicks to a SequencerSequenceMenuItemListener given this listener and that
 * menu.
 */
package net.raltenix.midisequencer

import android.view.View
import androidx.appcompat.widget.PopupMenu

internal class SequencerSequenceMenuButtonListener(val fragment: SequencerFragment,
                                                   val sequencerSequenceIndex: Int) :
        View.OnClickListener {

    override fun onClick(view: View) {
        val mainActivity = fragment.mainActivity

        // Without a main activity the click does nothing, since the popup needs it as context.
        if (mainActivity != null) {
            val sequenceMenu = PopupMenu(mainActivity, view)
            sequenceMenu.menuInflater.inflate(R.menu.sequencer_sequence, sequenceMenu.menu)
            // Passing this gives the item listener access to the fragment and sequence index.
            sequenceMenu.setOnMenuItemClickListener(SequencerSequenceMenuItemListener(this, sequenceMenu))
            sequenceMenu.show()
        }
    }
}
