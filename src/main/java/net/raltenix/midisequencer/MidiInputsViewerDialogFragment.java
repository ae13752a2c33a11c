/*
 * Shows incoming MIDI events as a scrolling log, one inflated row per call to addEvent.
 * onCreateView builds the view and keeps the rows container and its scroll view in fields, and a
 * clear button empties the rows. addEvent uses those fields and getActivity, so it works only
 * after the view exists and while the fragment is attached. Each row gets the event's tick. What
 * it shows next depends on the event's class, checked from the most specific subclass of
 * ChannelEvent, to ExpandedEvent, to SystemExclusiveEvent, to anything else. After each append the
 * log scrolls to its bottom.
 */
package net.raltenix.midisequencer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.raltenix.midi.event.ChannelEvent;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.ExpandedEvent;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.SystemExclusiveEvent;

// =================================================================================================
// +---------------------------------------------------------------------------------------------+
// | MidiInputsViewerDialogFragment CLASS														 |
// +---------------------------------------------------------------------------------------------+
// =================================================================================================

public class MidiInputsViewerDialogFragment extends DialogFragment {

	/**
	 * Holds one row per logged event; null until onCreateView runs.
	 */
	private LinearLayout  mEventsLayout;
	/**
	 * Wraps the rows container; scrolled to the bottom after each new row.
	 */
	private ScrollView    mScrollView;

	public static final String   TAG = "midi_inputs_viewer_dialog_fragment";

	// =============================================================================================
	// MidiInputsViewerDialogFragment::newInstance()												 static
	// =============================================================================================
	static MidiInputsViewerDialogFragment newInstance() {
		// Attaches an empty arguments bundle; no arguments are read from it.
		MidiInputsViewerDialogFragment  dialog = new MidiInputsViewerDialogFragment();

		Bundle  bundle = new Bundle();
		dialog.setArguments(bundle);

	    return (dialog);
	}

	// =============================================================================================
	// MidiInputsViewerDialogFragment::onCreate()													 super
	// =============================================================================================
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default theme for the normal style.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	// =============================================================================================
	// MidiInputsViewerDialogFragment::onCreateView()												 super
	// =============================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the window title bar; the inflated layout shows its own title text instead.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// inflate root layout
		View   rootLayout = inflater.inflate(R.layout.dialog_fragment_midi_inputs_viewer, container, false);

		// retrieve title text view
		TextView  titleTextView = (TextView) rootLayout.findViewById(R.id.dialogTitleTextView);

		// set title text of the title text view
		titleTextView.setText("midi inputs viewer");

		// retrieve clear button
		ImageButton  clearBtn = (ImageButton) rootLayout.findViewById(R.id.clearButton);

		// set click listener
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the displayed rows; events are not stored anywhere else here, so
				// cleared rows cannot be restored.
				mEventsLayout.removeAllViews();
			}
		});

		// The clear listener reads mEventsLayout when clicked, not when created, so assigning the
		// fields after setting it is fine.
		mScrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
		mEventsLayout = (LinearLayout) rootLayout.findViewById(R.id.eventsLayout);

		return (rootLayout);
	}

	// =============================================================================================
	// MidiInputsViewerDialogFragment::addEvent()
	// =============================================================================================
	public void addEvent(MidiEvent event)
	{
		// layout inflater
		LayoutInflater  layoutInflater = ( LayoutInflater ) getActivity().
			getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;	

		// inflate root layout
		LinearLayout    rootLayout = (LinearLayout) layoutInflater.inflate(
			R.layout.dialog_fragment_midi_inputs_viewer_event, mEventsLayout, false);

		// get tick text view
		TextView  tickTextView = (TextView) rootLayout.findViewById(R.id.tickTextView);

		// set tick text view
		tickTextView.setText("T" + event.getTick());

		// get type text view
		TextView  typeTextView = (TextView) rootLayout.findViewById(R.id.typeTextView);

		// get value1 text view
		TextView  value1TextView = (TextView) rootLayout.findViewById(R.id.value1TextView);

		// get value2 text view
		TextView  value2TextView = (TextView) rootLayout.findViewById(R.id.value2TextView);

		// is event a channel event
		if(event instanceof ChannelEvent)
		{
			// Channel events show a two-digit channel, for example 5 as "05", plus value1 and
			// value2 as three-digit numbers.
			ChannelEvent  channelEvent = (ChannelEvent) event;
			// Starts with "Channel"; the subtype checks below append details, and channel events
			// of other subtypes keep just "Channel".
			String        typeText = "Channel";

			// retrieve channel text view
			TextView  channelTextView = (TextView) rootLayout.findViewById(R.id.channelTextView);

			// set channel text view
			channelTextView.setText(String.format("%02d", channelEvent.getChannel()));

			// is event a note on event
			if(event instanceof NoteOn)
			{
				NoteOn  noteOn = (NoteOn) event;

				// For example note 60 with velocity 100 gives "Channel - Note On (n060, v100)".
				typeText += " - Note On (n" + String.format("%03d", noteOn.getNoteValue()) + ", v" + String.format("%03d", noteOn.getVelocity()) + ")";
			} else {
				// is event a note off event
				if(event instanceof NoteOff)
				{
					NoteOff  noteOff = (NoteOff) event;

					// Same layout as note on, for example "Channel - Note Off (n060, v000)".
					typeText += " - Note Off (n" + String.format("%03d", noteOff.getNoteValue()) + ", v" + String.format("%03d", noteOff.getVelocity()) + ")";
				} else {
					// else is event a controller event
					if(event instanceof Controller)
					{
						Controller  controller = (Controller) event;

						typeText += " - Controller";

						// The controller number is always printed raw; the two checks below only
						// add a label when it matches one of the MidiTools constants.
						typeText += " - " + controller.getControllerType();

						if(controller.getControllerType() == MidiTools.CONTROL_CHANNEL_VOLUME)
							typeText += " (Volume)";

						if(controller.getControllerType() == MidiTools.CONTROL_EXPRESSION_CONTROLLER)
							typeText += " (Expression)";

						// For example a volume controller with value 90 ends in "(Volume) - Val
						// 090".
						typeText += " - Val " + String.format("%03d", controller.getValue());
					}
				}
			}

			// set type text view
			typeTextView.setText(typeText);

			// set value1 text view
			value1TextView.setText(String.format("%03d", channelEvent.getValue1()));

			// set value2 text view
			value2TextView.setText(String.format("%03d", channelEvent.getValue2()));
		} else {
			// is event an expanded event
			if(event instanceof ExpandedEvent)
			{
				// cast event to expanded event
				ExpandedEvent    expandedEvent = (ExpandedEvent) event;
				// Expanded events show the raw id and then a label in parentheses for ids 241,
				// 248, 250, 251 and 252; any other id gets empty parentheses.
				int    id = expandedEvent.getId();
				// For example id 248 gives "Expanded - Id 248 (Timing clock)".
				String typeText = "Expanded - Id " + expandedEvent.getId();

				typeText += " (";

				if(id == 241)
					typeText += "MIDI Time Code Qtr. Frame";

				if(id == 248)
					typeText += "Timing clock";

				if(id == 250)
					typeText += "Start";

				if(id == 251)
					typeText += "Continue";

				if(id == 252)
					typeText += "Stop";

				// Closes the label parentheses in every case, including when no label was added.
				typeText += ")";

				// set type text view
				typeTextView.setText(typeText);

				// retrieve channel text view
				TextView  channelTextView = (TextView) rootLayout.findViewById(R.id.channelTextView);

				// set channel text view
				channelTextView.setText(String.format("%02d", expandedEvent.getChannel()));

				// set value1 text view
				value1TextView.setText(String.format("%03d", expandedEvent.getValue1()));

				// set value2 text view
				value2TextView.setText(String.format("%03d", expandedEvent.getValue2()));
			} else {
				// is event a system exclusive event
				if(event instanceof SystemExclusiveEvent)
				{
					// SysEx rows set only the type text; the channel and value views keep whatever
					// the row layout starts with.
					typeTextView.setText("Type 240 SysEx");
				} else {
					// set type text view
					typeTextView.setText("Unknown - " + event.getClass());
				}
			}
		}

		// append root layout
		mEventsLayout.addView(rootLayout);

		// scroll view after request was served
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the scroll runs after the new row has been laid out; scrolling at once
				// could stop short of the row just added.
				mScrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	// =============================================================================================
	// MidiInputsViewerDialogFragment::onCreateDialog()												override
	// =============================================================================================
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Default dialog from DialogFragment; its window gets the no-title feature in
		// onCreateView.
		Dialog  dialog = super.onCreateDialog(savedInstanceState);

		dialog.setTitle("bar dialog fragments");
		
		return (dialog);
	}

}
