/*
 * Handles choices from a sequencer sequence's popup menu. It closes the menu, and for the delete
 * item it removes the sequencer sequence the button listener refers to, rebuilds the fragment's
 * columns and shows a toast with the outcome.
 */
package net.raltenix.midisequencer

import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu

internal class SequencerSequenceMenuItemListener(private val buttonListener: SequencerSequenceMenuButtonListener, private val popupMenu: PopupMenu) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {

        popupMenu.dismiss()

        when(item.itemId) {
            R.id.delete -> {
                val fragment = buttonListener.fragment

                // delete sequencer sequence
                val sequenceDeleted = fragment.mainActivity?.mProject?.mSequencer?.removeSequence(buttonListener.sequencerSequenceIndex) ?: false

                // refresh sequences fragment view
                fragment.refreshSequences()

                // show toast message
                val message = if (sequenceDeleted) fragment.getString(R.string.sequence_deleted) else fragment.getString(R.string.sequence_not_deleted)
                Toast.makeText(fragment.mainActivity, message, Toast.LENGTH_LONG).show()
            }
        }

        // Returns true for every item, including items not handled here.
        return true
    }
}
