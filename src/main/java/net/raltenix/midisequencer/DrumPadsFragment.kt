/*
 * Shows the selected track as a grid of drum pads and turns touches on them into MIDI notes sent
 * through the host activity. The grid size comes from the project's drumPadsWidth and
 * drumPadsHeight, and padsMap gives the note for each cell. Edit mode opens a pad editor for a
 * cell instead of playing it, and clear mode removes that note's events from the current pattern.
 * Controls above the grid set quantize, arpeggiator and channel volume, and the settings panel
 * resizes the grid and rebuilds it. Every handler reads the project, selected track and selected
 * sequence from the activity at event time. onCreateView must run before the public refresh and
 * highlight methods, because they depend on the views it assigns.
 */
package net.raltenix.midisequencer

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import net.raltenix.midi.event.Controller
import net.raltenix.midi.event.NoteOff
import net.raltenix.midi.event.NoteOn
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapter
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapterItem
import net.raltenix.midisequencer.enums.EnumMidiDrum
import net.raltenix.midisequencer.enums.EnumProgram
import net.raltenix.midisequencer.enums.EnumQuantize
import net.raltenix.midisequencer.project.Track
import net.raltenix.midisequencer.utils.FragmentUtils
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils
import net.raltenix.midisequencer.utils.MySoundFontParser
import net.raltenix.midisequencer.utils.MySoundFontParserPreset

/**
 * Expects to be hosted by MainActivity: onCreate caches the host, and most handlers dereference it
 * with !!.
 */
class DrumPadsFragment : Fragment() {

    /**
     * When true, releasing a pad opens that pad's editor instead of playing it. The settings
     * button flips it, and each onCreateView resets it to false.
     */
    var mEditMode: Boolean = false

    /**
     * Flipped by a short click on the clear button. It only matters while edit mode is off, since
     * pad touches check edit mode first.
     */
    private var mClearMode: Boolean = false

    /**
     * Panel holding the grid size controls. The settings button shows it with a slide-in
     * animation.
     */
    internal var mSettingsLayout: RelativeLayout? = null

    private var mProgramTextView: TextView? = null
    private var mDrumPadsWidthTextView: TextView? = null
    private var mDrumPadsHeightTextView: TextView? = null
    private var mDrumPadsLayout: LinearLayout? = null
    private var mQuantizeSpinner: Spinner? = null

    internal var mArpeggiatorModeImageButton: ImageButton? = null
    /**
     * Frame counter for animArpeggiatorButton; it stays within 0..3.
     */
    private var mArpeggiatorAnimCpt = 0

    /**
     * Null until onCreateView inflates the layout. refreshTrackInfo returns early while it is
     * null.
     */
    private var rootView: ViewGroup? = null

    internal var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not a MainActivity and gives null only when the fragment
        // has no activity.
        this.mActivity = this.activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Sequence is required here: rootView is set before refreshPatternInfo (which finds its
        // view through rootView), and refreshTrackInfo and refreshDrumPads run last because they
        // need the spinner, arpeggiator button and grid layout assigned.
        this.mActivity?.showTrackSelectFragmentContainer(true)

        setHasOptionsMenu(true)

        // Read once, only to set the first state of the quantize spinner and arpeggiator button.
        // Handlers read the track again when they fire, so they follow later track changes.
        val track = this.mActivity?.mProject?.getTrack(this.mActivity?.mSelectedTrack ?: -1)

        // A recreated view always starts in play mode, whatever state the previous view had.
        this.mEditMode = false
        this.mClearMode = false

        // Inflate the layout for this fragment
        val v = inflater.inflate(
                R.layout.fragment_drumpads, container, false) as ViewGroup

        this.rootView = v

        this.mProgramTextView = this.rootView?.findViewById(R.id.programTextView) as TextView?
        this.mProgramTextView?.setOnClickListener {
            FragmentUtils.showTrackProgramDialogFragment(this.mActivity, this.mActivity?.mSelectedTrack ?: -1, null)
        }

        val patternTextView = this.rootView?.findViewById(R.id.patternTextView) as TextView?
        this.refreshPatternInfo()
        patternTextView?.setOnClickListener {
            // The pattern is looked up through the selected sequence's patternIndexes, one entry
            // per track. getOrNull gives -1 when the track index is out of range, so the dialog
            // still opens.
            val sequenceIndex = this.mActivity?.mSelectedSequenceIndex ?: -1
            val sequence = this.mActivity?.mProject?.getSequence(sequenceIndex)
            val patternIndexes = sequence?.patternIndexes
            val patternIndex = patternIndexes?.getOrNull(this.mActivity?.mSelectedTrack ?: -1) ?: -1
            val fm = this.mActivity!!.supportFragmentManager
            PatternDialogFragment.newInstance(patternIndex, this.mActivity?.mSelectedTrack ?: -1).show(fm, "pattern_dialog_fragment")
        }

        val clearPatternImageButton = this.rootView?.findViewById(R.id.clearPatternImageButton) as ImageButton?
        if (clearPatternImageButton != null) {
            clearPatternImageButton.setOnClickListener {
                // isSelected mirrors the mode so the button shows whether clear mode is on.
                this.mClearMode = !this.mClearMode
                clearPatternImageButton.isSelected = this.mClearMode
            }
        }
        // A long press wipes the whole current pattern. It then sends a panic on the track's
        // channel so notes started from the cleared pattern stop. Returning true consumes the
        // press, so the short-click toggle does not also fire.
        clearPatternImageButton?.setOnLongClickListener {
            val sequenceIndex = this.mActivity?.mSelectedSequenceIndex ?: -1
            val sequence = this.mActivity?.mProject?.getSequence(sequenceIndex)
            val patternIndexes = sequence?.patternIndexes
            val patternIndex = patternIndexes?.getOrNull(this.mActivity?.mSelectedTrack ?: -1) ?: -1

            this.mActivity?.mProject?.clearPattern(patternIndex)
            Toast.makeText(this.activity, this.getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show()

            val track = this.mActivity?.mProject?.getTrack(this.mActivity?.mSelectedTrack ?: -1)
            if (track != null) {
                this.mActivity?.sendMidiPanic(track.channel)
            }
            true
        }

        this.mQuantizeSpinner = this.rootView?.findViewById(R.id.quantizeSpinner) as Spinner?
        val items: MutableList<SpinnerIconTextValueAdapterItem> = mutableListOf()
        // The first entry, "---", means no quantize. Every later position p maps to
        // EnumQuantize.values()[p - 1], with the label "1/" followed by that value.
        items.add(SpinnerIconTextValueAdapterItem("---", -1, 0))
        for (i in EnumQuantize.values().indices) {
            items.add(SpinnerIconTextValueAdapterItem("1/${EnumQuantize.values()[i].value}", EnumQuantize.values()[i].value, 0))
        }
        val quantizeAdapter = SpinnerIconTextValueAdapter(this@DrumPadsFragment.activity, R.layout.spinner_icon_text_value_primary, R.layout.spinner_icon_text_value_light_dropdown_item, items)
        this.mQuantizeSpinner?.setAdapter(quantizeAdapter)
        var quantize = 0
        if (track != null) {
           quantize = EnumQuantize.getQuantizeIndex(track.quantize)
        }
        // Positions are shifted by one for the "---" entry. For example, quantize index 2 selects
        // position 3.
        this.mQuantizeSpinner?.setSelection(quantize + 1)

        this.mQuantizeSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapter: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val track = this@DrumPadsFragment.mActivity!!.mProject.getTrack(this@DrumPadsFragment.mActivity!!.mSelectedTrack)
                if (track != null) {
                    // Position 0 stores 0 in the track, not the -1 carried by the "---" item.
                    if (position > 0) {
                        track.quantize = EnumQuantize.values()[position - 1].value
                    } else {
                        track.quantize = 0
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }

        })

        this.mArpeggiatorModeImageButton = this.rootView!!.findViewById(R.id.arpeggiatorModeImageButton) as ImageButton?
        if (track != null) {
            this.mArpeggiatorModeImageButton?.setSelected(track.arpeggiatorMode)
        }
        this.mArpeggiatorModeImageButton?.setOnClickListener {
            val track = this.mActivity?.mProject?.getTrack(this.mActivity?.mSelectedTrack ?: -1)
            if (track != null) {
                // The activity applies the new mode. The button state is then read back from the
                // track, so it shows whatever the activity stored.
                this.mActivity?.setArpeggiatorMode(!track.arpeggiatorMode)

                this.mArpeggiatorModeImageButton?.setSelected(track.arpeggiatorMode)
            }
            // Puts the static icon back over any animation frame left by animArpeggiatorButton.
            this.mArpeggiatorModeImageButton?.setImageDrawable(ContextCompat.getDrawable(this.mActivity!!, R.drawable.icon_arpeggiator_ffffff))
        }

        val settingsImageButton = this.rootView?.findViewById(R.id.settingsImageButton) as ImageButton?
        settingsImageButton?.setOnClickListener {
            this@DrumPadsFragment.mEditMode = !this@DrumPadsFragment.mEditMode

            // On entering edit mode the panel is made visible and slid in. setFillAfter keeps it
            // at the animation's end position.
            if (this@DrumPadsFragment.mEditMode) {
                this@DrumPadsFragment.mSettingsLayout?.setVisibility(View.VISIBLE)

                val animation = AnimationUtils.loadAnimation(this@DrumPadsFragment.activity, R.anim.slide_in_right)
                animation.setFillAfter(true)
                this@DrumPadsFragment.mSettingsLayout?.startAnimation(animation)
            }
        }

        // The settings button's handler reads this field when clicked, so assigning it after that
        // handler is set still works.
        this.mSettingsLayout = this.rootView?.findViewById(R.id.settingsLayout) as RelativeLayout?
        this.mSettingsLayout?.setOnClickListener(DrumPadsSettingsClickBlocker)

        var closeSettingsLayoutImageButton = this.rootView?.findViewById(R.id.closeSettingsLayoutImageButton) as ImageButton?
        closeSettingsLayoutImageButton?.setOnClickListener(DrumPadsCloseSettingsClickListener(this))

        this.mDrumPadsWidthTextView = this.rootView?.findViewById(R.id.padsWidthTextView) as TextView?
        var padsWidthMinusImageButton = this.rootView?.findViewById(R.id.padsWidthMinusImageButton) as ImageButton?
        padsWidthMinusImageButton?.setOnClickListener {
            // Width never drops below 1 through this button. After every size change, the labels,
            // track info and whole grid are refreshed.
            if (this.mActivity!!.mProject.drumPadsWidth > 1) {
                this.mActivity!!.mProject.drumPadsWidth = this.mActivity!!.mProject.drumPadsWidth - 1
            }
            this.refreshDrumPadsSettingsInfo()
            this.refreshTrackInfo()
            this.refreshDrumPads()
        }
        var padsWidthPlusImageButton = this.rootView?.findViewById(R.id.padsWidthPlusImageButton) as ImageButton?
        padsWidthPlusImageButton?.setOnClickListener {
            this.mActivity?.mProject?.drumPadsWidth = this.mActivity!!.mProject.drumPadsWidth + 1
            this.refreshDrumPadsSettingsInfo()
            this.refreshTrackInfo()
            this.refreshDrumPads()
        }

        this.mDrumPadsHeightTextView = this.rootView?.findViewById(R.id.padsHeightTextView) as TextView?
        var padsHeightMinusImageButton = this.rootView?.findViewById(R.id.padsHeightMinusImageButton) as ImageButton?
        padsHeightMinusImageButton?.setOnClickListener {
            // Same floor of 1 as the width, applied to the number of rows.
            if (this.mActivity!!.mProject.drumPadsHeight > 1) {
                this.mActivity!!.mProject.drumPadsHeight = this.mActivity!!.mProject.drumPadsHeight - 1
            }
            this.refreshDrumPadsSettingsInfo()
            this.refreshTrackInfo()
            this.refreshDrumPads()
        }
        var padsHeightPlusImageButton = this.rootView?.findViewById(R.id.padsHeightPlusImageButton) as ImageButton?
        padsHeightPlusImageButton?.setOnClickListener {
            this.mActivity?.mProject?.drumPadsHeight = this.mActivity!!.mProject.drumPadsHeight + 1
            this.refreshDrumPadsSettingsInfo()
            this.refreshTrackInfo()
            this.refreshDrumPads()
        }
        this.refreshDrumPadsSettingsInfo()

        this.mDrumPadsLayout = this.rootView?.findViewById(R.id.drumPadsLayout) as LinearLayout?

        val volumeLayout = this.rootView?.findViewById(R.id.volumeLayout) as LinearLayout?
        if (!this.mActivity!!.getPreferences(Context.MODE_PRIVATE).getBoolean(getString(R.string.prefs_show_volume_control), false)) {
            if (volumeLayout != null) {
                volumeLayout.visibility = View.GONE
            }
        }
        var seekBarVolume = this.rootView?.findViewById(R.id.volumeSeekbar) as SeekBar?
        seekBarVolume?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val project = mActivity!!.mProject
                val track = project.getTrack(mActivity!!.mSelectedTrack)
                if (track != null) {
                    val channel = track.channel
                    // Controller 7 is the channel volume, scaled from 0..100 to 0..127
                    val controller = Controller(0, 0, channel, 7, (progress * 1.27f).toInt())
                    // Worked example: progress 100 sends 127, and progress 50 sends 63, because
                    // 63.5 is truncated by toInt.
                    mActivity!!.transitMidiEvent(controller)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Both calls come last because they dereference views assigned above.
        this.refreshTrackInfo()
        this.refreshDrumPads()

        return this.rootView!!
    }

    /**
     * Restores the activity's chrome each time this screen returns: no title, with the sequence
     * controls and track selector shown.
     */
    override fun onResume() {
        super.onResume()
        MainActivityToolbarUtils.showActionbarTitle(mActivity, false, null)
        mActivity!!.showSequenceControlLayout(true)
        mActivity!!.showTrackSelectFragmentContainer(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.drumpads, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    companion object {

        const val TAG = "drum_pads_fragment"

        /**
         * Arguments are an empty bundle. All state comes from the host activity.
         */
        fun newInstance(): DrumPadsFragment {
            val fragment = DrumPadsFragment()

            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * The label is decided by precedence, with later rules winning. The program's enum title comes
     * first, then "drums" for channel 9 (zero-based, the General MIDI percussion channel), then a
     * matching soundfont preset name, then the track's own non-empty title. For example, a channel
     * 9 track titled "Kit A" shows "Kit A".
     */
    fun refreshTrackInfo() {
        if (this.mActivity == null) {
            return
        }
        if (this.mActivity!!.mProject == null) {
            return
        }

        if (this.rootView == null) {
            return
        }

        val track = mActivity!!.mProject.getTrack(this.mActivity!!.mSelectedTrack)
        if (track != null) {
            var title = ""
            val programNumber = track.programNumber
            // programNumber must be a valid index into EnumProgram.values().
            title = EnumProgram.values()[programNumber].title
            if (track.channel == 9) {
               title = "drums"
            }

            val preset = this.mActivity!!.mPlayer.findPreset(track.msbBankNumber, track.programNumber)
            if (preset != null) {
                title = preset.name
            }
            if (track.title != null && track.title!!.length > 0) {
                title = track.title!!
            }
            this.mProgramTextView?.setText(title)

            // Keeps the spinner in step with the track, using the same +1 offset as onCreateView.
            val quantize = EnumQuantize.getQuantizeIndex(track.quantize)
            this.mQuantizeSpinner!!.setSelection(quantize + 1)

            // Uses !!, so this must only run after onCreateView has assigned the button.
            mArpeggiatorModeImageButton!!.setSelected(track.arpeggiatorMode)
        }
    }

    /**
     * Labels the current pattern with its 1-based number, or with its title when it has a
     * non-empty one. A pattern that references another gets " > " plus the referenced 1-based
     * index, in italic danger color. For example, pattern index 2 referencing index 0 shows number
     * 3 followed by " > 1". With no sequence, only the color changes and the old text stays.
     */
    fun refreshPatternInfo() {
        val patternTextView = this.rootView?.findViewById(R.id.patternTextView) as TextView?
        val sequenceIndex = this.mActivity?.mSelectedSequenceIndex ?: -1
        val sequence = this.mActivity?.mProject?.getSequence(sequenceIndex)
        if (sequence != null) {
            // Indexed directly, so the selected track must be within patternIndexes.
            val patternIndex = sequence.patternIndexes[this.mActivity!!.mSelectedTrack]
            val pattern = this.mActivity?.mProject?.getPattern(patternIndex)

            var title = String.format(this.getString(R.string.pattern_with_number), patternIndex + 1)
            if (pattern?.title != null && pattern.title!!.length > 0) {
                title = pattern.title!!
            }

            // Patterns can reference another pattern
            if ((pattern?.referencePatternIndex ?: -1) >= 0) {
                title += " > " + ((pattern?.referencePatternIndex ?: -1) + 1)

                patternTextView?.setTypeface(null, Typeface.ITALIC)

                patternTextView?.setTextColor(ContextCompat.getColor(this.mActivity!!, R.color.danger))
            } else {
                patternTextView?.setTypeface(null, Typeface.NORMAL)

                patternTextView?.setTextColor(ContextCompat.getColor(this.mActivity!!, R.color.textPrimary))
            }

            patternTextView?.setText(title)
        } else if (patternTextView != null) {
            patternTextView.setTextColor(ContextCompat.getColor(this.mActivity!!, R.color.danger))
        }
    }

    private fun refreshDrumPadsSettingsInfo() {
        // Both views are assigned in onCreateView before its first call to this method.
        mDrumPadsWidthTextView!!.setText(this.mActivity!!.mProject.drumPadsWidth.toString() + "")
        mDrumPadsHeightTextView!!.setText(this.mActivity!!.mProject.drumPadsHeight.toString() + "")
    }

    /**
     * Rebuilds the grid from scratch: drumPadsHeight rows, each with drumPadsWidth pads. Weights
     * of 1.0 share the height evenly among rows and the row width evenly among pads. The track's
     * display mode picks each pad's look: a General MIDI drum icon, a full drum title, a short
     * drum title, or otherwise the soundfont preset's note name, or "?" when no preset was found.
     * Pads whose note has no drum entry keep the layout's default content.
     */
    fun refreshDrumPads() {

        if (this.mDrumPadsLayout == null) {
            return
        }

        // Without this, each rebuild after a size change would add a second grid below the first.
        this.mDrumPadsLayout!!.removeAllViews()

        val track = mActivity!!.mProject.getTrack(this.mActivity!!.mSelectedTrack)

        var preset: MySoundFontParserPreset? = null
        if (track != null) {
            // Check display mode
            if (track.padsDrumsDisplayMode == Track.PADS_MODE_DRUMS_SAMPLE_TEXT) {
                // Note value
                if (mActivity!!.mPlayer.mSoundFontsReaders.size > 0) {
                    // The preset is looked up only in sample-text mode, and only from the first
                    // soundfont reader. In any other mode that reaches the note-name branch,
                    // preset stays null and the pad shows "?".
                    preset = MySoundFontParser.getPreset(mActivity!!.mPlayer.mSoundFontsReaders[0], track.msbBankNumber, track.programNumber)
                }
            }

            val inflater = this.mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
            if (inflater != null) {
                for (i in 0 until this.mActivity!!.mProject.drumPadsHeight) {

                    val row = inflater.inflate(R.layout.fragment_drumpads_row, this.mDrumPadsLayout, false) as LinearLayout
                    val rLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
                    this.mDrumPadsLayout!!.addView(row, rLayoutParams)

                    for (j in 0 until this.mActivity!!.mProject.drumPadsWidth) {

                        // Row i and column j index padsMap directly. The same pair is passed to
                        // the pad editor and searched by highlightNote, so view positions and map
                        // positions must match.
                        val drumPad = this.mActivity!!.mProject.padsMap[i][j]


                        var drumPadView: View
                        if (track.padsDrumsDisplayMode == Track.PADS_MODE_DRUMS_GM_ICON) {

                            drumPadView = inflater.inflate(R.layout.fragment_drumpads_pad, row, false)

                            var drumEnum = EnumMidiDrum.getEnumMidiByMidiNote(drumPad.noteValue)
                            if (drumEnum != null) {
                                (drumPadView as ImageButton).setImageResource(drumEnum!!.IconRessId)
                                drumPadView.contentDescription = drumEnum!!.DrumTitle
                            }
                        } else {
                            drumPadView = inflater.inflate(R.layout.fragment_notes_pads_pad, row, false)
                            if (track.padsDrumsDisplayMode == Track.PADS_MODE_DRUMS_GM_TEXT) {
                                var drumEnum = EnumMidiDrum.getEnumMidiByMidiNote(drumPad.noteValue)
                                if (drumEnum != null) {
                                    (drumPadView as Button).setText(drumEnum!!.DrumTitle)
                                }
                            } else if (track.padsDrumsDisplayMode == Track.PADS_MODE_DRUMS_GM_TEXT_SHORT) {
                                var drumEnum = EnumMidiDrum.getEnumMidiByMidiNote(drumPad.noteValue)
                                if (drumEnum != null) {
                                    (drumPadView as Button).setText(drumEnum!!.DrumTitleShort)
                                }
                            } else {
                                drumPadView = inflater.inflate(R.layout.fragment_notes_pads_pad, row, false)
                                (drumPadView as Button).setText(if (preset != null) preset.getNoteName(drumPad.noteValue) else "?")
                            }
                        }
                        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f)
                        row.addView(drumPadView, layoutParams)

                        // The note is captured when the grid is built. After a pad's note changes,
                        // the grid has to be rebuilt before touches send the new note.
                        val noteValue = drumPad.noteValue
                        drumPadView.setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(v: View, event: MotionEvent): Boolean {

                                // Priority is edit mode, then clear mode, then play.
                                if (this@DrumPadsFragment.mEditMode) {

                                    if (event.action == MotionEvent.ACTION_UP) {

                                        val fm = mActivity!!.supportFragmentManager
                                        DrumPadDialogFragment.newInstance(i, j).show(fm, "drum_pad_dialog_fragment")
                                    }
                                } else if (this@DrumPadsFragment.mClearMode) {
                                    // Clear mode

                                    if (event.action == MotionEvent.ACTION_UP) {

                                        val sequence = this@DrumPadsFragment.mActivity!!.mProject.getSequence(this@DrumPadsFragment.mActivity!!.mSelectedSequenceIndex)
                                        val patternIndex = sequence!!.patternIndexes[this@DrumPadsFragment.mActivity!!.mSelectedTrack]
                                        // Removes only this note's events from the current
                                        // pattern, then sends a panic so any note still sounding
                                        // stops. The toast appears only when the note has a
                                        // General MIDI drum entry.
                                        this@DrumPadsFragment.mActivity!!.mProject.getPattern(patternIndex)!!.clearNoteEvents(noteValue)
                                        this@DrumPadsFragment.mActivity!!.sendMidiPanic()

                                        if (noteValue >= 0 && EnumMidiDrum.getEnumMidiByMidiNote(noteValue) != null) {
                                            Toast.makeText(this@DrumPadsFragment.activity, EnumMidiDrum.getEnumMidiByMidiNote(noteValue)!!.DrumTitle + " cleared", Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                } else {
                                    if (event.action == MotionEvent.ACTION_DOWN) {
                                        var track = this@DrumPadsFragment.mActivity!!.mProject.getTrack(this@DrumPadsFragment.mActivity!!.mSelectedTrack)
                                        if (track != null) {


                                            // Every hit plays at the maximum velocity, 127.
                                            this@DrumPadsFragment.mActivity!!.transitMidiEvent(NoteOn(0, track.channel, noteValue, 127))

                                        }


                                        v.isPressed = true
                                        // Consuming the down event makes the view receive the
                                        // matching up or cancel. Cancel is handled too, so a
                                        // stolen gesture still sends NoteOff.
                                        return true
                                    } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                        var track = this@DrumPadsFragment.mActivity!!.mProject.getTrack(this@DrumPadsFragment.mActivity!!.mSelectedTrack)
                                        if (track != null) {

                                            this@DrumPadsFragment.mActivity!!.transitMidiEvent(NoteOff(0, track.channel, noteValue, 127))

                                        }

                                        v.isPressed = false
                                        // Clears the selected state that highlightNote may have
                                        // set during playback.
                                        v.isSelected = false
                                        return true
                                    }
                                }

                                // In edit and clear modes this returns false, so the view's own
                                // touch handling still runs.
                                return false
                            }
                        })
                    }
                }
            }
        }

    }


    /**
     * Lights or unlights the pad for a note, using the view's selected state. The search covers
     * all of padsMap, and when several cells share a note the last one found wins. A match outside
     * the displayed grid is dropped by the child-count checks; for example, a match at column 2 in
     * a two-column grid changes nothing.
     */
    fun highlightNote(noteOn: Boolean, noteValue: Int) {
        if (mActivity == null) {
            return
        }
        if (this.mDrumPadsLayout == null) {
            return
        }

        var rowIndex = -1
        var colIndex = -1
        if (mActivity!!.mProject.padsMap != null) {
            for (i in 0..mActivity!!.mProject.padsMap.size - 1) {
                for (j in 0..mActivity!!.mProject.padsMap[i].size - 1) {
                    val event = mActivity!!.mProject.padsMap[i][j]
                    if (event.noteValue == noteValue) {
                        rowIndex = i
                        colIndex = j
                    }
                }
            }
        }

        // rowIndex stays -1 when no pad has the note, and this check then returns.
        if (this.mDrumPadsLayout!!.childCount <= rowIndex || rowIndex < 0) {
            return
        }

        val row = this.mDrumPadsLayout!!.getChildAt(rowIndex) as LinearLayout
        if (row.childCount <= colIndex || colIndex < 0) {
            return
        }

        val drumPad = row.getChildAt(colIndex)
        drumPad.setSelected(noteOn)
    }

    /**
     * Each call shows the next animation frame and advances the counter modulo 4. Counter values
     * 0, 1, 2, 3 show frames 1, 2, 3, 2, so the icon rocks 1→2→3→2→1 across calls.
     */
    fun animArpeggiatorButton() {
        when (this.mArpeggiatorAnimCpt) {
            0 -> this.mArpeggiatorModeImageButton?.setImageDrawable(ContextCompat.getDrawable(this.mActivity!!, R.drawable.icon_arpeggiator_1_ffffff))
            1 -> this.mArpeggiatorModeImageButton?.setImageDrawable(ContextCompat.getDrawable(this.mActivity!!, R.drawable.icon_arpeggiator_2_ffffff))
            2 -> this.mArpeggiatorModeImageButton?.setImageDrawable(ContextCompat.getDrawable(this.mActivity!!, R.drawable.icon_arpeggiator_3_ffffff))
            else -> this.mArpeggiatorModeImageButton?.setImageDrawable(ContextCompat.getDrawable(this.mActivity!!, R.drawable.icon_arpeggiator_2_ffffff))
        }
        this.mArpeggiatorAnimCpt = (this.mArpeggiatorAnimCpt + 1) % 4
    }
}
