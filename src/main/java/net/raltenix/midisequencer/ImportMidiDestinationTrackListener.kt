package net.raltenix.midisequencer

import android.view.View
import android.widget.AdapterView

/**
 * Auxiliary class implementing a spinner item selected listener for import midi
 * dialog fragment instances
 */
class ImportMidiDestinationTrackListener internal constructor() : AdapterView.OnItemSelectedListener {

    /**
     * Method called when the user selected an item of the spinner
     * @param parent instance of the selected item parent
     * @param view selected item view
     * @param position index of the selected item in the item list
     * @param id selected item id
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?,
                                position: Int, id: Long) {
    }

    /**
     * Method called when no item of the spinner was selected
     * @param parent reference to the selected item parent
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
