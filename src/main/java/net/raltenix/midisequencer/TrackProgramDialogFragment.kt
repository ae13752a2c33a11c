/*
 * Shows a full-screen dialog for choosing a track's bank and program from the player's preset
 * list, with a pad keyboard below it to hear the result. onCreate gathers the distinct bank
 * numbers from mPlayer.mPresets and reads the track's current bank, program and slide mode.
 * onCreateView then builds the bank buttons, the program buttons, the drum pads and the note pads,
 * in that order. Picking a bank rebuilds only the program list. Picking a program writes the bank
 * and program into the track, sends the track settings to the player and refreshes other fragments
 * found by tag. Pads send NoteOn and NoteOff through the activity's transitMidiEvent, and only one
 * of the two pad grids is shown, depending on whether the track uses channel 9.
 */
package net.raltenix.midisequencer

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import kotlin.math.max
import kotlin.math.min

import net.raltenix.fluidsynth.Preset
import net.raltenix.midi.event.NoteOff
import net.raltenix.midi.event.NoteOn
import net.raltenix.midisequencer.enums.EnumMidiDrum
import net.raltenix.midisequencer.enums.EnumNote
import net.raltenix.midisequencer.project.Track

/**
 * Created through newInstance, which stores the track index and optional title as arguments; the
 * host activity must be a MainActivity.
 */
class TrackProgramDialogFragment : DialogFragment() {
    private var mTitle: String? = null
    /**
     * A negative index makes every track lookup below get skipped, so nothing is marked as
     * selected or initial.
     */
    private var mTrackIndex: Int = 0
    private var mActivity: MainActivity? = null
    private var rootView: View? = null
    private var banksLayout: LinearLayout? = null
    private var programsScrollView: ScrollView? = null
    private var programsLayout: LinearLayout? = null
    private var notesPadsLayout: LinearLayout? = null
    /**
     * Distinct bank numbers, kept in the order each first appears in the preset array.
     */
    private var banksNumbers = ArrayList<Int>()
    /**
     * Bank and program the track had when the dialog opened; buttons matching them get a trailing
     * "*".
     */
    private var mInitBankNumber = 0
    private var mInitProgramNumber = 0
    /**
     * Position in banksNumbers, not a bank number; it is -1 when the track's bank has no preset.
     */
    private var mSelectedBankIndex = 0
    /**
     * Bank whose presets the program list shows.
     */
    private var mSelectedBankNumber = 0
    /**
     * Child index of the highlighted program button in programsLayout, or -1 when the shown bank
     * holds no match.
     */
    private var mSelectedProgramIndex = 0
    private var mSlideTouch = false
    /**
     * Note currently sounding in slide mode, so it can be stopped when the finger leaves it; -1
     * after release.
     */
    private var mSlideNote = 0

    /**
     * Note pads cover octaves 2 through 5 inclusive, one row per octave.
     */
    private val mOctaveStart = 2
    private val mOctaveEnd = 5
    private var mNumPadsHeight = 0
    /**
     * One column for each semitone offset 0..11 from the scale tonic; only offsets found in the
     * scale get a button.
     */
    private val mNumPadsWidth = 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get arguments
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is absent, so the -1 fallback only covers a
            // null bundle.
            mTrackIndex = arguments?.getInt("trackIndex") ?: -1
            mTitle = arguments?.getString("title")
        }


        // The cast throws if the fragment is attached to any other activity type.
        mActivity = activity as MainActivity?

        mInitBankNumber = 0
        // All state is reset and rebuilt from the presets and the track on each creation.
        mInitProgramNumber = 0
        mSelectedBankIndex = 0
        mSelectedBankNumber = 0
        mSelectedProgramIndex = 0
        mSlideTouch = false
        banksNumbers = ArrayList()

        // Get banks list
        if (mActivity?.mPlayer?.mPresets != null) {
            // For example, presets in banks 0, 0, 128, 0 give banksNumbers = [0, 128].
            for (_i in (mActivity?.mPlayer?.mPresets ?: emptyArray<Preset>()).indices) {
                val _presetEntry = mActivity?.mPlayer?.mPresets?.getOrNull(_i)
                if (_presetEntry != null && !banksNumbers.contains(_presetEntry.banknum)) {
                    banksNumbers.add(_presetEntry.banknum)
                }
            }
        }

        // Init init values
        if (mTrackIndex >= 0) {
            val _track = mActivity?.mProject?.getTrack(mTrackIndex)
            if (_track != null) {
                mInitBankNumber = _track.msbBankNumber
                mInitProgramNumber = _track.programNumber
                // indexOf gives -1 when the track's bank is absent; the bank click handler checks
                // the range before using it.
                mSelectedBankIndex = banksNumbers.indexOf(_track.msbBankNumber)
                mSelectedBankNumber = _track.msbBankNumber
                mSlideTouch = _track.slideMode
            }
        }

        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout supplies its own title TextView, so the window title bar is removed.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Get ressources
        rootView = inflater.inflate(R.layout.dialog_fragment_track_program, container, false)
        banksLayout = rootView?.findViewById(R.id.banksLayout)
        programsScrollView = rootView?.findViewById(R.id.programsScrollView)
        programsLayout = rootView?.findViewById(R.id.programsLayout)
        notesPadsLayout = rootView?.findViewById(R.id.notesPadsLayout)
        val _dialogTitleTextView: TextView? = rootView?.findViewById(R.id.dialogTitleTextView)
        if (mTitle != null) {
            _dialogTitleTextView?.text = mTitle
        } else {
            var _trackName = ""
            val _track = mActivity?.mProject?.getTrack(mTrackIndex)
            if (_track != null && _track.title != null) {
                _trackName = _track.title
            }
            // The shown index is one-based: track index 2 named "Bass" is formatted with 3 and
            // "Bass". An empty name is used when the track or its title is missing.
            _dialogTitleTextView?.text = String.format(getString(R.string.track_with_index_and_name), mTrackIndex + 1, _trackName)
        }


        rootView?.findViewById<View>(R.id.closeButton)?.setOnClickListener { dismiss() }
        // Order matters: the program list depends on mSelectedBankNumber, which onCreate has
        // already set.
        refreshBanksLayout()
        refreshProgramsLayout()
        refreshDrumPads()
        refreshNotesPads()
        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the whole screen in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Rebuilds one button per bank number. The label is the bank number plus one, for example bank
     * 128 shows "129", and "*" is added when the bank equals the track's initial bank.
     */
    private fun refreshBanksLayout() {
        val inflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            banksLayout?.removeAllViews()

            var track: Track? = null
            if (mTrackIndex >= 0) {
                track = mActivity?.mProject?.getTrack(mTrackIndex)
            }

            for (_bankIndex in banksNumbers.indices) {
                // The index always comes from banksNumbers.indices, so the -1 fallback is not
                // reached.
                val _bank = banksNumbers.getOrNull(_bankIndex) ?: -1
                val btBank = inflater.inflate(R.layout.dialog_fragment_track_program_bank, banksLayout, false) as Button
                var bankName = "" + (_bank + 1)
                if (track != null) {
                    if (_bank == mInitBankNumber) {
                        bankName += "*"
                    }
                }
                btBank.text = bankName
                // Because buttons are added in banksNumbers order, a child's index equals its
                // position in banksNumbers, which lets the old button be deselected by index.
                // Choosing a bank only changes which programs are listed; the track is not changed
                // until a program is clicked.
                btBank.setOnClickListener { _v ->
                    if (mSelectedBankIndex >= 0 && mSelectedBankIndex < banksLayout?.childCount ?: 0) {
                        banksLayout?.getChildAt(mSelectedBankIndex)?.isSelected = false
                    }
                    _v.isSelected = true
                    mSelectedBankIndex = _bankIndex
                    mSelectedBankNumber = banksNumbers.getOrNull(_bankIndex) ?: 0
                    refreshProgramsLayout()
                }
                // Highlight follows the bank being browsed, which can differ from the track's
                // bank.
                if (_bank == mSelectedBankNumber) {
                    btBank.isSelected = true
                }
                banksLayout?.addView(btBank)
            }
        }
    }

    /**
     * Lists only the presets whose bank equals mSelectedBankNumber, in preset array order.
     * cptProgram counts only the buttons actually added, so it matches each button's child index
     * in programsLayout.
     */
    private fun refreshProgramsLayout() {
        var track: Track? = null
        if (mTrackIndex >= 0) {
            track = mActivity?.mProject?.getTrack(mTrackIndex)
        }

        val inflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            programsLayout?.removeAllViews()
            mSelectedProgramIndex = -1 // found again below, in the bank shown

            if (mActivity?.mPlayer?.mPresets != null) {
                var cptProgram = 0
                for (_i in (mActivity?.mPlayer?.mPresets ?: emptyArray<Preset>()).indices) {
                    val _presetEntry = mActivity?.mPlayer?.mPresets?.getOrNull(_i)
                    if (_presetEntry != null) {
                        if (_presetEntry.banknum != mSelectedBankNumber) {
                            continue
                        }

                        val btProgram = inflater.inflate(R.layout.dialog_fragment_track_program_program, programsLayout, false) as Button
                        // The program number is shown one-based and the name is stripped of spaces
                        // and control characters: preset 0 named " Piano " becomes "1. Piano".
                        var programName = (_presetEntry.num + 1).toString() + ". " + _presetEntry.name.trim { it <= ' ' }
                        if (_presetEntry.banknum == mInitBankNumber && _presetEntry.num == mInitProgramNumber) {
                            programName += "*"
                        }
                        btProgram.text = programName
                        if (track != null) {
                            // Selection compares against the track's current values, which change
                            // as programs are clicked, whereas the "*" stays on the values the
                            // dialog opened with.
                            if (_presetEntry.banknum == track.msbBankNumber && _presetEntry.num == track.programNumber) {
                                mSelectedProgramIndex = cptProgram
                                btProgram.isSelected = true
                            }
                        }
                        programsLayout?.addView(btProgram)

                        // OnClick
                        val fProgramCpt: Int = cptProgram
                        // Clicking a program does not rebuild the list; it only moves the
                        // highlight and updates the track. Without a track (negative index) the
                        // click does nothing.
                        btProgram.setOnClickListener { _v ->
                            val _track = mActivity?.mProject?.getTrack(mTrackIndex)
                            if (_track != null) {
                                if (mSelectedProgramIndex >= 0 && mSelectedProgramIndex < programsLayout?.childCount ?: 0) {
                                    programsLayout?.getChildAt(mSelectedProgramIndex)?.isSelected = false
                                }
                                _v.isSelected = true
                                mSelectedProgramIndex = fProgramCpt
                                _track.msbBankNumber = _presetEntry.banknum
                                _track.programNumber = _presetEntry.num
                                // Pushes the changed bank and program to the player right away, so
                                // the pads play the new sound.
                                mActivity?.mPlayer?.sendTrackSettings(mTrackIndex, true, false)
                                // Refresh others
                                (mActivity?.supportFragmentManager?.findFragmentByTag("tracks_fragment") as TracksFragment?)?.refreshTrackInfo(mTrackIndex)
                                (mActivity?.supportFragmentManager?.findFragmentByTag("track_select_fragment") as TrackSelectFragment?)?.refreshTrackInfo(mTrackIndex)
                                (mActivity?.supportFragmentManager?.findFragmentByTag("drum_pads_fragment") as DrumPadsFragment?)?.refreshTrackInfo()
                                (mActivity?.supportFragmentManager?.findFragmentByTag("notes_pads_fragment") as NotesPadsFragment?)?.refreshTrackInfo()
                            }
                        }
                        cptProgram++
                    }
                }
            }

            Log.d("Volcano", "Volcano TrackProgramDialogFragment::refreshProgramsLayout mSelectedProgramIndex=$mSelectedProgramIndex")
            if (mSelectedProgramIndex >= 0) {
                // Posting defers the scroll until the new buttons are laid out, so the selected
                // child's top is measured; the range check is repeated because the list may have
                // been rebuilt in the meantime.
                programsScrollView?.post {
                    if (mSelectedProgramIndex < programsLayout?.childCount ?: 0) {
                        val _y = programsLayout?.getChildAt(mSelectedProgramIndex)?.top ?: 0
                        Log.d("Volcano", "Volcano TrackProgramDialogFragment::refreshProgramsLayout y=$_y")
                        programsScrollView?.smoothScrollTo(0, _y)
                    }
                }
            }
        }
    }

    /**
     * Builds drum pads only for tracks on channel 9, the zero-based percussion channel. The grid
     * size comes from the project's drumPadsHeight and drumPadsWidth, and each pad's note comes
     * from padsMap[row][column].
     */
    private fun refreshDrumPads() {
        // Get drumpads layout
        val drumPadsLayout = rootView?.findViewById<LinearLayout>(R.id.drumPadsLayout)

        // Make sure drumpads layout is empty
        drumPadsLayout?.removeAllViews()

        // Get activity
        val activity = mActivity ?: return

        // Get inflater
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater? ?: return

        // Get channel
        var trackChannel = 0
        if (mTrackIndex >= 0) {
            val track = activity.mProject?.getTrack(mTrackIndex)
            if (track != null) {
                trackChannel = track.channel
            }
        }

        // Check channel
        if (trackChannel != 9) {
            // Views were cleared above, so a hidden layout is also left empty.
            drumPadsLayout?.visibility = View.GONE
            return
        }
        drumPadsLayout?.visibility = View.VISIBLE

        // Add drumpads rows
        for (i in 0 until (activity.mProject?.drumPadsHeight ?: 0)) {
            // Add new row
            val fragmentDrumPadslayout = inflater.inflate(R.layout.fragment_drumpads_row, drumPadsLayout, false) as LinearLayout
            // Zero height with weight 1 makes every row share the height equally; pads do the same
            // across the width.
            drumPadsLayout?.addView(fragmentDrumPadslayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))

            // Add drum pads
            for (j in 0 until (activity.mProject?.drumPadsWidth ?: 0)) {
                // Get pad
                val drumPadsMap = activity.mProject?.padsMap
                val drumPad = drumPadsMap?.getOrNull(i)?.getOrNull(j)

                // Add new button
                val buttonPad = inflater.inflate(R.layout.fragment_drumpads_pad, fragmentDrumPadslayout, false) as ImageButton
                // A missing pad gives note -1; such a button gets no icon, but its listener still
                // sends events with note -1.
                val enumMidiDrum = EnumMidiDrum.getEnumMidiByMidiNote(drumPad?.noteValue ?: -1)
                if (enumMidiDrum != null) {
                    buttonPad.setImageResource(enumMidiDrum.IconRessId)
                    buttonPad.contentDescription = enumMidiDrum.DrumTitle
                }
                fragmentDrumPadslayout.addView(buttonPad, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f))
                // The channel is captured when the pads are built, unlike the note pads, which
                // read the track's channel on every touch.
                val padChannel = trackChannel
                val padNote = drumPad?.noteValue ?: -1
                buttonPad.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(_v: View?, _event: MotionEvent): Boolean {
                        if (_event.action == MotionEvent.ACTION_DOWN) {
                            // Full velocity 127 on press; the matching NoteOff is sent on release
                            // or cancel so notes do not hang.
                            mActivity?.transitMidiEvent(NoteOn(0, padChannel, padNote, 127), false, false, -1) // Play midi note
                            _v?.isPressed = true
                            return true
                        }
                        else if (_event.action == MotionEvent.ACTION_UP || _event.action == MotionEvent.ACTION_CANCEL) {
                            mActivity?.transitMidiEvent(NoteOff(0, padChannel, padNote, 127), false, false, -1) // Stop midi note
                            _v?.isPressed = false
                            _v?.isSelected = false
                            return true
                        }
                        // Moves and other actions are not consumed.
                        return false
                    }
                })
            }
        }
    }

    /**
     * Builds the melodic pads for any track not on channel 9: four rows, one per octave, each
     * holding a button for every semitone offset present in the project's scaleIntervals.
     */
    private fun refreshNotesPads() {
        // With octaves 2 and 5 this gives 4 rows.
        mNumPadsHeight = mOctaveEnd - mOctaveStart + 1
        notesPadsLayout?.removeAllViews()

        var channel = 0
        if (mTrackIndex >= 0) {
            val track = mActivity?.mProject?.getTrack(mTrackIndex)
            if (track != null) {
                channel = track.channel
            }
        }
        if (channel == 9) {
            notesPadsLayout?.visibility = View.GONE
            return
        }
        notesPadsLayout?.visibility = View.VISIBLE

        // Slide mode
        if (mSlideTouch) {
            // In slide mode one listener on the whole layout turns the touch position into a pad,
            // so a finger can glide across pads; the buttons are made non-clickable below so
            // touches fall through to it.
            notesPadsLayout?.setOnTouchListener { _v, _event ->
                val activity = mActivity
                val track = if (activity != null && activity.mProject != null) {
                    activity.mProject!!.getTrack(mTrackIndex)
                } else {
                    null
                }
                if (track != null) {
                    val channel2 = track.channel

                    // To have the pad, we calculate the row and the column of the tap
                    val tapX = _event.x.toInt()
                    val tapY = _event.y.toInt()
                    // Row height is layout height / rows. For example, a height of 800 gives 200
                    // per row, and y = 450 maps to row 2. The value is clamped to 0..3 for touches
                    // outside the layout.
                    val padRow = max(0, min((tapY / (notesPadsLayout!!.height / mNumPadsHeight)), mNumPadsHeight - 1))
                    // The width is split evenly among the scale's notes, since each row has one
                    // button per interval. Width 700 with 7 intervals gives 100 each, so x = 350
                    // maps to column 3.
                    val padColumn = max(0, min(tapX / (notesPadsLayout!!.width / mActivity!!.mProject.scaleIntervals.size), mActivity!!.mProject.scaleIntervals.size - 1))
                    // Row 0 is the top row and the lowest octave, matching the order rows are
                    // added below. With row 2, tonic 0 and interval 4, the note is 4 *
                    // EnumNote.values().size + 4.
                    val noteValue = (mOctaveStart + padRow) * EnumNote.values().size + mActivity!!.mProject.scaleTonic + mActivity!!.mProject.scaleIntervals[padColumn]

                    // Pad selected!
                    if (_event.action == MotionEvent.ACTION_DOWN) {
                        // Remembers the started note so later moves and the release stop that same
                        // note.
                        mSlideNote = noteValue
                        mActivity?.transitMidiEvent(NoteOn(0, channel2, mSlideNote, 127), false, false, -1) // Play midi note
                        return@setOnTouchListener true
                    }
                    else if (_event.action == MotionEvent.ACTION_MOVE && mSlideNote != noteValue) {
                        mActivity?.transitMidiEvent(NoteOff(0, channel2, mSlideNote, 127), false, false, -1) // Stop midi note
                        mSlideNote = noteValue
                        mActivity?.transitMidiEvent(NoteOn(0, channel2, mSlideNote, 127), false, false, -1) // Play midi note
                        Log.d("Volcano", "Volcano ACTION_MOVE $tapX/$tapY > $padRow/$padColumn")
                    }
                    else if (_event.action == MotionEvent.ACTION_UP || _event.action == MotionEvent.ACTION_CANCEL) {
                        mActivity?.transitMidiEvent(NoteOff(0, channel2, mSlideNote, 127), false, false, -1) // Stop midi note
                        // -1 marks that no slide note is sounding.
                        mSlideNote = -1
                        return@setOnTouchListener true
                    }
                }
                false
            }
        }

        // Add notes rows
        val inflater = mActivity?.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        var noteValue = mOctaveStart * EnumNote.values().size + mActivity!!.mProject.scaleTonic
        for (i in 0 until mNumPadsHeight) {

            // Add new row
            val fragmentNotesPadslayout = inflater?.inflate(R.layout.fragment_notes_pads_row, notesPadsLayout, false) as LinearLayout
            notesPadsLayout?.addView(fragmentNotesPadslayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))

            // Add notes
            for (j in 0 until mNumPadsWidth) {

                // Add note if in scale
                if (intArrayContains(mActivity!!.mProject.scaleIntervals, j)) {

                    // Add new button
                    val buttonPad = inflater!!.inflate(R.layout.fragment_notes_pads_pad, fragmentNotesPadslayout, false) as Button
                    buttonPad.isAllCaps = false
                    buttonPad.isSingleLine = true
                    // The label is the note name at noteValue modulo the number of EnumNote
                    // entries.
                    buttonPad.text = EnumNote.values()[noteValue % EnumNote.values().size].titleBoth
                    fragmentNotesPadslayout.addView(buttonPad, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f))
                    // Normal mode
                    val fNote = noteValue
                    if (!mSlideTouch) {
                        // Normal mode: each button plays its own note while pressed. The track's
                        // channel is read on each touch.
                        buttonPad.setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(_v: View?, _event: MotionEvent): Boolean {
                                val activity = mActivity
                                val track = if (activity != null && activity.mProject != null) {
                                    activity.mProject!!.getTrack(mTrackIndex)
                                } else {
                                    null
                                }
                                if (track != null) {
                                    val channel2 = track.channel
                                    if (_event.action == MotionEvent.ACTION_DOWN) {
                                        mActivity?.transitMidiEvent(NoteOn(0, channel2, fNote, 127), false, false, -1) // Play midi note
                                        _v?.isPressed = true
                                        return true
                                    }
                                    else if (_event.action == MotionEvent.ACTION_UP || _event.action == MotionEvent.ACTION_CANCEL) {
                                        mActivity?.transitMidiEvent(NoteOff(0, channel2, fNote, 127), false, false, -1) // Stop midi note
                                        _v?.isPressed = false
                                        _v?.isSelected = false
                                        return true
                                    }
                                }
                                return false
                            }
                        })
                    } else {
                        // Not clickable, so the button does not consume touches and the layout's
                        // slide listener receives them.
                        buttonPad.isClickable = false
                    }
                }
                noteValue++
            }
        }
    }

    /**
     * Linear search; a null array counts as containing nothing.
     */
    private fun intArrayContains(array: IntArray?, key: Int): Boolean {
        if (array != null) {
            for (value in array) {
                if (value == key) {
                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Tag under which callers can register and look up this dialog.
         */
        const val TAG = "track_program_dialog_fragment"

        /**
         * Stores the arguments read in onCreate. A null title makes onCreateView build one from
         * the track index and name.
         */
        fun newInstance(_trackIndex: Int, _title: String?): TrackProgramDialogFragment {
            val fragment = TrackProgramDialogFragment()
            val args = Bundle()
            args.putInt("trackIndex", _trackIndex)
            args.putString("title", _title)
            fragment.arguments = args
            return fragment
        }
    }
}
