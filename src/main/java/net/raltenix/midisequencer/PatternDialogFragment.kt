/*
 * Shows an editing dialog for one pattern of the project held by the hosting MainActivity: a
 * numbered title, a spinner for picking a reference pattern, and buttons that clear events from
 * the pattern. newInstance stores the pattern and track indexes in the arguments, and onCreate
 * reads them back along with the activity. onCreateView builds the spinner from every sequence's
 * track slots and then calls initInputs to wire the buttons. Each change edits the pattern in
 * mProject and then asks mPlayer to resend the track settings.
 */
package net.raltenix.midisequencer

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import kotlin.jvm.JvmStatic

import net.raltenix.midisequencer.adapters.SpinnerTextValueAdapter
import net.raltenix.midisequencer.adapters.SpinnerTextValueAdapterItem

class PatternDialogFragment : DialogFragment() {

    private var mainActivity : MainActivity? = null
    private var rootView : View? = null
    /**
     * -1 marks an index that was never supplied. It stays -1 only when the fragment has no
     * arguments at all.
     */
    private var mPatternIndex = -1
    private var mTrackIndex = -1

    companion object {
        const val TAG = "pattern_dialog_fragment"


        @JvmStatic
        fun newInstance(_patternIndex: Int, _trackIndex: Int) =
            PatternDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt("patternIndex", _patternIndex)
                    putInt("trackIndex", _trackIndex)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundle.getInt returns 0 for a missing key, so arguments without these keys give index 0,
        // not -1.
        mPatternIndex = arguments?.getInt("patternIndex") ?: -1
        mTrackIndex = arguments?.getInt("trackIndex") ?: -1

        // A null activity gives null here, but an activity of another type makes the cast throw.
        mainActivity = activity as MainActivity?

        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // hide the dialog title
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_fragment_pattern, container, false)

        // Used only to find which spinner entry to preselect. A null pattern leaves the "-" entry
        // selected.
        val pattern =  mainActivity?.mProject?.getPattern(mPatternIndex)

        rootView?.apply {
            findViewById<TextView>(R.id.dialogTitleTextView)?.also { titleTextView ->
                val format = resources.getString(R.string.pattern_title)
                // The title is 1-based, so pattern index 0 is shown as "1".
                val titleStr = String.format(format, (mPatternIndex + 1).toString())
                titleTextView.text = titleStr
            }
        }

        ////////////////////////
        // SEQUENCE SPINNER
        ///////////////////////
        val sequenceNumberSpinner = rootView?.findViewById<Spinner>(R.id.referencePatternSpinner)

        // Spinner item list
        val listItemPattern = ArrayList<SpinnerTextValueAdapterItem>()
        // Position 0 always means "no reference" and stores -1, which is why selectedPatternIndex
        // defaults to 0.
        listItemPattern.add(SpinnerTextValueAdapterItem("-", -1))

        // add sequence list
        var counter = 1
        // Holds a spinner position, not a pattern index. counter is the position the next added
        // entry will take, which is why it starts at 1 after the "-" entry.
        var selectedPatternIndex = 0

        var sequencesCount = mainActivity?.mProject?.getSequencesCount() ?: 0
        for (iSeq in 0 until sequencesCount) {

            val sequenceTmp = mainActivity?.mProject?.getSequence(iSeq)
            val patternIndexes = sequenceTmp?.getPatternIndexes() ?: listOf()
            val trackCount =  patternIndexes.size
            // iTrack indexes both the sequence's pattern list and the project's tracks, so slot i
            // is treated as belonging to track i.
            for (iTrack in 0 until (trackCount)) {

                val patternIndex = sequenceTmp?.getPatternIndexes()?.getOrNull(iTrack) ?: -1

                val track = mainActivity?.mProject?.getTrack(iTrack)
                // Slots that point at the pattern being edited are skipped, so a pattern is never
                // offered as its own reference. A pattern used in several sequences still gets one
                // entry each.
                if (patternIndex != mPatternIndex) {

                    val patternTmp = mainActivity!!.mProject.getPattern(patternIndex)

                    // With no sequence title, the first sequence is labelled as the "sequence"
                    // string followed by 1.
                    var titleSeq = resources.getString(R.string.sequence) + " " + (iSeq + 1 )
                    sequenceTmp?.run {
                        if (title != null && title.length > 0)
                            titleSeq = title
                    }

                    // The last assignment wins: pattern title over "Pattern N", then the preset
                    // name found by bank and program, then a non-empty track title. A titled track
                    // with a known preset therefore shows the track title.
                    var subtitle = resources.getString(R.string.pattern) +  " " + (patternIndex + 1)

                    patternTmp.run {
                        if (title != null && title.length > 0)
                            subtitle = title
                    }

                    // presetInfo
                    track?.run {
                        mainActivity!!.mPlayer.findPreset(msbBankNumber, programNumber)?.also { subtitle = it.name }
                        if (title != null && title.length > 0)
                            subtitle = title
                    }

                    // check selected pattern
                    pattern?.also {
                        // If the reference pattern has several entries, counter keeps advancing,
                        // so the last matching entry is the one selected.
                        if (patternIndex == it.referencePatternIndex)
                            selectedPatternIndex = counter
                    }

                    listItemPattern.add( SpinnerTextValueAdapterItem("$titleSeq - $subtitle", patternIndex) )
                    counter++
                }
            }
        }

        val adapter = SpinnerTextValueAdapter(activity, R.layout.spinner_text_value_item, listItemPattern, R.layout.spinner_flat)
        sequenceNumberSpinner?.adapter = adapter



        ///////////////////
        ///  INIT LIST  ///
        ///////////////////

        // Reference pattern spinner
        sequenceNumberSpinner?.also {
            // The initial selection is set before the listener below is attached.
            it.setSelection(selectedPatternIndex)
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {

                    mainActivity?.mProject?.run {
                        getPattern(mPatternIndex)?.also {
                            // position indexes listItemPattern, the same list given to the
                            // adapter. Choosing "-" writes -1.
                            it.referencePatternIndex = listItemPattern[position].value
                        }
                    }

                    // Refresh the drum pads pattern info
                    (activity?.supportFragmentManager?.findFragmentByTag("drum_pads_fragment") as DrumPadsFragment?)?.refreshPatternInfo()
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                }
            }
        }


        initInputs()

        return rootView
    }

    // dialog with title
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =  super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")
        return dialog
    }


    private fun initInputs() {
        rootView?.run {

            findViewById<Button>(R.id.clearEventAllButton)?.also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity?.run {
                            // The whole pattern is cleared and the track settings are resent. A
                            // MIDI panic on the track's channel then follows.
                            mProject?.clearPattern(mPatternIndex)
                            mPlayer?.sendTrackSettings(mTrackIndex, true, false)
                        }
                        val track = mainActivity?.mProject?.getTrack(mTrackIndex)
                        track?.run { mainActivity?.
                            mPlayer?.sendMidiPanic(channel)
                        }


                        Toast.makeText(activity, getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show()
                    }
                })
            }

            findViewById<Button>(R.id.clearEventVolumeButton)?.also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity?.run {
                            mProject?.getPattern(mPatternIndex)?.apply {
                                // Only channel-volume controller events are removed. All other
                                // events stay.
                                clearControllerEvents(MidiTools.CONTROL_CHANNEL_VOLUME)
                            }
                            mPlayer?.sendTrackSettings(mTrackIndex, true, false)
                        }
                        Toast.makeText(activity, getString(R.string.volume_events_cleared), Toast.LENGTH_SHORT).show()
                    }
                })
            }

            findViewById<Button>(R.id.clearEventPitchBendButton)?.also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        mainActivity?.run {
                            mProject?.getPattern(mPatternIndex)?.apply {
                                // Removes pitch-bend events, then resends track settings in the
                                // same way as the other two buttons.
                                clearPitchBendEvents(0)
                            }
                            mPlayer?.sendTrackSettings(mTrackIndex, true, false)
                        }
                        Toast.makeText(activity, getString(R.string.pitchbend_events_cleared), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
    }
}
