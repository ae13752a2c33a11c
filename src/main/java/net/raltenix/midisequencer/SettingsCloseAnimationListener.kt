/*
 * Hides the drum pads settings panel once its slide-out animation ends, reaching the panel through
 * the fragment held by the close click listener; the start and repeat events are ignored.
 */
package net.raltenix.midisequencer

import android.view.View
import android.view.animation.Animation

internal class SettingsCloseAnimationListener(private val clickListener: DrumPadsCloseSettingsClickListener) : Animation.AnimationListener {
    override fun onAnimationEnd(animation: Animation) {
        clickListener.fragment.mSettingsLayout?.visibility = View.GONE
        // Clears the finished animation from the panel after it has been hidden.
        clickListener.fragment.mSettingsLayout?.clearAnimation()
    }

    override fun onAnimationRepeat(p0: Animation) {
    }

    override fun onAnimationStart(p0: Animation) {
    }

}
