/*
 * A click listener that does nothing; views using it take clicks without acting on them.
 */
package net.raltenix.midisequencer

import android.view.View

internal object DrumPadsSettingsClickBlocker : View.OnClickListener {

    override fun onClick(v: View) {
    }
}
