/*
 * Lists every track of the current project as a row with a colour swatch, a title, a program icon
 * and mute and solo buttons, and handles selecting a track. refreshTracks rebuilds all rows in
 * track order, so a row's child index in the layout equals its track index, and refreshTrackInfo
 * relies on this to restyle a single row. Tapping an unselected row calls selectTrack, which
 * updates MainActivity's selected track, refreshes the home and pads screens, and then restyles
 * the old and the new row. The selected track, the solo index and the mute flags live in
 * MainActivity and its project; this fragment only reads and changes them.
 */
package net.raltenix.midisequencer

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import net.raltenix.midisequencer.enums.EnumProgram

class TrackSelectFragment : Fragment() {

    companion object {
        const val TAG = "track_select_fragment"

        fun newInstance(): TrackSelectFragment {
            return TrackSelectFragment()
        }
    }

    private var mActivity: MainActivity? = null
    private var mTracksLayout: LinearLayout? = null
    /**
     * Index of the track whose row is drawn as selected; selectTrack uses it to remove that
     * highlight before switching.
     */
    private var previousSelectTrack = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mActivity = (activity as MainActivity?)
        val view = inflater.inflate(R.layout.fragment_select_track, container, false)

        // Taken from the activity, so the first selectTrack call restyles the row that really was
        // selected.
        previousSelectTrack = mActivity?.mSelectedTrack ?: -1

        mTracksLayout = view.findViewById<View>(R.id.tracksLayout) as LinearLayout

        refreshTracks()

        return view
    }

    fun refreshTracks() {
        mTracksLayout?.let { tracksLayout ->
            tracksLayout.removeAllViews()
            val layoutInflater = LayoutInflater.from(activity)

            if (mActivity?.mProject != null) {
                val tracksCount: Int = mActivity?.mProject?.tracksCount ?: 0
                for (trackIndex in 0 until tracksCount) {
                    val trackLayout = layoutInflater.inflate(R.layout.fragment_select_track_track, mTracksLayout, false) as RelativeLayout
                    val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    mTracksLayout?.addView(trackLayout, layoutParams)

                    trackLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Tapping the row that is already selected opens its track dialog;
                            // tapping any other row only selects it.
                            if (mActivity != null && trackIndex == mActivity?.mSelectedTrack) {
                                mActivity?.showTrackDialogFragment(trackIndex)
                            } else {
                                selectTrack(trackIndex)
                            }
                        }
                    })
                    trackLayout.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(v: View): Boolean {
                            mActivity?.showTrackDialogFragment(trackIndex)
                            return true
                        }
                    })
                    val muteButton = trackLayout.findViewById<View>(R.id.muteImageButton) as ImageButton
                    muteButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val track = mActivity?.mProject?.getTrack(trackIndex)
                            track?.let {
                                // Muting changes only this row's look, so only this row is
                                // refreshed.
                                track.isMute = !track.isMute
                                refreshTrackInfo(trackIndex)
                            }
                        }
                    })
                    val soloButton = trackLayout.findViewById<View>(R.id.soloImageButton) as ImageButton
                    soloButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val track = mActivity?.mProject?.getTrack(trackIndex)
                            track?.let {
                                // Tapping solo on a track that is not the soloed one makes it the
                                // solo track and unmutes it; tapping the current solo track sets
                                // solo back to -1.
                                if (mActivity!!.soloTrackIndex < 0 || mActivity!!.soloTrackIndex != trackIndex) {
                                    track.isMute = false
                                    mActivity?.soloTrackIndex = trackIndex
                                } else {
                                    mActivity?.soloTrackIndex = -1
                                }
                                // Every row is refreshed because the row that was soloed before
                                // must lose its highlight too.
                                refreshTracksInfo()
                            }
                        }
                    })
                    refreshTrackInfo(trackIndex)
                }
            }
        }
    }

    private fun refreshTracksInfo() {
        val tracksCount: Int = mActivity?.mProject?.tracksCount ?: 0
        for (trackIndex in 0 until tracksCount) {
            refreshTrackInfo(trackIndex)
        }
    }

    fun refreshTrackInfo(_trackIndex: Int) {
        val track = mActivity?.mProject?.getTrack(_trackIndex)
        track?.let {
            // Depends on the rows being children in track order, as refreshTracks builds them.
            val trackLayout = mTracksLayout?.getChildAt(_trackIndex) as RelativeLayout?
            val colorView = trackLayout?.findViewById<View>(R.id.colorView)

            // track.color must be a string that Color.parseColor accepts, such as #RRGGBB, or it
            // throws IllegalArgumentException.
            colorView?.setBackgroundColor(Color.parseColor(track.color))

            // Vertical gradient from the track color to a 20% darker shade
            val color = Color.parseColor(track.color)
            val startColor = Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))
            // Each channel is scaled by 0.8 and truncated, so red 200 becomes 160 and 255 becomes
            // 204; alpha is kept.
            val endColor = Color.argb(Color.alpha(color),
                    Math.max((Color.red(color) * 0.8f).toInt(), 0),
                    Math.max((Color.green(color) * 0.8f).toInt(), 0),
                    Math.max((Color.blue(color) * 0.8f).toInt(), 0)
            )
            val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf( startColor, endColor ))
            gradient.cornerRadius = resources.getDimension(R.dimen.button_rounded_corner_radius)
            // The gradient replaces the flat colour set above, so only the rounded gradient shows.
            colorView?.background = gradient

            // -- -------------------------------------------------------------------------------------------------------------------------------------------------- -- //

            val trackTitleTextView = trackLayout?.findViewById<TextView>(R.id.trackTitleTextView)
            // Title order of precedence: this 1-based default, then the name of the preset
            // matching the bank and program, then a non-empty user title; track 0 defaults to
            // "Track 1".
            var trackTitle = "Track ${_trackIndex+1}"
            // First, set the 'default' name, used if the user didn't give a track title.
            // Get the preset
            val preset = mActivity?.mPlayer?.findPreset(track.msbBankNumber, track.programNumber)
            preset?.let {
                trackTitle = preset.name
            }
            // Try to use the title,
            track.title?.let {
                if (it.isNotEmpty()) {
                    trackTitle = track.title!!
                }
            }
            trackTitleTextView?.text = trackTitle.trim()

            // -- -------------------------------------------------------------------------------------------------------------------------------------------------- -- //

            if (_trackIndex == mActivity!!.mSelectedTrack) {
                trackTitleTextView?.setTextColor(ContextCompat.getColor(activity!!, R.color.textPrimary))
            } else {
                trackTitleTextView?.setTextColor(ContextCompat.getColor(activity!!, R.color.textTranslucent))
            }

            // -- -------------------------------------------------------------------------------------------------------------------------------------------------- -- //

            val programImageView = trackLayout?.findViewById<ImageView>(R.id.programImageView)
            // programNumber indexes EnumProgram.values() directly, so it must lie within that
            // enum's range.
            var programIconResourceId = EnumProgram.values()[track.programNumber].IconRessourceId
            // Channel index 9 is the General MIDI percussion channel (channel 10 when counting
            // from 1), so its program icon is replaced by a drum icon.
            if (track.channel == 9) { // Drums
                programIconResourceId = R.drawable.icon_drums_ffffff
            }
            programImageView?.setImageResource(programIconResourceId)

            // -- -------------------------------------------------------------------------------------------------------------------------------------------------- -- //

            val muteImageButton = trackLayout?.findViewById<ImageButton>(R.id.muteImageButton)
            // An active mute or solo button shows the danger tint at full opacity; an inactive one
            // is black at 20% opacity.
            if (track.isMute) {
                muteImageButton?.setColorFilter(ContextCompat.getColor(activity!!, R.color.danger))
                muteImageButton?.setAlpha(1f);
            } else {
                muteImageButton?.setColorFilter(Color.parseColor("#000000"))
                muteImageButton?.setAlpha(0.2f);
            }
            val soloImageButton = trackLayout?.findViewById<ImageButton>(R.id.soloImageButton)
            if (_trackIndex == mActivity!!.soloTrackIndex) {
                soloImageButton?.setColorFilter(ContextCompat.getColor(activity!!, R.color.danger))
                soloImageButton?.setAlpha(1f);
            } else {
                soloImageButton?.setColorFilter(Color.parseColor("#000000"))
                soloImageButton?.setAlpha(0.2f);
            }
        }
    }

    fun selectTrack(_trackIndex: Int) {
        // Set first, because the refreshes below read mSelectedTrack to choose each row's title
        // colour.
        mActivity?.mSelectedTrack = _trackIndex

        // Refresh the project screen
        val homeFragment = activity?.supportFragmentManager?.findFragmentByTag("home_fragment") as HomeFragment?
        homeFragment?.let {
            homeFragment.refreshTrackInfo() // Refresh the title
            homeFragment.refreshPatternInfo() // Refresh the pattern/step
            homeFragment.refreshNotes() // Refresh the note roll zoomer
            homeFragment.refreshDebug() // Refresh the debug
        }

        mActivity?.refreshPadsFragment() // Refresh the pads fragment

        // Change the color of the previous selected track.
        refreshTrackInfo(previousSelectTrack)
        // Change the color of the newlyselected track.
        previousSelectTrack = _trackIndex
        // Runs after previousSelectTrack is updated, so the next selectTrack call un-highlights
        // this row.
        refreshTrackInfo(_trackIndex)
    }
}
