/*
 * Handles the close control of the drum pads settings panel: it leaves edit mode, slides the panel
 * out to the right, and hides it when the animation ends.
 */
package net.raltenix.midisequencer

import android.view.View
import android.view.animation.AnimationUtils

internal class DrumPadsCloseSettingsClickListener(val fragment: DrumPadsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.mEditMode = false
        val anim = AnimationUtils.loadAnimation(fragment.activity, R.anim.slide_out_right)
        fragment.mSettingsLayout?.startAnimation(anim)
        anim.setAnimationListener(SettingsCloseAnimationListener(this))
    }

}
