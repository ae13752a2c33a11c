/*
 * Shows a title-less dialog that edits one track's arpeggiator octave and note order with two
 * spinners. newInstance puts the track index into the fragment arguments, onCreate reads it back
 * along with the hosting MainActivity, and onCreateView looks up the track and binds each spinner
 * to it. Each spinner writes its position straight into the track, so edits apply at once with no
 * confirm step.
 */
package net.raltenix.midisequencer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.DialogFragment

class TrackArpeggiatorDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "track_arpeggiator_dialog_fragment"

        @JvmStatic
        fun newInstance(_trackIndex: Int): TrackArpeggiatorDialogFragment {
            val fragment = TrackArpeggiatorDialogFragment()
            val arguments = Bundle()
            arguments.putInt("trackIndex", _trackIndex)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Stays -1 when no arguments were set, and is then passed to getTrack unchanged.
     */
    private var trackIndex = -1
    private var mainActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            trackIndex = it.getInt("trackIndex")
        }

        mainActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must run before the dialog's content is attached, which is why it comes first in
        // onCreateView.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Null when the activity, project or track is missing; the spinners then start at position
        // 0 and their edits go nowhere.
        val track = mainActivity?.mProject?.getTrack(trackIndex)
        val view = inflater.inflate(R.layout.dialog_fragment_track_arpeggiator, container, false)

        // ******************************************************************
        //          OCTAVE
        // ******************************************************************

        val octaveSpinner = view.findViewById<View>(R.id.octaveSpinner) as Spinner
        // The five labels "1" to "5" are built only when the player has presets; otherwise the
        // spinner is empty. The stored value is the 0-based position, so picking "3" stores 2.
        val octaves = arrayListOf<String>()
        if (mainActivity != null) {
            val presets = mainActivity?.mPlayer?.mPresets
            if (presets != null) {
                for (i in 0..4) {
                    octaves.add("${i + 1}")
                }
            }
            val octaveSpinnerAdapter =
                ArrayAdapter(mainActivity!!, R.layout.spinner_flat_item, octaves)
            octaveSpinnerAdapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item)
            octaveSpinner.adapter = octaveSpinnerAdapter
            octaveSpinner.setSelection(track?.arpeggiatorOctave ?: 0)
            octaveSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    track?.arpeggiatorOctave = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            // ******************************************************************
            //          ARPEGGIATOR
            // ******************************************************************

            val orders = resources.getStringArray(R.array.arpeggiator_orders).toList()
            val orderSpinner = view.findViewById<View>(R.id.orderSpinner) as Spinner
            val orderSpinnerAdapter =
                ArrayAdapter(mainActivity!!, R.layout.spinner_flat_item, orders)
            orderSpinnerAdapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item)
            orderSpinner.adapter = orderSpinnerAdapter
            // arpeggiatorOrder is a position in the arpeggiator_orders string array, so reordering
            // that array changes what stored values mean.
            orderSpinner.setSelection(track?.arpeggiatorOrder ?: 0)
            orderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    track?.arpeggiatorOrder = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        return view
    }
}
