/*
 * Shows a preview of a MIDI file read by MyMidiParser and lets the user copy chosen tracks into a
 * pattern of the open project, starting at a chosen bar. onCreate reads the file path and the host
 * MainActivity. onCreateView builds the parser, wires the speed, pitch and destination-track
 * controls, and then fills four rows (tracks, time signatures, lyrics, bars) on a shared scale of
 * 40 pixels per resolution ticks. Tapping track rows, the speed and pitch buttons, and the spinner
 * only changes fields. The import happens when a bar button is tapped, which reads all of that
 * state at once. The parser must exist before the refresh methods run, because they dereference it
 * with !!.
 */
package net.raltenix.midisequencer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import java.io.File

import net.raltenix.midisequencer.enums.EnumProgram
import net.raltenix.midisequencer.utils.MyMidiParser

class ImportMidiDialogFragment : DialogFragment()
{
    companion object
    {
        const val TAG = "import_midi_dialog_fragment"

        // Stores the path in the arguments bundle under "filePath", the same key onCreate reads
        // back, so the value lives in the fragment's arguments rather than in a constructor
        // parameter; a null path is stored as is.
        @JvmStatic
        fun newInstance(_filePath: String?): ImportMidiDialogFragment
        {
            val fragment = ImportMidiDialogFragment()

            val bundle = Bundle()
            bundle.putString("filePath", _filePath)

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")

        return dialog
    }

    /**
     * Set in onCreate by casting the host activity, so hosting this dialog in any other activity
     * type fails with a ClassCastException.
     */
    private var mActivity: MainActivity? = null
    private var mFilePath: String? = null
    private var mTracksLayout: LinearLayout? = null
    private var mTimeSignaturesLayout: RelativeLayout? = null
    private var mLyricsLayout: RelativeLayout? = null
    private var mBarsLayout: RelativeLayout? = null
    private var mMidiParser: MyMidiParser? = null
    /**
     * Holds indexes into the parser's full mTracks list, counting tracks that are hidden for
     * having no note-ons, so they can be passed unchanged to importFromMidiFile.
     */
    private var mSelectedTrackIndexes: MutableList<Int>? = null
    private var mSpeedTextView: TextView? = null
    /**
     * The playback factor passed to the import; the buttons keep it in the set 0.125, 0.25, 0.5,
     * then whole numbers 1 through 16.
     */
    private var mSpeed: Float = 1.0f
    private var mPitchTextView: TextView? = null
    /**
     * A transpose in semitones passed to the import; every button path keeps it within -24..24.
     */
    private var mPitch: Int = 0
    private var mDestinationTrackSpinner: Spinner? = null
    /**
     * Child index in mBarsLayout of the highlighted bar; it matches the bar number because bars
     * are added one child each, in numbering order.
     */
    private var mSelectedBarIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val args = arguments
        mFilePath = args?.getString("filePath")
        mActivity = activity as MainActivity?
        mSelectedTrackIndexes = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val file = File(mFilePath)

        val lView: View

        // Reset on every view creation, so a rebuilt view starts again at speed 1.0 and pitch 0.
        mSpeed = 1.0f
        mPitch = 0

        lView = inflater.inflate(R.layout.dialog_fragment_import_midi, container, false)

        val dialogTitleTextView = lView.findViewById<TextView>(R.id.dialogTitleTextView)
        if (file.exists())
            dialogTitleTextView.text = file.name

        mTracksLayout = lView.findViewById(R.id.tracksLayout)
        mTimeSignaturesLayout = lView.findViewById(R.id.timeSignaturesLayout)
        mLyricsLayout = lView.findViewById(R.id.lyricsLayout)
        mBarsLayout = lView.findViewById(R.id.barsLayout)

        // Created here, before the refresh calls at the end of this method, which read its tracks,
        // time signatures, lyrics and resolution.
        mMidiParser = MyMidiParser(mFilePath)

        // close button
        lView.findViewById<View>(R.id.closeButton)?.let { view ->
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dismiss()
                }
            })
        }

        mSpeedTextView = lView.findViewById(R.id.speedTextView)
        mSpeedTextView?.let { mSpeedTextView ->
            val format = getString(R.string.float_to_string)
            val text = String.format(format, mSpeed)

            mSpeedTextView.text = text
        }

        lView.findViewById<ImageButton>(R.id.speedMinusButton)?.let { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // Halves at or below 1 and subtracts 1 above it: 3 goes to 2, then 1, then
                    // 0.5; 0.125 is not above 0.125, so it stays as the floor.
                    if (mSpeed <= 1.0f && mSpeed > 0.125f)
                        mSpeed /= 2
                    else if (mSpeed > 1.0f)
                        mSpeed += -1.0f

                    mSpeedTextView?.let { mSpeedTextView ->
                        val format = getString(R.string.float_to_string)
                        val text = String.format(format, mSpeed)

                        mSpeedTextView.text = text
                    }
                }
            })
        }

        lView.findViewById<ImageButton>(R.id.speedPlusButton)?.let { button ->
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // Doubles below 1 and adds 1 from 1 up: 0.25 goes to 0.5, then 1, then 2; at
                    // 16 neither branch runs, so 16 is the ceiling.
                    if (mSpeed < 1)
                        mSpeed *= 2
                    else if (mSpeed < 16)
                        mSpeed += 1.0f

                    mSpeedTextView?.let { mSpeedTextView ->
                        val format = getString(R.string.float_to_string)
                        val text = String.format(format, mSpeed)

                        mSpeedTextView.text = text
                    }
                }
            })
        }


        mPitchTextView = lView.findViewById(R.id.pitchTextView)
        mPitchTextView?.let { mPitchTextView ->
            val format = getString(R.string.int_to_string)
            val text = String.format(format, mPitch)

            mPitchTextView.text = text
        }

        var button = lView.findViewById<ImageButton>(R.id.pitchMinusButton)
        button?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // One tap moves one semitone, stopping at -24.
                    if (mPitch > -24)
                        mPitch--

                    mPitchTextView?.let { mPitchTextView ->
                        val format = getString(R.string.int_to_string)
                        val text = String.format(format, mPitch)

                        mPitchTextView.text = text
                    }
                }
            })
        }

        // A long press jumps an octave. Returning true consumes the press, so the click listener
        // does not also step by one.
        button?.let {
            it.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {

                    // Allowed only from -12 upward, so the result is at least -24; from -13
                    // nothing happens.
                    if (mPitch >= -12)
                        mPitch -= 12

                    mPitchTextView?.let { mPitchTextView ->
                        val format = getString(R.string.int_to_string)
                        val text = String.format(format, mPitch)

                        mPitchTextView.text = text
                    }

                    return true
                }
            })
        }

        button = lView.findViewById(R.id.pitchPlusButton)
        button?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    if (mPitch < 24)
                        mPitch++

                    mPitchTextView?.let { mPitchTextView ->
                        val format = getString(R.string.int_to_string)
                        val text = String.format(format, mPitch)

                        mPitchTextView.text = text
                    }
                }
            })
        }

        button?.let {
            it.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {

                    // Allowed only up to 12, so the result is at most 24.
                    if (mPitch <= 12)
                        mPitch += 12

                    mPitchTextView?.let { mPitchTextView ->
                        val format = getString(R.string.int_to_string)
                        val text = String.format(format, mPitch)

                        mPitchTextView.text = text
                    }

                    return true
                }
            })
        }


        mDestinationTrackSpinner = lView.findViewById(R.id.destinationTrackSpinner)

        // Names are added in project track order, so a spinner position is used directly as the
        // project track index when a bar is tapped.
        val trackNames: MutableList<String?> = ArrayList<String?>()

        val tracksCount = mActivity?.mProject?.getTracksCount() ?: 0
        for (cpt in 0 until tracksCount)
        {
            val track = mActivity?.mProject?.getTrack(cpt)
            track?.let {
                var trackName = track.title
                // The name falls back from the track title to the preset name found by bank and
                // program, and then to a numbered label that counts from 1.
                if (trackName == null || trackName.isEmpty())
                {
                    val preset = mActivity?.mPlayer?.findPreset(track.msbBankNumber, track.programNumber)
                    if (preset != null)
                        trackName = preset.name
                }

                if (trackName == null || trackName.isEmpty())
                {
                    val format = getString(R.string.track_with_index)
                    trackName = String.format(format, cpt + 1)
                }

                trackNames.add(trackName)
            }
        }

        val spinnerAdapter = ArrayAdapter(mActivity!!, R.layout.spinner_flat_item, trackNames)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_flat_item)

        mDestinationTrackSpinner?.adapter = spinnerAdapter
        // Starts on the activity's selected track, or on the first item when that is unavailable.
        mDestinationTrackSpinner?.setSelection(mActivity?.mSelectedTrack ?: 0)

        mDestinationTrackSpinner?.onItemSelectedListener = ImportMidiDestinationTrackListener()


        // Each row is built independently from the parser; the bars row also reads the spinner and
        // selection state when its buttons are tapped.
        refreshTracks()
        refreshTimeSignatures()
        refreshLyrics()
        refreshBars()

        return lView
    }

    private fun refreshTracks()
    {
        // The inflater comes from the activity, so nothing is drawn when mActivity is null.
        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        layoutInflater?.let { inflater ->

            mTracksLayout?.removeAllViews()

            if (mMidiParser?.mTracks == null)
                return

            val tracks = mMidiParser?.mTracks ?: emptyList()

            var trackIndex = 0
            for (t in tracks)
            {
                // Tracks with no note-ons get no row, but trackIndex still advances. For tracks [0
                // notes, 50 notes], the only row is "track 2" and selects index 1.
                if (t.NotesOnCount > 0)
                {
                    val trackLayout = inflater.inflate(R.layout.dialog_fragment_import_midi_track, mTracksLayout, false) as RelativeLayout

                    val trackButton = trackLayout.findViewById<Button>(R.id.trackButton)
                    // The label takes the last match in this order: a generic label, then the
                    // EnumProgram title when the program number is in range, then the track's own
                    // title if it has one.
                    var title = "track " + (trackIndex + 1) + " pgm " + t.ProgramNumber

                    if (t.ProgramNumber >= 0 && t.ProgramNumber < EnumProgram.values().size)
                        title = EnumProgram.values()[t.ProgramNumber].title

                    if (t.Title != null && t.Title.isNotEmpty())
                        title = t.Title
                    trackButton?.setText(title)


                    val notesOnTextView = trackLayout.findViewById<TextView>(R.id.notesOnTextView)
                    notesOnTextView.text = resources.getQuantityString(R.plurals.notes_with_number, t.NotesOnCount, t.NotesOnCount)

                    // Rebuilding the rows keeps the earlier selection by re-marking any index
                    // already in the list.
                    if (mSelectedTrackIndexes != null && mSelectedTrackIndexes!!.contains(trackIndex) && trackButton != null)
                        trackButton!!.setSelected(true)

                    val fTrackIndex = trackIndex
                    // Toggles membership, so each index is present at most once.
                    trackLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (mSelectedTrackIndexes != null && mSelectedTrackIndexes!!.contains(fTrackIndex))
                            {
                                mSelectedTrackIndexes?.remove(fTrackIndex)
                                trackLayout.setSelected(false)
                            }
                            else
                            {
                                mSelectedTrackIndexes?.add(fTrackIndex)
                                trackLayout.setSelected(true)
                            }
                        }
                    })

                    mTracksLayout?.addView(trackLayout)
                }

                trackIndex++
            }
        }
    }

    private fun refreshTimeSignatures()
    {
        mTimeSignaturesLayout?.removeAllViews()

        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        layoutInflater?.let { inflater ->

            val pixelsPerTick = 40.0f / (mMidiParser?.mResolution ?: 96)

            val nts = mMidiParser!!.mTimeSignatures.size
            for (cpt in 0 until nts)
            {
                val ts = mMidiParser!!.mTimeSignatures[cpt]

                val tsTick = ts.Tick

                val button = inflater.inflate(R.layout.fragment_import_midi_time_signature, mTimeSignaturesLayout, false) as Button

                button.setText(getString(R.string.separator_decimal_slash_decimal, ts.Numerator, ts.RealDenominator))

                val tsLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // Each item is placed only by its left margin inside the RelativeLayout, so all
                // items share the same origin and are spread by their tick.
                val x = (tsTick * pixelsPerTick).toInt()
                tsLayoutParams.setMargins(x, 0, 0, 0)

                mTimeSignaturesLayout?.addView(button, tsLayoutParams)
            }
        }
    }

    private fun refreshLyrics()
    {
        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        layoutInflater?.let { inflater ->

            mLyricsLayout?.removeAllViews()

            val pixelsPerTick = 40.0f / (mMidiParser?.mResolution ?: 96)

            if (mMidiParser?.mLyricsSentences != null)
            {
                val nls = mMidiParser!!.mLyricsSentences.size
                for (cpt in 0 until nls)
                {
                    val ls = mMidiParser!!.mLyricsSentences[cpt]

                    val lsTick = ls.Tick

                    val textView = inflater.inflate(R.layout.fragment_import_midi_lyrics, mLyricsLayout, false) as TextView

                    textView.text = ls.Text

                    // The width covers Tick to TickEnd, less 2 px of gap. At resolution 480, a
                    // 960-tick sentence is 80 px and becomes 78.
                    val lsWidth = (ls.TickEnd - ls.Tick).toInt() * pixelsPerTick
                    val lsLayoutParams = RelativeLayout.LayoutParams(lsWidth.toInt() - 2, ViewGroup.LayoutParams.WRAP_CONTENT)

                    lsLayoutParams.setMargins((lsTick * pixelsPerTick).toInt(), 0, 0, 0)

                    mLyricsLayout?.addView(textView, lsLayoutParams)
                }
            }
        }
    }

    private fun refreshBars()
    {
        mBarsLayout?.removeAllViews()

        val layoutInflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

        layoutInflater?.let { inflater ->

            Log.d("Volcano", "Volcano  refreshBars resolution=" + mMidiParser?.mResolution)
            Log.d("Volcano", "Volcano  refreshBars lengthInTicks=" + mMidiParser?.mLengthInTicks)

            val pixelsPerTick = 40.0f / (mMidiParser?.mResolution ?: 96)

            var barsCpt = 0
            val nts = mMidiParser!!.mTimeSignatures.size
            for (cpt in 0 until nts)
            {
                val ts = mMidiParser!!.mTimeSignatures[cpt]

                var barTick = ts.Tick
                // Ticks per bar equal the ticks in a whole note (resolution × 4), divided by the
                // denominator and multiplied by the numerator. At 480, 3/4 gives 1440 and 6/8 also
                // gives 1440.
                val barTickDuration = (mMidiParser!!.mResolution.toFloat() * 4 / ts.RealDenominator * ts.Numerator).toInt()
                Log.d("Volcano", "Volcano  refreshBars barTickDuration=" + barTickDuration)

                // Integer division drops a trailing partial bar: a 5000-tick span of 1440-tick
                // bars yields 3 buttons.
                val barCount = (ts.TickDuration / barTickDuration.toLong()).toInt()
                Log.d("Volcano", "Volcano  refreshBars barCount=" + barCount)

                // 1440 ticks at 40/480 px per tick is 120 px, drawn as 118 so neighbouring bars
                // show a gap.
                val barWidth = (barTickDuration * pixelsPerTick).toInt() - 2

                for (cpt2 in 0 until barCount)
                {
                    val button = inflater.inflate(R.layout.dialog_fragment_import_midi_bar, mBarsLayout, false) as Button

                    // barsCpt runs on across time signatures, so bars are numbered from 0 through
                    // the whole file.
                    button.text = String.format(getString(R.string.int_to_string), barsCpt)

                    val barLayoutParams = RelativeLayout.LayoutParams(barWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

                    barLayoutParams.setMargins((barTick * pixelsPerTick).toInt(), 0, 0, 0)

                    mBarsLayout?.addView(button, barLayoutParams)

                    val fBarTick = barTick
                    val fBarsCpt = barsCpt
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Clears the highlight on the previously chosen bar before the import.
                            if (mSelectedBarIndex >= 0)
                                mBarsLayout?.getChildAt(mSelectedBarIndex)?.setSelected(false)

                            var patternIndex: Int?

                            val trackIndex = mDestinationTrackSpinner?.selectedItemPosition ?: 0

                            // The destination pattern is the entry at the spinner position in the
                            // current sequence's patternIndexes; any missing link along the chain
                            // falls back to -1.
                            patternIndex = mActivity?.mProject?.getSequence(mActivity?.mSelectedSequenceIndex?:-1)?.patternIndexes?.get(trackIndex)
                            if (patternIndex == null)
                                patternIndex = -1

                            val pattern = mActivity?.mProject?.getPattern(patternIndex)

                            // Imports the selected tracks, starting at the tapped bar's tick, into
                            // the destination pattern using the project's resolution and the
                            // current speed and pitch; nothing is imported when no pattern is
                            // found.
                            pattern?.importFromMidiFile(
                                mFilePath,
                                mSelectedTrackIndexes,
                                fBarTick,
                                mActivity?.mProject?.resolution ?: 96,
                                mSpeed,
                                mPitch,
                                true,
                                false
                            )

                            // all notes off
                            val t = mActivity?.mProject?.getTrack(trackIndex)
                            t?.let { track ->
                                mActivity?.sendMidiPanic(track.getChannel())
                            }

                            // Highlights the tapped bar and records it so the next tap can clear
                            // it.
                            mSelectedBarIndex = fBarsCpt
                            mBarsLayout!!.getChildAt(mSelectedBarIndex).setSelected(true)
                        }
                    })

                    // The next bar starts one bar length later, so buttons in one time signature
                    // are laid end to end from ts.Tick.
                    barTick += barTickDuration.toLong()

                    barsCpt++
                }
            }
        }
    }
}
