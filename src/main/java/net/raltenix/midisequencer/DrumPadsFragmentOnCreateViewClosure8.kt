package net.raltenix.midisequencer

import android.view.View

internal object DrumPadsFragmentOnCreateViewClosure8 : View.OnClickListener {

    override fun onClick(v: View) {
    }
}
