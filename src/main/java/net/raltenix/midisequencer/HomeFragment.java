/*
 * Shows the selected track's pattern in the selected sequence as a grid of note buttons, with
 * lanes for volume and pitch-bend events, and lets the user delete, edit and clear them.
 * onCreateView builds 128 note rows and wires the buttons. Once the scroll view has been laid out,
 * a one-shot callback computes mTickToPixel and fills all three lanes. mSeletedBar picks either
 * the whole pattern or one bar as the visible tick window. refreshNotes sets mStartTick, which the
 * volume, pitch-bend and playhead code then read, so notes are refreshed first. Each refresh
 * re-reads the project and selection from MainActivity and rebuilds its views from scratch.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.midisequencer.enums.EnumMidiDrum;
import net.raltenix.midisequencer.enums.EnumNote;
import net.raltenix.midisequencer.enums.EnumProgram;
import net.raltenix.midisequencer.project.MyMidiEventController;
import net.raltenix.midisequencer.project.MyMidiEventNoteOn;
import net.raltenix.midisequencer.project.MyMidiEventPitchBend;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Tick;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;

public class HomeFragment extends Fragment {
	public static final String TAG = "home_fragment";
	private ScrollView mNotesScrollView;
	private LinearLayout mNotesLayout;
	private RelativeLayout mVolumesLayout;
	private RelativeLayout mPitchbendsLayout;
	private RelativeLayout mQuantizeLinesLayout;
	private View mPlayerPositionView;
	private LinearLayout mVolumesTitleLayout;
	private LinearLayout mPitchbendsTitleLayout;
	private List<Integer> mLastNotesTypes;

	private View mRootView;

	private MainActivity mActivity;

	/**
	 * Index of the shown bar, counted from 0, or -1 when "All" is shown; the button for a bar
	 * value b is child b + 1 of barsLayout.
	 */
	private int mSeletedBar;

	/**
	 * Pixels per tick: the scroll view width divided by the pattern's tick count, multiplied by
	 * the bar count when a single bar is shown so that one bar fills the width.
	 */
	private float mTickToPixel;

	/**
	 * First tick of the visible window, written by refreshNotes; the lane and playhead positions
	 * subtract it so the window starts at x = 0.
	 */
	private int mStartTick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Both are reset before any refresh below runs; -1 starts the view on "All".
		mLastNotesTypes = new ArrayList<Integer>();
		mSeletedBar = -1;

		// Without this call onCreateOptionsMenu is never invoked, so the home menu would not
		// appear.
		setHasOptionsMenu(true);

		// The host must be MainActivity; every refresh reads the project, the player and the
		// current selection through this reference.
		mActivity = (MainActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_home, container, false);

		mPlayerPositionView = mRootView.findViewById(R.id.playerPositionView);

		// track program selection
		TextView trackTextView = (TextView) mRootView.findViewById(R.id.trackTextView);
		trackTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentUtils.showTrackProgramDialogFragment(mActivity, mActivity.mSelectedTrack, null);
			}
		});

		// clear pattern imageButton
		ImageButton clearPatternimageButton = (ImageButton) mRootView.findViewById(R.id.clearPatternImageButton);
		clearPatternimageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A short press only shows a hint; clearing needs the long press below, which
				// makes accidental wipes less likely.
				Toast.makeText(getActivity(), getString(R.string.long_press_to_clean_pattern), Toast.LENGTH_SHORT).show();
			}
		});
		clearPatternimageButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int sequenceIndex = mActivity.mSelectedSequenceIndex;
				// The sequence holds one pattern index per track, so the selected track number
				// picks the pattern this screen edits.
				int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);

				mActivity.mProject.clearPattern(patternIndex);

				// All three lanes are redrawn because their buttons still represent the events
				// that clearPattern removed.
				refreshNotes();
				refreshVolumes();
				refreshPitchbends();
				mActivity.sendMidiPanic();

				Toast.makeText(getActivity(), getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show();

				// Returning true consumes the press, so the hint toast from the click listener is
				// not shown as well.
				return true;
			}
		});

		// back button
		ImageButton backButton = (ImageButton) mRootView.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showPadsFragment();
			}
		});

		// clear pattern volumes imageButton
		ImageButton clearPatternVolumesImageButton = (ImageButton) mRootView.findViewById(R.id.clearPatternVolumesImageButton);
		clearPatternVolumesImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sequenceIndex = mActivity.mSelectedSequenceIndex;
				int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);

				mActivity.mProject.clearPatternControllerEvents(patternIndex, MidiTools.CONTROL_CHANNEL_VOLUME);
				// Only the volume lane is redrawn, since this button clears only controller events
				// of the channel-volume type.
				refreshVolumes();

				mActivity.sendMidiPanic();
			}
		});

		// clear pattern pitchbends imageButton
		ImageButton clearPatternPitchbendsImageButton = (ImageButton) mRootView.findViewById(R.id.clearPatternPitchbendsImageButton);
		clearPatternPitchbendsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sequenceIndex = mActivity.mSelectedSequenceIndex;
				int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);

				mActivity.mProject.clearPatternPitchbendEvents(patternIndex);
				refreshPitchbends();

				mActivity.sendMidiPanic();
			}
		});

		// notesScrollView
		mNotesScrollView = (ScrollView) mRootView.findViewById(R.id.sequencesScrollView);
		Log.d("LYDE", "LYDE mNotesScrollView width=" + mNotesScrollView.getWidth());

		// layouts
		mNotesLayout = (LinearLayout) mRootView.findViewById(R.id.notesLayout);
		mVolumesTitleLayout = (LinearLayout) mRootView.findViewById(R.id.volumesTitleLayout);
		mVolumesLayout = (RelativeLayout) mRootView.findViewById(R.id.volumesLayout);
		mPitchbendsTitleLayout = (LinearLayout) mRootView.findViewById(R.id.pitchbendsTitleLayout);
		mPitchbendsLayout = (RelativeLayout) mRootView.findViewById(R.id.pitchbendsLayout);
		mQuantizeLinesLayout = (RelativeLayout) mRootView.findViewById(R.id.quantizeLinesLayout);

		// the scroll view width is only known once laid out
		mNotesScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes this run only once; otherwise every later layout
				// pass would rebuild all lanes again.
				mNotesScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// init stuff
				List<Integer> patternIndexes = mActivity.mProject.getSequence(mActivity.mSelectedSequenceIndex).getPatternIndexes();
				Pattern pattern = mActivity.mProject.getPattern(patternIndexes.get(mActivity.mSelectedTrack));
				// The width is 0 before layout, so the scale computed during onCreateView is 0 and
				// is corrected here; this uses the same formula as setSelectedBar.
				mTickToPixel = mNotesScrollView.getWidth() * 1f / pattern.getTicksCount();
				if (mSeletedBar >= 0) {
					mTickToPixel *= pattern.getBarsCount();
				}

				refreshNotes();
				refreshVolumes();
				refreshPitchbends();
			}
		});

		// One row per MIDI note value, 0 to 127, so the child index equals the note value;
		// refreshNotes relies on this when it calls getChildAt(noteValue).
		for (int index = 0; index < 128; index++) {
			RelativeLayout rowLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_home_row, mNotesLayout, false);
			mNotesLayout.addView(rowLayout);
		}

		refreshTrackInfo();
		refreshPatternInfo();
		// refreshBarsLayout ends in setSelectedBar, which already draws the lanes, but at a scale
		// of 0 until the layout callback above runs.
		refreshBarsLayout();
		refreshDebug();

		return mRootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Redraws everything after the selection or the project changes; refreshNotes runs before the
	 * pitch-bend and volume lanes because it sets mStartTick for them.
	 */
	public void refreshLayout() {
		refreshTrackInfo();
		refreshPatternInfo();
		refreshBarsLayout();
		refreshNotes();
		refreshPitchbends();
		refreshVolumes();
	}

	void refreshTrackInfo() {
		Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);

		if (track != null) {
			TextView trackTextView = (TextView) mRootView.findViewById(R.id.trackTextView);
			// The program number indexes EnumProgram.values() directly, so it must lie within that
			// enum's range.
			String programNameEnum = EnumProgram.values()[track.getProgramNumber()].title;
			String programName = track.getChannel() == 9 ? "drums" : programNameEnum;
			// Channel 9 is the General MIDI percussion channel; for it the preset lookup uses bank
			// 128 and the fallback label "drums" instead of the MSB bank and program title.
			int bankNumber = track.getChannel() == 9 ? 128 : track.getMsbBankNumber();
			Preset preset = mActivity.mPlayer.findPreset(bankNumber, track.getProgramNumber());
			// A preset name found in the player overrides the enum title, so the label matches
			// what the loaded sound actually provides.
			if (preset != null) {
				programName = preset.name;
			}
			// A non-empty track title takes precedence over any program name.
			trackTextView.setText(track.getTitle() != null && track.getTitle().length() > 0 ? track.getTitle() : programName);
		}
	}

	void refreshPatternInfo() {
		TextView patternTextView = (TextView) mRootView.findViewById(R.id.patternTextView);
		int sequenceIndex = mActivity.mSelectedSequenceIndex;
		int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
		mActivity.mProject.getPattern(patternIndex);
		// Pattern indexes are stored from 0 and shown from 1, so index 0 is displayed as "pattern
		// 1".
		patternTextView.setText("pattern " + (patternIndex + 1));
	}

	void refreshBarsLayout() {
		if (mActivity == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}

		Pattern pattern = mActivity.mProject.getPattern(mActivity.mSelectedSequenceIndex, mActivity.mSelectedTrack);

		LinearLayout barsLayout = (LinearLayout) mRootView.findViewById(R.id.barsLayout);
		barsLayout.removeAllViews();

		if (pattern != null) {
			// The <= gives barsCount + 1 buttons: for 4 bars the buttons are All, 1, 2, 3 and 4.
			for (int barsIndex = 0; barsIndex <= pattern.getBarsCount(); barsIndex++) {
				Button barButton = (Button) inflater.inflate(R.layout.fragment_home_bar, barsLayout, false);

				barButton.setText(barsIndex > 0 ? "" + (barsIndex) : "All");
				final int fBarIndex = barsIndex;
				barButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Subtracting one maps the button to mSeletedBar: "All" becomes -1 and
						// button 1 becomes bar 0.
						setSelectedBar(fBarIndex - 1);
					}
				});
				barsLayout.addView(barButton);
			}
		}

		// If the old selection has no button anymore, for example bar 6 of a pattern that now has
		// 4 bars (6 + 1 >= 5), the first bar is selected instead.
		if (mSeletedBar + 1 >= barsLayout.getChildCount()) {
			mSeletedBar = 0;
		}
		// Reapplies the selection to the freshly inflated buttons and recomputes the scale.
		setSelectedBar(mSeletedBar);
	}

	void setSelectedBar(int bar) {
		LinearLayout barsLayout = (LinearLayout) mRootView.findViewById(R.id.barsLayout);

		// The old button is deselected before the field changes, because it is found through the
		// old value of mSeletedBar.
		barsLayout.getChildAt(mSeletedBar + 1).setSelected(false);
		mSeletedBar = bar;
		barsLayout.getChildAt(mSeletedBar + 1).setSelected(true);

		Pattern pattern = mActivity.mProject.getPattern(mActivity.mSelectedSequenceIndex, mActivity.mSelectedTrack);
		// Example: 1080 px width and 384 ticks give 2.8125 px per tick for "All"; with 4 bars and
		// a single bar shown, this becomes 11.25, so the 96 ticks of that bar span the full 1080
		// px.
		mTickToPixel = mNotesScrollView.getWidth() * 1f / pattern.getTicksCount();
		if (mSeletedBar >= 0) {
			mTickToPixel *= pattern.getBarsCount();
		}

		refreshNotes();
		refreshVolumes();
		refreshPitchbends();
	}

	public void refreshPlayerPositionView(int playerTick) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayerPositionView.getLayoutParams();
		lp.height = mNotesLayout.getHeight();
		// The playhead x is measured from mStartTick; for tick 200 with bar 1 selected (start tick
		// 96) at 11.25 px per tick, the margin is (200 - 96) * 11.25 = 1170 px.
		lp.setMargins((int) ((playerTick - mStartTick) * mTickToPixel), 0, 0, 0);
		mPlayerPositionView.setLayoutParams(lp);
	}

	public void refreshNotes() {

		Log.d("LYDE", "LYDE HomeFragment::refreshNotes width=" + mNotesScrollView.getWidth());

		if (mActivity == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}

		int sequenceIndex = mActivity.mSelectedSequenceIndex;
		List<Integer> patternIndexes = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes();
		Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);

		// Every row is emptied and hidden first; only rows that receive a note in the visible
		// window become visible again, so unused pitches take no space.
		for (int noteIndex = 0; noteIndex < 128; noteIndex++) {
			RelativeLayout notesRowLayout = (RelativeLayout) mNotesLayout.getChildAt(noteIndex);
			notesRowLayout.removeAllViews();

			mNotesLayout.getChildAt(noteIndex).setVisibility(View.GONE);
		}

		int patternIndex = patternIndexes.get(mActivity.mSelectedTrack);
		Pattern pattern = mActivity.mProject.getPattern(patternIndex);

		mStartTick = 0;
		int endTick = pattern.getTicksCount();
		if (mSeletedBar >= 0) {
			// ticksCount / barsCount is integer division. Example: 384 ticks over 4 bars with bar
			// 2 selected gives a window from tick 192 up to, but not including, 288.
			mStartTick = pattern.getTicksCount() / pattern.getBarsCount() * mSeletedBar;
			endTick = mStartTick + pattern.getTicksCount() / pattern.getBarsCount();
		}
		for (int tick = mStartTick; tick < endTick; tick++) {
			int leftMargin = tick - mStartTick;
			// Ticks with no events return null here and are skipped.
			Tick ptick = pattern.getTick(tick);
			if (ptick != null) {
				for (int index = 0; index < ptick.getNoteOnEvents().size(); index++) {
					final MyMidiEventNoteOn noteEvent = ptick.getNoteOnEvents().get(index);
					if (noteEvent != null) {
						// The row is chosen by note value, which matches the order of the 128 rows
						// created in onCreateView.
						RelativeLayout notesRowLayout = (RelativeLayout) mNotesLayout.getChildAt(noteEvent.getNoteValue());
						notesRowLayout.setVisibility(View.VISIBLE);
						final Button heightButton = (Button) inflater.inflate(R.layout.fragment_home_note, notesRowLayout, false);
						// Note names repeat through EnumNote's titles, using the note value modulo
						// the number of titles.
						String str = EnumNote.values()[noteEvent.getNoteValue() % EnumNote.values().length].title;
						if (track != null && track.getChannel() == 9) {
							EnumMidiDrum drum = EnumMidiDrum.getEnumMidiByMidiNote(noteEvent.getNoteValue());
							// On the percussion channel the short drum name is shown, or "?val"
							// followed by the number when no drum maps to that note.
							str = drum != null ? drum.DrumTitleShort : "?val " + noteEvent.getNoteValue();
						}
						heightButton.setText(str);

						RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rl.setMargins((int) (leftMargin * mTickToPixel), 0, 0, 0);
						notesRowLayout.addView(heightButton, rl);

						// The tick is captured so that delete and edit act on this event's own
						// tick, not on the current value of the loop variable.
						final int fTickIndex = tick;
						heightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The pattern is looked up again when clicked, so the delete
								// applies to whatever pattern the current selection points to at
								// that moment.
								int patternIndex = mActivity.mProject.getSequence(mActivity.mSelectedSequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
								Pattern pattern = mActivity.mProject.getPattern(patternIndex);
								pattern.deleteNote(fTickIndex, noteEvent.getNoteValue());

								// Only this button is hidden instead of redrawing the whole grid;
								// its row stays visible even if it is now empty.
								heightButton.setVisibility(View.GONE);
								refreshDebug();
							}
						});
						heightButton.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								int patternIndex = mActivity.mProject.getSequence(mActivity.mSelectedSequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
								// A long press opens the event editor for this note, identified by
								// pattern index, tick and note value.
								MidiEventDialogFragment.newInstance(patternIndex, fTickIndex, noteEvent.getNoteValue()).show(mActivity.getSupportFragmentManager(), "midi_event_dialog_fragment");
								return true;
							}
						});
					}
				}
			}
		}

		// Quantize lines and the playhead height depend on the notes layout's height after the
		// rows change visibility, which is only known after the next layout pass; the listener
		// removes itself so it runs once per refresh.
		mNotesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mNotesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				refreshQuantizeLinesLayout();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayerPositionView.getLayoutParams();
				lp.height = mNotesLayout.getHeight();
				mPlayerPositionView.setLayoutParams(lp);
			}
		});
	}

	private void refreshVolumes() {

		Log.d("LYDE", "LYDE HomeFragment::refreshVolumes mNotesScrollView width=" + mNotesScrollView.getWidth());

		if (mActivity == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}

		int sequenceIndex = mActivity.mSelectedSequenceIndex;
		List<Integer> patternIndexes = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes();

		int patternIndex = patternIndexes.get(mActivity.mSelectedTrack);
		Pattern pattern = mActivity.mProject.getPattern(patternIndex);

		mVolumesLayout.removeAllViews();

		int volumesCount = 0;
		// the shown bar only, as the notes (mStartTick is set by refreshNotes)
		int endTick = mSeletedBar >= 0 ? mStartTick + pattern.getTicksCount() / pattern.getBarsCount() : pattern.getTicksCount();
		for (int tick = mStartTick; tick < endTick; tick++) {
			int leftMargin = tick - mStartTick;
			Tick ptick = pattern.getTick(tick);
			if (ptick != null) {
				for (int index = 0; index < ptick.getControllerEvents().size(); index++) {
					final MyMidiEventController ctrlEvent = ptick.getControllerEvents().get(index);
					if (ctrlEvent != null && ctrlEvent.getType() == MidiTools.CONTROL_CHANNEL_VOLUME) {
						final Button heightButton = (Button) inflater.inflate(R.layout.fragment_home_note, mVolumesLayout, false);
						heightButton.setText(String.format(getString(R.string.int_to_string), ctrlEvent.getValue()));

						// The button height in pixels equals the controller value, so louder
						// events stand taller; standard 7-bit values give heights from 0 to 127
						// px.
						RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ctrlEvent.getValue());
						rl.setMargins((int) (leftMargin * mTickToPixel), 0, 0, 0);
						// Aligning to the bottom makes the buttons grow upward like a bar graph.
						rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mVolumesLayout.addView(heightButton, rl);

						heightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// nothing for now
							}
						});

						volumesCount++;
					}
				}
			}
		}

		// The volume title is hidden when the visible window holds no volume events.
		mVolumesTitleLayout.setVisibility(volumesCount > 0 ? View.VISIBLE : View.GONE);

		mVolumesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// This is the same one-shot pass as in refreshNotes, so lines and playhead are
				// also rebuilt after this lane changes size.
				mVolumesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				refreshQuantizeLinesLayout();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayerPositionView.getLayoutParams();
				lp.height = mNotesLayout.getHeight();
				mPlayerPositionView.setLayoutParams(lp);
			}
		});
	}

	private void refreshPitchbends() {

		Log.d("LYDE", "LYDE HomeFragment::refreshPitchbends mNotesScrollView width=" + mNotesScrollView.getWidth());

		if (mActivity == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}

		int sequenceIndex = mActivity.mSelectedSequenceIndex;
		List<Integer> patternIndexes = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes();

		int patternIndex = patternIndexes.get(mActivity.mSelectedTrack);
		Pattern pattern = mActivity.mProject.getPattern(patternIndex);

		mPitchbendsLayout.removeAllViews();

		int pitchbendsCount = 0;
		// the shown bar only, as the notes (mStartTick is set by refreshNotes)
		int endTick = mSeletedBar >= 0 ? mStartTick + pattern.getTicksCount() / pattern.getBarsCount() : pattern.getTicksCount();
		for (int tick = mStartTick; tick < endTick; tick++) {
			int leftMargin = tick - mStartTick;
			Tick ptick = pattern.getTick(tick);
			if (ptick != null) {
				for (int index = 0; index < ptick.getPitchBendEvents().size(); index++) {
					final MyMidiEventPitchBend pbEvent = ptick.getPitchBendEvents().get(index);
					if (pbEvent != null) {
						// Unlike the volume buttons, these all wrap their content, so the raw bend
						// value shows only in the label, not in the height.
						final Button heightButton = (Button) inflater.inflate(R.layout.fragment_home_note, mPitchbendsLayout, false);
						heightButton.setText(String.format(getString(R.string.int_to_string), pbEvent.getValue()));

						RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rl.setMargins((int) (leftMargin * mTickToPixel), 0, 0, 0);
						rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						mPitchbendsLayout.addView(heightButton, rl);

						heightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// nothing for now
							}
						});

						pitchbendsCount++;
					}
				}
			}
		}

		// The pitch-bend title is hidden when no bend events fall in the visible window.
		mPitchbendsTitleLayout.setVisibility(pitchbendsCount > 0 ? View.VISIBLE : View.GONE);

		mPitchbendsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mPitchbendsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				refreshQuantizeLinesLayout();

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPlayerPositionView.getLayoutParams();
				lp.height = mNotesLayout.getHeight();
				mPlayerPositionView.setLayoutParams(lp);
			}
		});
	}

	public void refreshDebug() {
		getActivity();
	}

	private void refreshQuantizeLinesLayout() {
		// Draws three sets of 2 px vertical lines as tall as the notes layout: beat lines at half
		// opacity, the track's quantize grid at quarter opacity, and bar lines at full opacity.
		// Old lines are removed first so repeated layout passes do not stack them.
		mQuantizeLinesLayout.removeAllViews();

		if (mActivity == null) {
			return;
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater == null) {
			return;
		}

		Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
		int sequenceIndex = mActivity.mSelectedSequenceIndex;
		List<Integer> patternIndexes = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes();
		Pattern pattern = mActivity.mProject.getPattern(patternIndexes.get(mActivity.mSelectedTrack));

		// The beat step is ticks per bar divided by the time-signature denominator, truncated; for
		// 384 ticks, 4 bars and a denominator of 4, that is 96 / 4 = 24 ticks.
		int beatsQuantize = (int) (1f * pattern.getTicksCount() / pattern.getBarsCount() / pattern.getTimeSignatureDenominator());
		for (int tick = 0; tick < pattern.getTicksCount(); tick += beatsQuantize) {
			// No line is drawn at tick 0, so the left edge stays clear.
			if (tick > 0) {
				View horizontalLineView = inflater.inflate(R.layout.fragment_home_quantize_line, mQuantizeLinesLayout, false);
				horizontalLineView.setAlpha(0.5f);
				RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(2, mNotesLayout.getHeight());
				// Line positions are measured from tick 0 of the pattern and scaled by
				// mTickToPixel.
				rl2.setMargins((int) (tick * mTickToPixel), 0, 0, 0);
				mQuantizeLinesLayout.addView(horizontalLineView, rl2);
			}
		}

		if (track != null) {
			// The quantize step divides one bar by the track's quantize value; with 96 ticks per
			// bar and a quantize of 16, a line is drawn every 6 ticks.
			int quantize = (int) (1f * pattern.getTicksCount() / pattern.getBarsCount() / track.getQuantize());
			for (int tick = 0; tick < pattern.getTicksCount(); tick += quantize) {
				if (tick > 0) {
					View horizontalLineView = inflater.inflate(R.layout.fragment_home_quantize_line, mQuantizeLinesLayout, false);
					horizontalLineView.setAlpha(0.25f);
					RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(2, mNotesLayout.getHeight());
					rl2.setMargins((int) (tick * mTickToPixel), 0, 0, 0);
					mQuantizeLinesLayout.addView(horizontalLineView, rl2);
				}
			}
		}

		// Bar lines are drawn every ticks-per-bar step, for example at ticks 96, 192 and 288 for
		// 384 ticks over 4 bars.
		int barsQuantize = (int) (1f * pattern.getTicksCount() / pattern.getBarsCount());
		for (int tick = 0; tick < pattern.getTicksCount(); tick += barsQuantize) {
			if (tick > 0) {
				View horizontalLineView = inflater.inflate(R.layout.fragment_home_quantize_line, mQuantizeLinesLayout, false);
				RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(2, mNotesLayout.getHeight());
				rl2.setMargins((int) (tick * mTickToPixel), 0, 0, 0);
				mQuantizeLinesLayout.addView(horizontalLineView, rl2);
			}
		}

	}
}
