/*
 * Shows one row per track of the host MainActivity's project, with refreshTracks rebuilding every
 * row and refreshTrackInfo filling one row's labels and icon. refreshTrackInfo finds a row by its
 * child position, so it relies on refreshTracks having added rows in track order with nothing else
 * in the layout. Tapping a row opens the track dialog, and tapping its play button selects that
 * track and switches to the pads screen. Both refresh methods use the activity and layout
 * references saved in onCreateView, so that call must come first.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import net.raltenix.midisequencer.enums.EnumProgram

class TracksFragment : Fragment() {

    private var mActivity: MainActivity? = null

    private var mTracksLayout: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Without this the fragment's onCreateOptionsMenu would not be called, and the tracks menu
        // would not appear.
        setHasOptionsMenu(true)

        // The refresh methods and click handlers dereference this with !!, so the host must be a
        // MainActivity; a host of another type makes this cast throw.
        mActivity = activity as MainActivity?

        val view = inflater.inflate(R.layout.fragment_tracks, container, false)

        mTracksLayout = view.findViewById<LinearLayout>(R.id.tracksLayout)

        refreshTracks()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu,  inflater: MenuInflater) {

        inflater.inflate(R.menu.tracks, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    fun refreshTracks() {

        val tracksLayout = mTracksLayout
        // The layout is null until onCreateView has run, so an earlier call does nothing.
        if (tracksLayout != null) {

            val layoutInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Clearing first keeps each row's child index equal to its track index, which
            // refreshTrackInfo depends on.
            tracksLayout.removeAllViews()

            val tracksCount = mActivity!!.mProject.tracksCount
            for (trackIndex in 0 until tracksCount) {

                // The row is not attached here so that the next lines can add it with explicit
                // width and height.
                val layout = layoutInflater.inflate(R.layout.fragment_tracks_track, mTracksLayout, false) as LinearLayout

                val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

                mTracksLayout!!.addView(layout, layoutParams)

                /** Open dialog configuration on layout click */
                layout.setOnClickListener {

                    // Each iteration captures its own trackIndex, so every row opens the dialog
                    // for its own track.
                    mActivity!!.showTrackDialogFragment(trackIndex)
                }

                val playButton = layout.findViewById<View>(R.id.playButton) as ImageButton
                playButton.setOnClickListener {

                    mActivity!!.mSelectedTrack = trackIndex

                    mActivity!!.showPadsFragment()
                }

                // This runs right after addView, so getChildAt(trackIndex) already finds the row
                // just added.
                refreshTrackInfo(trackIndex)
            }
        }
    }

    fun refreshTrackInfo(_trackIndex: Int) {

        val track = mActivity!!.mProject.getTrack(_trackIndex)

        if (track != null) {

            // This assumes the row for track n is child n, as refreshTracks arranges; it has no
            // check of its own.
            val layout = mTracksLayout!!.getChildAt(_trackIndex) as LinearLayout

            /** Track number */
            val trackNumber = layout.findViewById<View>(R.id.trackNumberTextView) as AppCompatTextView
            // Indexes are zero-based but shown from 1, so track 0 appears as 1.
            trackNumber.text = String.format(getString(R.string.int_to_string), _trackIndex + 1)
            // The track's color string is parsed each time; Color.parseColor throws on a format it
            // does not accept. MULTIPLY tints the existing background.
            trackNumber.background.colorFilter = PorterDuffColorFilter(Color.parseColor(track.color),
                                                                       PorterDuff.Mode.MULTIPLY)

            /** Track number and name */
            val trackNameTextView = layout.findViewById<View>(R.id.trackNameTextView) as TextView
            trackNameTextView.text = resources.getString(R.string.track) + " " + (_trackIndex + 1) + " " + track.title

            /** Channel */
            val channelTextView = layout.findViewById<View>(R.id.channelTextView) as TextView
            // Channels are stored zero-based, so channel 9 is shown as 10.
            channelTextView.text = String.format(getString(R.string.channel_abreg_with_number), track.channel + 1)

            /** Bank number */
            val bankTextView = layout.findViewById<View>(R.id.bankNumberTextView) as TextView
            bankTextView.text = String.format(getString(R.string.bank_abreg_with_number), track.msbBankNumber + 1)

            /** Program number */
            val programNumberTextView = layout.findViewById<View>(R.id.programNumberTextView) as TextView
            programNumberTextView.text = String.format(getString(R.string.program_abreg_with_num), track.programNumber + 1)

            /** Program name */
            val programTextView = layout.findViewById<View>(R.id.programTextView) as TextView
            // The enum title is only a fallback; a preset found by the player for this bank and
            // program replaces it. programNumber must lie within EnumProgram's range or this
            // indexing throws.
            var title = EnumProgram.values()[track.programNumber].title
            val preset = mActivity!!.mPlayer.findPreset(track.msbBankNumber, track.programNumber)
            if (preset != null) {

                title = preset.name
            }
            // Zero-based channel 9 is MIDI channel 10, the General MIDI percussion channel, so it
            // gets a drums prefix here and the drum icon below.
            if (track.channel == 9) {

                title = getString(R.string.drums) + " - " + title
            }
            programTextView.text = title

            /** Program icon */
            val programImageView = layout.findViewById<View>(R.id.programImageView) as ImageView
            val programIconResourceId = EnumProgram.values()[track.programNumber].IconRessourceId
            programImageView.setImageResource(if (track.channel == 9) R.drawable.icon_drums_ffffff else programIconResourceId)
        }
    }

    companion object {

        const val TAG = "tracks_fragment"

        fun newInstance(): TracksFragment {

            return TracksFragment()
        }
    }
}
