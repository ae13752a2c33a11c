/*
 * A dialog that lets the user assign a soundfont note to one drum pad, identified by the row and
 * column passed in its arguments. When the view is created, the title shows the pad position,
 * counted from one. If a track is selected, the dialog lists the notes of that track's preset.
 * Each note row has an assign button and a press-and-hold preview button. Assigning writes the
 * note into the project's pad map, asks the drum pads fragment to redraw, and closes the dialog.
 * When no soundfont reader is loaded, a message is shown instead, and tapping it opens the project
 * dialog.
 */
package net.raltenix.midisequencer

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlin.jvm.JvmStatic
import net.raltenix.midi.event.NoteOff
import net.raltenix.midi.event.NoteOn
import net.raltenix.midisequencer.utils.FragmentUtils
import net.raltenix.midisequencer.utils.MySoundFontParser

class DrumPadDialogFragment : DialogFragment() {

    private var mainActivity: MainActivity? = null
    private var rootView: View? = null
    private var mRowIndex = -1
    private var mColIndex = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The indices come from the arguments set in newInstance, and arguments!! throws if the
        // fragment was created without any.
        mRowIndex = arguments!!.getInt("rowIndex")
        mColIndex = arguments!!.getInt("colIndex")
        mainActivity = activity as MainActivity?
        this.setStyle(STYLE_NORMAL, 0)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        rootView = inflater.inflate(R.layout.dialog_fragment_drumpad, container, false)

        // The indices are stored from zero, but the title shows column then row plus one, so row 0
        // and column 2 read as 3, 1.
        rootView?.findViewById<TextView>(R.id.dialogTitleTextView)?.text = String.format(getString(R.string.pad_with_position), mColIndex + 1, mRowIndex + 1)

        // open the project dialog to load a soundfont
        rootView?.findViewById<TextView>(R.id.noSoundfontLoadedTextView)?.setOnClickListener {
            FragmentUtils.showProjectDialogFragment(mainActivity!!, false)
            dismiss()
        }

        // selected track
        val track = mainActivity?.mProject?.getTrack(mainActivity?.mSelectedTrack ?: -1)
        // getTrack receives -1 when nothing is selected. The sample list is built only when a
        // track is found.
        if (track != null) {
            refreshSamples(mainActivity?.mProject?.getSoundfontPath(0), track.msbBankNumber, track.programNumber)
        }

        return rootView
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("bar dialog fragments")
        return dialog
    }


    /**
     * Shows either the no-soundfont message or the settings layout, depending on how many readers
     * the player holds. Then it rebuilds one row per named note of the given bank and program.
     */
    private fun refreshSamples(soundFontPath: String?, bank: Int, program: Int) {
        val tv = rootView?.findViewById<TextView>(R.id.noSoundfontLoadedTextView)
        val settLayout = rootView?.findViewById<ViewGroup>(R.id.settingsLayout)
        val readers = mainActivity?.mPlayer?.mSoundFontsReaders?.size ?: 0

        if (readers == 0) {
            tv?.visibility = View.VISIBLE
            settLayout?.visibility = View.GONE
        } else {
            tv?.visibility = View.GONE
            settLayout?.visibility = View.VISIBLE


            val li = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // get sample views layout
            val samplesLayout = rootView?.findViewById<LinearLayout>(R.id.samplesLayout)
            // Clears old rows so that a repeated call does not stack duplicates.
            samplesLayout?.removeAllViews()

            // If the pad position lies outside the pad map, the list is left empty.
            if ((mRowIndex >= mainActivity!!.mProject.padsMap.size) || (mColIndex >= mainActivity!!.mProject.padsMap[mRowIndex].size)) {
                return
            }
            // An empty pad slot gives -1, which matches no note index, so no row starts selected.
            val selectedNoteIndex = mainActivity!!.mProject.padsMap[mRowIndex][mColIndex]?.noteValue ?: -1

            // Only the first loaded reader is consulted for the preset.
            val preset = MySoundFontParser.getPreset(mainActivity!!.mPlayer.mSoundFontsReaders[0], bank, program)

            // write samples views
            var selectedLayoutIndex = -1
            // Counts only the rows actually inflated, so it differs from i when names are missing.
            // With names [null, A, null, B], note 3 becomes child 1.
            var layoutIndex = 0
            val notesNames = preset.notesNames
            for (i in notesNames.indices) {
                val notesName = notesNames[i]
                if (notesName != null) {
                    val sampleView = li.inflate(R.layout.dialog_fragment_drumpad_sample, samplesLayout, false) as LinearLayout
                    samplesLayout?.addView(sampleView)

                    val btSample = sampleView.findViewById<Button>(R.id.sampleButton)
                    btSample?.text = getString(R.string.separator_decimal_dash_string, i, notesName)
                    btSample?.setOnClickListener {
                        // getOrNull skips the write instead of throwing if the pad map no longer
                        // has this position.
                        mainActivity?.mProject?.padsMap?.getOrNull(mRowIndex)?.getOrNull(mColIndex)?.noteValue = i
                        (activity?.supportFragmentManager?.findFragmentByTag("drum_pads_fragment") as DrumPadsFragment?)?.refreshDrumPads()
                        dismiss()
                    }

                    val btSampleTest = sampleView.findViewById<ImageButton>(R.id.sampleTestButton)
                    // Plays the note while the button is held: NoteOn at velocity 127 on press,
                    // and NoteOff on release or cancel. Returning true consumes the event, so the
                    // view's own touch handling, which would update the press state, does not run.
                    btSampleTest?.setOnTouchListener { v, e ->
                        if (e.action == MotionEvent.ACTION_DOWN) {
                            // The track is looked up at touch time, so the current selection's
                            // channel is used. With no track or channel, no note is sent.
                            mainActivity!!.mProject.getTrack(mainActivity!!.mSelectedTrack)?.channel?.let {
                                mainActivity!!.transitMidiEvent(NoteOn(0L, it, i, 127), false, false, -1)
                            }
                            // The press state is set by hand because the consumed event never
                            // reaches the view's default handler.
                            v.isPressed = true
                            return@setOnTouchListener true
                        } else if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
                            mainActivity!!.mProject.getTrack(mainActivity!!.mSelectedTrack)?.channel?.let {
                                mainActivity!!.transitMidiEvent(NoteOff(0L, it, i, 127), false, false, -1)
                            }
                            v.isPressed = false
                            v.isSelected = false
                            return@setOnTouchListener true
                        }
                        return@setOnTouchListener false
                    }

                    if (i == selectedNoteIndex) {
                        btSample?.isSelected = true
                        selectedLayoutIndex = layoutIndex
                    }

                    layoutIndex++
                }
            }

            // focus on selected sample
            if (selectedLayoutIndex >= 0) {
                val v = samplesLayout?.getChildAt(selectedLayoutIndex)
                // Passes a focus request up the hierarchy so that a scrolling ancestor can bring
                // the preselected row into view.
                v?.parent?.requestChildFocus(v, v)
            }
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(_rowIndex: Int, _colIndex: Int): DrumPadDialogFragment {
            val fragment = DrumPadDialogFragment()
            val args = Bundle()
            args.putInt("rowIndex", _rowIndex)
            args.putInt("colIndex", _colIndex)
            fragment.arguments = args
            return fragment
        }

        const val TAG = "drum_pad_dialog_fragment"
    }
}
