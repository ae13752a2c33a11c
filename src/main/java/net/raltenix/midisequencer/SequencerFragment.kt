/*
 * Shows the project's sequencer as a row of equal-width columns, one per sequencer sequence. Each
 * column has a header with the sequence name and color, and a tile for each project track that
 * toggles whether that track plays in that sequence. The player is switched into song mode when
 * the view is created and switched back in onDestroy. refreshSequences rebuilds every column and
 * fills each one through refreshSequenceTracks and refreshSequenceInfo, which find their column by
 * child position, so column i must hold sequencer sequence i. setCurrentSequence swaps the playing
 * column's play icon for an animation and remembers that column so it can restore the icon on the
 * next call.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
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

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import kotlin.jvm.JvmStatic
import net.raltenix.midisequencer.enums.EnumProgram

class SequencerFragment : Fragment() {

    /**
     * Set from the host activity in onCreate. Every project and player access goes through it, and
     * the safe calls turn each of those steps into a no-op while it is null.
     */
    internal var mainActivity: MainActivity? = null
    private var sequencesLayout: LinearLayout? = null
    /**
     * Column whose play icon is currently animated, or -1 when none is.
     */
    private var previousSelectedSequenceIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nullable cast gives null when there is no activity, but an activity of any other
        // type throws here.
        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(true)

        // Song mode is turned on for each new view and turned off only in onDestroy, so it stays
        // on while the fragment lives, even if its view is recreated.
        mainActivity?.mPlayer?.setSongMode(true)
        // The views are freshly inflated, so no column shows the animated icon yet, and an old
        // index would point into columns that no longer exist.
        previousSelectedSequenceIndex = -1

        val view = inflater.inflate(R.layout.fragment_sequencer, container, false)
        sequencesLayout = view.findViewById(R.id.sequencesLayout)
        refreshSequences()
        // Highlights the sequence the player reports as current. With no activity or player the
        // index is -1, getChildAt returns null, and nothing is highlighted.
        setCurrentSequence(mainActivity?.mPlayer?.mSongModeCurrentSequencerSequenceIndex ?: -1)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sequencer, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroy() {
        mainActivity?.mPlayer?.setSongMode(false)
        super.onDestroy()
    }

    /**
     * Rebuilds all columns from scratch. It runs at view creation and after a sequence is deleted
     * through the popup menu.
     */
    fun refreshSequences() {

        // Without an activity the inflater is null and run is skipped, which leaves the old
        // columns in place.
        val layoutInflater = mainActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        layoutInflater?.run {
            sequencesLayout?.removeAllViews()

            // A missing project or sequencer gives an empty list, so the row stays empty.
            val sequencerSequences = mainActivity?.mProject?.mSequencer?.mSequences ?: emptyList()
            val count = sequencerSequences.size
            for (i in 0 until count) {

                val linearLayout = inflate(R.layout.fragment_sequencer_sequence, sequencesLayout, false) as LinearLayout
                // Zero width with weight 1 makes the columns share the row equally; for example,
                // four sequences each get a quarter of the width.
                val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                sequencesLayout?.addView(linearLayout, layoutParams)

                linearLayout.setOnClickListener {
                    // The lambda captures the loop index, so each column opens the dialog for its
                    // own position.
                    mainActivity?.showSequencerSequenceDialogFragment(i)
                }

                val playImageView = linearLayout.findViewById<AppCompatImageView>(R.id.playImageView)
                playImageView.setOnClickListener {
                    // The player is switched to this sequence first, then the icons are updated to
                    // match.
                    mainActivity?.mPlayer?.setSongModeCurrentSequencerSequenceIndex(i)
                    setCurrentSequence(i)
                }

                val popupMenuButton = linearLayout.findViewById<ImageButton>(R.id.popupMenuButton)
                popupMenuButton.setOnClickListener(SequencerSequenceMenuButtonListener(this@SequencerFragment, i))

                // Both calls look up their column with getChildAt(i), so they must run after
                // addView has placed this column at position i.
                refreshSequenceTracks(i)
                refreshSequenceInfo(i)
            }
        }
    }

    /**
     * Fills one column with a tile per project track, in project order. The tile position i is
     * also the track index passed to getTrackEnable and setTrackEnable.
     */
    private fun refreshSequenceTracks(sequenceIndex: Int) {

        val context: Context? = activity
        val layoutInflater = LayoutInflater.from(context)

        // The sequencer's list is indexed directly, so sequenceIndex must be in range.
        val sequencerSequence = mainActivity?.mProject?.mSequencer?.mSequences?.get(sequenceIndex)
        val linearLayout = sequencesLayout?.getChildAt(sequenceIndex) as LinearLayout?
        val tracksLayout = linearLayout?.findViewById<LinearLayout>(R.id.tracksLayout)
        tracksLayout?.removeAllViews()

        val tracks = mainActivity?.mProject?.getTracks() ?: emptyList()
        for (i in tracks.indices) {

            val track = tracks[i]
            val relativeLayout = layoutInflater.inflate(R.layout.fragment_sequencer_track, tracksLayout, false) as RelativeLayout
            tracksLayout?.addView(relativeLayout)

            // A null track still gets an inflated but empty tile, which keeps tile positions
            // aligned with track indices.
            track?.run {

                // set program image
                val image = relativeLayout.findViewById<ImageView>(R.id.programImageView)
                // programNumber indexes the EnumProgram values directly, so it must lie within
                // them.
                var id = EnumProgram.values()[programNumber].IconRessourceId
                // Channel 9 is the General MIDI percussion channel (channel 10 when counted from
                // one), so it always shows the drums icon, whatever the program.
                if (channel == 9) {
                    id = R.drawable.icon_drums_ffffff
                }
                image.setImageResource(id)

                // set program text
                val programTextView = relativeLayout.findViewById<TextView>(R.id.programTextView)

                // fluid
                var programName = EnumProgram.values()[programNumber].title
                // The name is chosen in rising priority: the EnumProgram title, then a preset
                // found by bank and program, then a non-empty custom title.
                val preset = mainActivity?.mPlayer?.findPreset(msbBankNumber, programNumber)
                if (preset != null) {
                    programName = preset.name
                }

                // custom title
                val title = getTitle()
                if (title != null && title.isNotEmpty()) {
                    programName = title
                }

                programTextView.text = programName.trim()

                // An enabled track keeps the color parsed from color. A disabled one uses the
                // translucent text color for both its text and its background.
                var programTextColorInt = Color.parseColor(color)
                if (sequencerSequence?.getTrackEnable(i) == true) {
                    programTextView.setTextColor(ContextCompat.getColor(mainActivity!!, R.color.textPrimary))
                } else {
                    programTextColorInt = ContextCompat.getColor(mainActivity!!, R.color.textTranslucent)
                    programTextView.setTextColor(ContextCompat.getColor(mainActivity!!, R.color.textTranslucent))
                }

                // set background color
                var alphaProgressBgColor = Color.alpha(programTextColorInt).toFloat()
                if (alphaProgressBgColor < 255) alphaProgressBgColor *= 1.5f
                val redProgressBgColor = Color.red(programTextColorInt)
                val greenProgressBgColor = Color.green(programTextColorInt)
                val blueProgressBgColor = Color.blue(programTextColorInt)
                // Each RGB channel is scaled to 80%; for example, 200 becomes 160. The gradient
                // therefore runs from the color at the top to a darker shade at the bottom.
                val darkerColor = Color.argb(
                    alphaProgressBgColor.toInt(),
                    Math.max((redProgressBgColor * 0.80f).toInt(), 0),
                    Math.max((greenProgressBgColor * 0.80f).toInt(), 0),
                    Math.max((blueProgressBgColor * 0.80f).toInt(), 0)
                )
                val gradientDrawable2 = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(programTextColorInt, darkerColor))
                gradientDrawable2.cornerRadius = resources
                    .getDimension(R.dimen.button_rounded_corner_radius)
                relativeLayout.background = gradientDrawable2

                // The flag is read from the model on each click instead of being captured, so
                // repeated taps toggle it back and forth.
                relativeLayout.setOnClickListener {
                    // toggle track
                    val enable = !(mainActivity?.mProject?.mSequencer?.mSequences?.get(sequenceIndex)?.
                        getTrackEnable(i) ?: false)
                    mainActivity?.mProject?.mSequencer?.mSequences?.get(sequenceIndex)
                        ?.setTrackEnable(i, enable)

                    // update the current playing sequence
                    val currentSequenceIndex = mainActivity?.mPlayer?.getSongModeCurrentSequencerSequenceIndex() ?: -1
                    // The player is updated only when this column is the sequence it is playing.
                    // Other sequences change only in the project.
                    if (sequenceIndex == currentSequenceIndex) {
                        mainActivity?.mPlayer?.setTrackEnable(i, enable)
                        // Disabling a track also sends a MIDI panic for that track's channel.
                        if (!enable) mainActivity?.mPlayer?.sendMidiPanic(track.channel)
                    }

                    if (enable) {
                        // Recomputes the text and background colors the same way as when the tile
                        // was built, and updates the captured programTextColorInt.
                        programTextColorInt = Color.parseColor(color)
                        programTextView.setTextColor(ContextCompat.getColor(mainActivity!!, R.color.textPrimary))
                    } else {
                        programTextColorInt = ContextCompat.getColor(mainActivity!!, R.color.textTranslucent)
                        programTextView.setTextColor(ContextCompat.getColor(mainActivity!!, R.color.textTranslucent))
                    }

                    // set background color
                    var alphaProgressBgColor = Color.alpha(programTextColorInt).toFloat()
                    if (alphaProgressBgColor < 255) alphaProgressBgColor *= 1.5f
                    val redProgressBgColor = Color.red(programTextColorInt)
                    val greenProgressBgColor = Color.green(programTextColorInt)
                    val blueProgressBgColor = Color.blue(programTextColorInt)
                    val darkerColor = Color.argb(
                        alphaProgressBgColor.toInt(),
                        Math.max((redProgressBgColor * 0.80f).toInt(), 0),
                        Math.max((greenProgressBgColor * 0.80f).toInt(), 0),
                        Math.max((blueProgressBgColor * 0.80f).toInt(), 0)
                    )
                    val gradientDrawable2 = GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(programTextColorInt, darkerColor))
                    gradientDrawable2.cornerRadius = resources.getDimension(R.dimen.button_rounded_corner_radius)
                    relativeLayout.background = gradientDrawable2
                }
            }
        }
    }

    /**
     * Sets one column's header gradient and label from the project sequence that the sequencer
     * sequence points to through mSequenceIndex.
     */
    fun refreshSequenceInfo(_sequenceIndex: Int) {

        // Sequencer sequence
        val sequencerSequence = mainActivity?.mProject?.mSequencer?.mSequences?.get(_sequenceIndex)

        // Sequence
        val sequence = mainActivity?.mProject?.getSequence(sequencerSequence?.mSequenceIndex ?: -1)

        // set header color and sequence name
        val linearLayout = sequencesLayout?.getChildAt(_sequenceIndex) as LinearLayout?
        val headerLinearLayout = linearLayout?.findViewById<LinearLayout>(R.id.header)

        // Unlike the track tiles, the header keeps its alpha unchanged; only the RGB channels are
        // darkened to 80%.
        val colorInt = Color.parseColor(sequence?.getColor())
        val alpha = Color.alpha(colorInt)
        val red = Color.red(colorInt)
        val green = Color.green(colorInt)
        val blue = Color.blue(colorInt)
        val darkerColor = Color.argb(
            alpha,
            Math.max((red * 0.80f).toInt(), 0),
            Math.max((green * 0.80f).toInt(), 0),
            Math.max((blue * 0.80f).toInt(), 0)
        )

        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(colorInt, darkerColor))
        gradientDrawable.cornerRadius = resources.getDimension(R.dimen.button_rounded_corner_radius)
        headerLinearLayout?.background = gradientDrawable

        // set sequence name
        var sequenceName = "sequence ${(sequencerSequence?.mSequenceIndex ?: -1) + 1}"
        val title = sequence?.getTitle()
        if (title != null && title.isNotEmpty()) {
            sequenceName = title
        }

        sequenceName = "${1 + _sequenceIndex}. $sequenceName"

        val sequenceTextView = linearLayout?.findViewById<TextView>(R.id.sequenceTextView)
        sequenceTextView?.text = sequenceName
    }

    /**
     * Also accepts -1 or any out-of-range index. In that case getChildAt returns null, so the
     * previous icon is reset and no icon is animated.
     */
    fun setCurrentSequence(_sequencerSequenceIndex: Int) {

        // set previous click position from play to pause
        if (previousSelectedSequenceIndex >= 0) {
            // The column may be gone after a rebuild, which is why the null check is needed.
            val linearLayout = sequencesLayout?.getChildAt(previousSelectedSequenceIndex) as LinearLayout?
            if (linearLayout != null) {
                val playImageView = linearLayout.findViewById<AppCompatImageView>(R.id.playImageView)
                playImageView.setImageDrawable(
                    ContextCompat.getDrawable(mainActivity!!, R.drawable.icon_play_ffffff)
                )
            }
        }

        // set click position from pause to play
        val linearLayout = sequencesLayout?.getChildAt(_sequencerSequenceIndex) as LinearLayout?
        val playImageView = linearLayout?.findViewById<ImageView>(R.id.playImageView)
        // An AnimationDrawable does not run by itself; it is started explicitly once it is set on
        // the view.
        val animationDrawable = ContextCompat.getDrawable(mainActivity!!, R.drawable.button_sequencer_playing)
        playImageView?.setImageDrawable(animationDrawable)
        (playImageView?.drawable as AnimationDrawable?)?.start()

        // update current selected sequence index
        previousSelectedSequenceIndex = _sequencerSequenceIndex
    }

    companion object {

        const val TAG = "sequencer_fragment"

        @JvmStatic
        fun newInstance(): SequencerFragment {
            val fragment = SequencerFragment()
            return fragment
        }
    }
}
