/*
 * Shows one note-on event of a pattern, and the note-off that ends it, in a dialog. newInstance
 * packs the pattern index, tick and note value into the arguments bundle, and onCreate copies them
 * into fields. onCreateView inflates the layout and calls refreshMidiEventInfo, which reads the
 * pattern through the host MainActivity's project and fills the text views. Any value it cannot
 * find is shown as "not found".
 */
package net.raltenix.midisequencer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.raltenix.midisequencer.project.MyMidiEventNoteOff;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.Pattern;

// =================================================================================================
// +---------------------------------------------------------------------------------------------+
// | MidiEventDialogFragment CLASS														         |
// +---------------------------------------------------------------------------------------------+
// =================================================================================================

public class MidiEventDialogFragment extends DialogFragment {

	/**
	 * Host activity, set in onCreate; its mProject is the only source of pattern data read in
	 * refreshMidiEventInfo.
	 */
	private MainActivity  mActivity;
	/**
	 * Inflated layout, set in onCreateView; every view lookup in refreshMidiEventInfo goes through
	 * it, so it must be set before that method runs.
	 */
	private View          mRootView;

	public static final String  TAG = "midi_event_dialog_fragment";

	/**
	 * Pattern index, tick and note value together pick the event shown; they are copied from the
	 * arguments in onCreate.
	 */
	private int  mPatternIndex;
	private int  mTickIndex;
	private int  mNoteValue;

	// =============================================================================================
	// MidiEventDialogFragment::newInstance()														 static
	// =============================================================================================
	static MidiEventDialogFragment newInstance(int patternIndex, int tickIndex, int noteValue) {
	    MidiEventDialogFragment   f = new MidiEventDialogFragment();
    	Bundle 					  args = new Bundle();

    	// These keys must match the ones read in onCreate; the arguments bundle is kept by the
    	// framework, so the values survive when the fragment is recreated.
    	args.putInt("patternIndex", patternIndex);
    	args.putInt("tickIndex", tickIndex);
    	args.putInt("noteValue", noteValue);
	    f.setArguments(args);

	    return (f);
	}

	// =============================================================================================
	// MidiEventDialogFragment::onCreate()															 super
	// =============================================================================================
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPatternIndex = getArguments().getInt("patternIndex");
		mTickIndex = getArguments().getInt("tickIndex");
		mNoteValue = getArguments().getInt("noteValue");

		// The cast throws ClassCastException if the dialog is hosted by any activity other than
		// MainActivity.
		mActivity = (MainActivity) getActivity();

		// A theme of 0 lets DialogFragment pick the default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	// =============================================================================================
	// MidiEventDialogFragment::onCreateView()														 super
	// =============================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The window title is removed, so the layout's own dialogTitleTextView acts as the title.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		mRootView = inflater.inflate(R.layout.dialog_fragment_midi_event, container, false);

		TextView  titleTextView = (TextView) mRootView.findViewById(R.id.dialogTitleTextView);
		titleTextView.setText("event info");

		// Must come after the inflate, because refreshMidiEventInfo finds its views in mRootView.
		refreshMidiEventInfo();
		
		return (mRootView);
	}

	// =============================================================================================
	// MidiEventDialogFragment::refreshMidiEventInfo()
	// =============================================================================================
	private void refreshMidiEventInfo()
	{
		TextView tickNumberTextView = (TextView) mRootView.findViewById(R.id.tickNumberTextView);
        // The tick row is always filled from the argument, even when no event exists at that tick.
        tickNumberTextView.setText(String.format(MidiEventDialogFragment.this.getString(R.string.int_to_string), mTickIndex));

		TextView velocityTextView = (TextView) mRootView.findViewById(R.id.velocityTextView);
		TextView noteValueTextView = (TextView) mRootView.findViewById(R.id.noteValueTextView);
		TextView noteOffTickTextView = (TextView) mRootView.findViewById(R.id.noteOffTickTextView);
		TextView noteOffValueTextView = (TextView) mRootView.findViewById(R.id.noteOffValueTextView);

		// Neither the pattern nor the tick returned below is null-checked, so the indexes must be
		// valid for the project.
		Pattern pattern = mActivity.mProject.getPattern(mPatternIndex);

		// The note-on is looked up by note value within the tick; null means that tick holds no
		// note-on for that note.
		MyMidiEventNoteOn eventNoteOn = pattern.getTick(mTickIndex).getNoteOnEvent(mNoteValue);
		if(eventNoteOn != null) {
			velocityTextView.setText(String.format(MidiEventDialogFragment.this.getString(R.string.int_to_string), eventNoteOn.getVelocity()));
			noteValueTextView.setText(String.format(MidiEventDialogFragment.this.getString(R.string.int_to_string), eventNoteOn.getNoteValue()));

			// The search gets the note-on's tick and note value, so it can only match a note-off
			// for the same note.
			MyMidiEventNoteOff eventNoteOff = pattern.findNextNoteOff(mTickIndex, eventNoteOn.getNoteValue());
			if(eventNoteOff != null) {
				noteOffTickTextView.setText(String.format(MidiEventDialogFragment.this.getString(R.string.int_to_string), eventNoteOff.getTick()));
				noteOffValueTextView.setText(String.format(MidiEventDialogFragment.this.getString(R.string.int_to_string), eventNoteOff.getNoteValue()));
			} else {
				noteOffTickTextView.setText("not found");
				noteOffValueTextView.setText("not found");
			}
		} else {
			// On this branch the two note-off views are not written and keep whatever text the
			// layout gives them.
			velocityTextView.setText("not found");
			noteValueTextView.setText("not found");
		}
	}

}
