/*
 * Shows a grid of note pads for the selected track, with one row per octave between the track's
 * start and end octave and one pad per semitone in the project's scale; touching pads sends NoteOn
 * and NoteOff events through the activity. onCreateView wires the controls (program, pattern,
 * quantize, arpeggiator, chords, slide, octave range, volume, pitch bend) and then calls
 * refreshTrackInfo before refreshPads, because the grid is built from the octave range and row
 * count cached by refreshTrackInfo. Track-dependent handlers look the track up again from
 * mActivity.mSelectedTrack on each event. highlightNote and animArpeggiatorButton let callers mark
 * sounding pads and step the arpeggiator icon.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.PitchBend;
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapter;
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapterItem;
import net.raltenix.midisequencer.enums.EnumDegree;
import net.raltenix.midisequencer.enums.EnumNote;
import net.raltenix.midisequencer.enums.EnumProgram;
import net.raltenix.midisequencer.enums.EnumQuantize;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils;

public class NotesPadsFragment extends Fragment {
	public final static String TAG = "notes_pads_fragment";
	private ViewGroup mRootView;
	private MainActivity mActivity;
	/**
	 * Number of pad rows, computed in refreshTrackInfo as end octave minus start octave plus one;
	 * the slide-mode touch handler divides by it.
	 */
	private int mNumPadsHeight;
	/**
	 * Start and end octave are cached copies of the track values taken in refreshTrackInfo;
	 * refreshPads reads these copies, so the track must be read again before the pads are rebuilt.
	 */
	private int mOctaveStart;
	private int mOctaveEnd;
	private TextView mOctaveStartTextView;
	private TextView mOctaveEndTextView;
	private LinearLayout mPadsLayout;
	/**
	 * True while the settings panel is shown; pad titles then get the octave number appended.
	 */
	private boolean mEditMode;
	private TextView mProgramTextView;
	private ImageView mProgramImageView;
	private Spinner mQuantizeSpinner;
	/**
	 * MIDI note currently held in slide mode, or -1 when no slide gesture is active.
	 */
	private int slideNote = -1;
	private ImageButton mArpeggiatorModeImageButton;
	private ImageButton mChordsModeImageButton;
	private ImageButton mSlideModeImageButton;
	/**
	 * Frame counter for animArpeggiatorButton, kept in the range 0..3.
	 */
	private int mArpeggiatorAnimCpt;
	private LinearLayout mSettingsLayout;
	public static NotesPadsFragment newInstance() {
		NotesPadsFragment fragment = new NotesPadsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu is not called and the notespads menu is
		// not inflated.
		setHasOptionsMenu(true);
		mEditMode = false;
		mActivity = (MainActivity)getActivity();
		mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_notes_pads,container,false);
		LinearLayout programLayout=(LinearLayout)mRootView.findViewById(R.id.programLayout);
		programLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentUtils.showTrackProgramDialogFragment(mActivity,mActivity.mSelectedTrack,null);
			}
		});
		mProgramTextView=(TextView)mRootView.findViewById(R.id.programTextView);
		mProgramImageView=(ImageView)mRootView.findViewById(R.id.programImageView);
		mSettingsLayout=(LinearLayout)mRootView.findViewById(R.id.settingsLayout);
		// Tapping the open panel hides it at once without animation, leaves edit mode and rebuilds
		// the pads so their titles drop the octave numbers.
		mSettingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((LinearLayout)mRootView.findViewById(R.id.settingsLayout)).setVisibility(View.GONE);
				mEditMode=false;
				refreshPads();
			}
		});
		ImageButton closeSettingsLayoutImageButton=(ImageButton)mRootView.findViewById(R.id.closeSettingsLayoutImageButton);
		closeSettingsLayoutImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The panel is set to GONE only when the slide-out ends, so the slide stays
				// visible; the pads are rebuilt right away without waiting for it.
				mEditMode=false;
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
				mSettingsLayout.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation arg0) {}
					@Override public void onAnimationRepeat(Animation arg0) {}
					@Override public void onAnimationEnd(Animation arg0) {
						mSettingsLayout.setVisibility(View.GONE);
						mSettingsLayout.clearAnimation();
					}
				});
				refreshPads();
			}
		});
		TextView patternTextView = (TextView)mRootView.findViewById(R.id.patternTextView);
		// mRootView must already be inflated here, because refreshPatternInfo looks the text view
		// up through it.
		refreshPatternInfo();
		patternTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int sequenceIndex=mActivity.mSelectedSequenceIndex;
				// The sequence's pattern index list is indexed by track, so this gets the pattern
				// that the selected track plays in the selected sequence.
				Integer patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				PatternDialogFragment patternDialogFragment = PatternDialogFragment.newInstance(patternIndex,mActivity.mSelectedTrack);
				patternDialogFragment.show(fragmentManager, "pattern_dialog_fragment");
			}
		});

		ImageButton clearPatternImageButton = (ImageButton)mRootView.findViewById(R.id.clearPatternImageButton);
		clearPatternImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getString(R.string.long_press_to_clean_pattern), Toast.LENGTH_SHORT).show();
			}
		});

		// Clearing needs a long press, and returning true consumes it. The panic on the track's
		// channel then silences any notes still sounding from the cleared pattern.
		clearPatternImageButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int sequenceIndex=mActivity.mSelectedSequenceIndex;
				Integer patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);

				mActivity.mProject.clearPattern(patternIndex);
				Toast.makeText(getActivity(), getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show();
				Track track=mActivity.mProject.getTrack(mActivity.mSelectedTrack);
				if(track!=null)
					mActivity.sendMidiPanic(track.getChannel());
				return true;
			}
		});

		mQuantizeSpinner=(Spinner)mRootView.findViewById(R.id.quantizeSpinner);
		List<SpinnerIconTextValueAdapterItem> adapterItems = new ArrayList<SpinnerIconTextValueAdapterItem>();
		// The leading "---" entry shifts every quantize value one position down, so spinner
		// position = EnumQuantize index + 1.
		adapterItems.add(new SpinnerIconTextValueAdapterItem("---", -1,0));
		for(int i=0;i<EnumQuantize.values().length;i++)
			adapterItems.add(new SpinnerIconTextValueAdapterItem("1/"+EnumQuantize.values()[i].value, EnumQuantize.values()[i].value,0));
		SpinnerIconTextValueAdapter adapter=new SpinnerIconTextValueAdapter(getActivity(),R.layout.spinner_icon_text_value_primary, R.layout.spinner_icon_text_value_light_dropdown_item, adapterItems);
		mQuantizeSpinner.setAdapter(adapter);
		// The controls from here to the end of the block are wired only when a track is selected;
		// with no track, the pads layout is never looked up and no pads are built.
		Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
		if(track!=null) {
			int selectedQuantizeIndex=EnumQuantize.getQuantizeIndex(track.getQuantize());
			mQuantizeSpinner.setSelection(selectedQuantizeIndex+1);
			mQuantizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
					// Position 0 ("---") is stored as quantize 0, not as the -1 carried by its
					// adapter item.
					int quantize=0;
					if(position>0)
						quantize=EnumQuantize.values()[position-1].value;
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null)
						track.setQuantize(quantize);
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
			mArpeggiatorModeImageButton=(ImageButton)mRootView.findViewById(R.id.arpeggiatorModeImageButton);
			mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
			mArpeggiatorModeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						// The activity applies the toggle, and the button then reads the state
						// back from the track. The icon is reset to the static drawable that
						// animArpeggiatorButton swaps for its frames.
						mActivity.setArpeggiatorMode(!track.getArpeggiatorMode());
						mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
						mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_ffffff));
					}
				}
			});
			mArpeggiatorModeImageButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					TrackArpeggiatorDialogFragment trackArpeggiatorDialogFragment = TrackArpeggiatorDialogFragment.newInstance(mActivity.mSelectedTrack);
					trackArpeggiatorDialogFragment.show(fragmentManager, "track_arpeggiator_dialog_fragment");

					return true;
				}
			});
			// These activity preferences only make hidden controls visible when a flag is true;
			// with a missing flag (default false), the chord and slide buttons keep the visibility
			// set in their layout.
			SharedPreferences pref = getActivity().getPreferences(getActivity().MODE_PRIVATE);

			mChordsModeImageButton=(ImageButton)mRootView.findViewById(R.id.chordsModeImageButton);
			mChordsModeImageButton.setSelected(track.getChordsMode());
			if(pref.getBoolean(getString(R.string.prefs_show_chord_mode_button), false)) {
				mChordsModeImageButton.setVisibility(View.VISIBLE);
			}
			mChordsModeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						mActivity.setChordsMode(!track.getChordsMode());
						mChordsModeImageButton.setSelected(track.getChordsMode());
					}
				}
			});

			mSlideModeImageButton=(ImageButton)mRootView.findViewById(R.id.slideModeImageButton);
			mSlideModeImageButton.setSelected(track.slideMode);
			if(pref.getBoolean(getString(R.string.prefs_show_slide_mode_button), false)) {
				mSlideModeImageButton.setVisibility(View.VISIBLE);
			}
			mSlideModeImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						// Slide mode is flipped on the track itself. The pads are rebuilt because
						// the mode decides whether touches go to one listener on the whole layout
						// or to one listener per pad.
						track.slideMode = !track.slideMode;
						mSlideModeImageButton.setSelected(track.slideMode);
						refreshPads();
					}
				}
			});

			ImageButton settingsImageButton=(ImageButton)mRootView.findViewById(R.id.settingsImageButton);
			settingsImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Showing uses fillAfter so the panel stays where the slide-in ends; hiding
					// clears that animation first so no leftover transform remains.
					mEditMode=!mEditMode;
					if(mEditMode) {
						mSettingsLayout.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
						anim.setFillAfter(true);
						mSettingsLayout.startAnimation(anim);
					} else {
						mSettingsLayout.clearAnimation();
						mSettingsLayout.setVisibility(View.GONE);
					}
					refreshPads();
				}
			});
			mOctaveStartTextView=(TextView)mRootView.findViewById(R.id.octaveStartTextView);
			ImageButton octaveStartMinusImageButton=(ImageButton)mRootView.findViewById(R.id.octaveStartMinusImageButton);
			octaveStartMinusImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						// Keeps the start octave at 0 or above; lowering the start cannot push it
						// past the end, so the end octave is left alone.
						int octaveStart=track.getNotesPadsOctaveStart();
						if(octaveStart>0)
							octaveStart--;
						else
							octaveStart=0;
						track.setNotesPadsOctaveStart(octaveStart);
						refreshTrackInfo();
						refreshPads();
					}
				}
			});
			ImageButton octaveStartPlusImageButton=(ImageButton)mRootView.findViewById(R.id.octaveStartPlusImageButton);
			octaveStartPlusImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						int octaveStart=track.getNotesPadsOctaveStart();
						int octaveEnd=track.getNotesPadsOctaveEnd();
						if(octaveStart<10)
							octaveStart++;
						else
							octaveStart=10;
						// Raising the start above the end drags the end along so start <= end
						// still holds; for example, start 5 and end 5 become 6 and 6.
						if(octaveEnd<octaveStart)
							octaveEnd=octaveStart;
						track.setNotesPadsOctaveStart(octaveStart);
						track.setNotesPadsOctaveEnd(octaveEnd);
						refreshTrackInfo();
						refreshPads();
					}
				}
			});
			mOctaveEndTextView=(TextView)mRootView.findViewById(R.id.octaveEndTextView);
			ImageButton octaveEndMinusImageButton=(ImageButton)mRootView.findViewById(R.id.octaveEndMinusImageButton);
			octaveEndMinusImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						int octaveStart=track.getNotesPadsOctaveStart();
						int octaveEnd=track.getNotesPadsOctaveEnd();
						if(octaveEnd>0)
							octaveEnd--;
						else
							octaveEnd=0;
						// Lowering the end below the start pulls the start down with it; for
						// example, start 3 and end 3 become 2 and 2.
						if(octaveStart>octaveEnd)
							octaveStart=octaveEnd;
						track.setNotesPadsOctaveStart(octaveStart);
						track.setNotesPadsOctaveEnd(octaveEnd);
						refreshTrackInfo();
						refreshPads();
					}
				}
			});
			ImageButton octaveEndPlusImageButton=(ImageButton)mRootView.findViewById(R.id.octaveEndPlusImageButton);
			octaveEndPlusImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						int octaveEnd=track.getNotesPadsOctaveEnd();
						if(octaveEnd<10)
							octaveEnd++;
						else
							octaveEnd=10;
						track.setNotesPadsOctaveEnd(octaveEnd);
						// refreshTrackInfo must run before refreshPads so the cached range and row
						// count match the new end octave.
						refreshTrackInfo();
						refreshPads();
					}
				}
			});


			LinearLayout volumeLayout = (LinearLayout)mRootView.findViewById(R.id.volumeLayout);
			if(!pref.getBoolean(getString(R.string.prefs_show_volume_control), false)) {
				volumeLayout.setVisibility(View.GONE);
			}
			SeekBar volumeSeekbar = (SeekBar)mRootView.findViewById(R.id.volumeSeekbar);
			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						int channel = track.getChannel();
						// Volume change
						Controller controllerVolume = new Controller(0, 0, channel, 7, (int)(progress * 1.27f));
						mActivity.transitMidiEvent(controllerVolume);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});


			LinearLayout pitchbendLayout = (LinearLayout)mRootView.findViewById(R.id.pitchbendLayout);
			if(!pref.getBoolean(getString(R.string.prefs_show_pitchbend_control), false)) {
				pitchbendLayout.setVisibility(View.GONE);
			}
			SeekBar pitchBendSeekBar = (SeekBar)mRootView.findViewById(R.id.pitchBendSeekbar);
			// 50 is the resting centre of the pitch bend bar.
			pitchBendSeekBar.setProgress(50);
			pitchBendSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
					if(track!=null) {
						// Scaling by 163.83 maps 0 to 0, 100 to 16383 and 50 to 8191 (8191.5
						// truncated). 8191 is bumped to 8192, the 14-bit MIDI no-bend centre. The
						// value is then split into a 7-bit low byte and a 7-bit high byte, so 8192
						// becomes 0 and 64.
						int pitchBend = (int)(progress * 163.83f);
						if(pitchBend == 8191)
							pitchBend = 8192;
						int channel = track.getChannel();
						PitchBend p = new PitchBend(0, 0, channel, (byte)(pitchBend & 0x7F), (byte)((pitchBend >> 7) & 0x7F));
						mActivity.transitMidiEvent(p);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Releasing the thumb snaps it back to centre; the listener ignores fromUser,
					// so that change also sends the centre bend.
					seekBar.setProgress(50);
				}
			});


			mPadsLayout=(LinearLayout)mRootView.findViewById(R.id.padsLayout);
			// refreshTrackInfo fills mOctaveStart and mNumPadsHeight, which refreshPads needs, so
			// the order matters.
			refreshTrackInfo();
			refreshPads();
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivityToolbarUtils.INSTANCE.showActionbarTitle(mActivity, false, null);
		mActivity.showSequenceControlLayout(true);
		mActivity.showTrackSelectFragmentContainer(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.notespads, menu);
		super.onCreateOptionsMenu(menu,menuInflater);
	}

	@Override
	public void onDestroy() {
		Log.d("LYDE", "LYDE NotesPadsFragment::onDestroy");
		super.onDestroy();
	}

	public void refreshTrackInfo() {
		if(mActivity != null && mActivity.mProject != null) {
			Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
			if(track != null) {
				int msb = track.getMsbBankNumber();
				int programNumber = track.getProgramNumber();
				// The displayed name goes through four choices, each overriding the last: the
				// program enum title, "drums" on channel 9 (the General MIDI percussion channel),
				// the player's preset name for this bank and program, and finally a non-empty
				// track title.
				String programTitle = EnumProgram.values()[programNumber].title;
				if (track.getChannel() == 9)
					programTitle = "drums";
				Preset preset = mActivity.mPlayer.findPreset(msb, programNumber);
				if (preset != null)
					programTitle = preset.name;
				if (track.getTitle() != null && track.getTitle().length() > 0)
					programTitle = track.getTitle();
				mProgramTextView.setText(programTitle);
				int iRessourceId = EnumProgram.values()[programNumber].IconRessourceId;
				if (track.getChannel() == 9)
					iRessourceId = R.drawable.icon_drums_ffffff;
				mProgramImageView.setImageResource(iRessourceId);
				int selectedQuantizeIndex = EnumQuantize.getQuantizeIndex(track.getQuantize());
				mQuantizeSpinner.setSelection(selectedQuantizeIndex + 1);
				mOctaveStart = track.getNotesPadsOctaveStart();
				mOctaveEnd = track.getNotesPadsOctaveEnd();
				// For example, octaves 3 to 5 give 3 rows.
				mNumPadsHeight = mOctaveEnd - mOctaveStart + 1;
				mOctaveStartTextView.setText(String.format(getString(R.string.int_to_string), mOctaveStart));
				mOctaveEndTextView.setText(String.format(getString(R.string.int_to_string), mOctaveEnd));
				mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
			}
		}
	}

	private void refreshPatternInfo() {
		TextView patternTextView = (TextView)mRootView.findViewById(R.id.patternTextView);
		int sequenceIndex=mActivity.mSelectedSequenceIndex;
		Integer patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
		Pattern pattern = mActivity.mProject.getPattern(patternIndex);

		// Patterns are shown 1-based, so index 0 appears as number 1. A non-empty pattern title
		// replaces that number.
		String displayPatternTitle = String.format(getString(R.string.pattern_with_number), patternIndex + 1);

		if (pattern.getTitle() != null && pattern.getTitle().length() > 0)
			displayPatternTitle = pattern.getTitle();

		// A pattern that refers to another pattern shows " > " plus the referenced pattern's
		// 1-based number, in italic danger colour.
		if(pattern.getReferencePatternIndex()>=0) {
			displayPatternTitle += " > " + (pattern.getReferencePatternIndex()+1);
			patternTextView.setTypeface(null, Typeface.ITALIC);
			patternTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.danger));
		} else {
			patternTextView.setTypeface(null, Typeface.NORMAL);
			patternTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
		}

		patternTextView.setText(displayPatternTitle);
	}

	public void refreshPads() {
		// Old rows are removed first, so repeated rebuilds do not stack grids.
		mPadsLayout.removeAllViews();
		final Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
		if(track!=null) {

			if (track.slideMode) {
				// In slide mode one listener on the whole layout maps the finger position to a
				// note, so a drag can glide across pads.
				mPadsLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {

						Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
						if(track!=null) {
							int channel = track.getChannel();
							final int x = (int)event.getX();
							final int y = (int)event.getY();

							// Each row is an equal share of the layout height, with integer
							// division. For example, height 600 with 3 rows gives 200 per row, so
							// y = 450 is row 2, or start octave + 2. Rows run top-down from the
							// start octave, and the index is clamped to the grid.
							int yIndex = y / (mPadsLayout.getHeight() / mNumPadsHeight);
							if(yIndex >= mNumPadsHeight)
								yIndex = mNumPadsHeight - 1;
							if(yIndex < 0)
								yIndex = 0;

							// Columns are equal shares of the width, one per scale interval, and
							// the index is clamped the same way.
							int xIndex = x / (mPadsLayout.getWidth() / mActivity.mProject.getScaleIntervals().length);
							if(xIndex >= mActivity.mProject.getScaleIntervals().length)
								xIndex = mActivity.mProject.getScaleIntervals().length - 1;
							if(xIndex < 0)
								xIndex = 0;

							int octave = yIndex + mOctaveStart;
							// note = octave × number of EnumNote values + scale tonic + the
							// interval of the touched column.
							int note = (octave * EnumNote.values().length) + mActivity.mProject.getScaleTonic() + mActivity.mProject.getScaleIntervals()[xIndex];

							// Down starts a note. A move onto a different note ends the old one
							// before starting the new one. Up or cancel ends the held note and
							// resets slideNote. Because down returned true, the layout keeps
							// getting the rest of the gesture even though moves return false.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								slideNote = note;
								mActivity.transitMidiEvent(new NoteOn(0, channel, slideNote, 127));
								return true;
							} else if (event.getAction() == MotionEvent.ACTION_MOVE && slideNote != note) {
								mActivity.transitMidiEvent(new NoteOff(0, channel, slideNote, 127));
								slideNote = note;
								mActivity.transitMidiEvent(new NoteOn(0, channel, slideNote, 127));
							}
							if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
								mActivity.transitMidiEvent(new NoteOff(0, channel, slideNote, 127));
								slideNote = -1;
								return true;
							}
						}
						return false;
					}
				});
			} else {
				// Outside slide mode the layout listener is removed, so only the per-pad listeners
				// handle touches.
				mPadsLayout.setOnTouchListener(null);
			}


			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// note walks all 12 semitones of each row whether or not a pad is built, so every row
			// starts exactly one octave above the one before it.
			int note = (mOctaveStart * EnumNote.values().length) + mActivity.mProject.getScaleTonic(); // first note
			for(int h = 0; h < mNumPadsHeight; h++) {
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.fragment_notes_pads_row, mPadsLayout, false);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
				mPadsLayout.addView(row, rowParams);
				for (int i = 0; i < 12; i++) {
					// Only semitone offsets listed in the scale intervals get a pad; interval
					// values outside 0..11 never get one.
					if (intArrayContains(mActivity.mProject.getScaleIntervals(), i)) {

						Button pad = (Button) inflater.inflate(R.layout.fragment_notes_pads_pad, row, false);
						pad.setAllCaps(false);
						pad.setSingleLine(true);

						// The note is copied so each pad's listener keeps its own value while note
						// goes on counting.
						int fNote = note;
						String title = EnumNote.values()[fNote % EnumNote.values().length].titleBoth;

						if (!mEditMode) {
							// display mode 1 shows scale degrees instead of note names
							if (track.getPadsNotesDisplayMode() == Track.PADS_MODE_NOTES_DEGREE)
								title = EnumDegree.values()[i].titleShort;
						}

						// In edit mode the octave is appended to the title; for example, a pad in
						// the third row of a grid starting at octave 2 ends in 4.
						if (mEditMode)
							title += (mOctaveStart + h);
						pad.setText(title);
						row.addView(pad, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
						if (!track.slideMode) {

							// Each pad plays its fixed note at velocity 127 while pressed. Release
							// also clears the selected state that highlightNote may have set.
							pad.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View view, MotionEvent event) {

									Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
									if(track!=null) {
										int channel = track.getChannel();
										if (event.getAction() == MotionEvent.ACTION_DOWN) {
											mActivity.transitMidiEvent(new NoteOn(0, channel, fNote, 127));
											view.setPressed(true);
											return true;
										} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
											mActivity.transitMidiEvent(new NoteOff(0, channel, fNote, 127));
											view.setPressed(false);
											view.setSelected(false);
											return true;
										}

									}
									return false;
								}
							});
						} else {
							// A non-clickable button does not consume touches, so they reach the
							// layout-level slide listener.
							pad.setClickable(false);

						}
					}
					note++;
				}
			}
		}
	}

	/**
	 * Linear search; a null array is treated as empty.
	 */
	private boolean intArrayContains(int[] array, int value) {
		if(array != null) {
			int n = array.length;
			for(int i = 0; i < n; i++)
				if(array[i] == value)
					return true;
		}
		return false;
	}

	/**
	 * Finds the pad for a MIDI note and sets its selected state. y is the row: whole octaves above
	 * the tonic, minus the track's start octave. Adding ten octaves' worth of note names keeps the
	 * modulo non-negative for notes below the tonic, so n is the semitone offset from the tonic,
	 * and x is that offset's position in the intervals array. For example, with 12 note names,
	 * tonic 2 and start octave 4, note 62 gives y = 60/12 − 4 = 1 and n = 0. Pads are built in
	 * ascending semitone order, so x matches a pad's column when the intervals are listed in
	 * ascending order.
	 */
	public void highlightNote(boolean highlight,int note) {
		if(mActivity!=null) {
			Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
			if(track!=null) {
				int y = (note - mActivity.mProject.getScaleTonic()) / EnumNote.values().length - track.getNotesPadsOctaveStart();
				int[] intervals = mActivity.mProject.getScaleIntervals();
				int n = (note + (EnumNote.values().length * 10) - mActivity.mProject.getScaleTonic()) % EnumNote.values().length;
				int x = -1;
				for (int i = 0; i < intervals.length; i++) {
					if (intervals[i] == n)
						x = i;
				}
				// Notes outside the shown rows, or not in the scale, are ignored.
				if (x >= 0 && y >= 0 && y < mPadsLayout.getChildCount()) {
					LinearLayout row = (LinearLayout) mPadsLayout.getChildAt(y);
					if (row != null) {
						if (x < row.getChildCount()) {
							View pad = row.getChildAt(x);
							pad.setSelected(highlight);
						}
					}
				}
			}
		}
	}

	/**
	 * Each call shows the next frame in the repeating order 1, 2, 3, 2, then advances the counter
	 * modulo 4. Toggling the arpeggiator resets the icon but not the counter.
	 */
	public void animArpeggiatorButton() {
			if(mArpeggiatorAnimCpt==0)
				mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_1_ffffff));
			else if(mArpeggiatorAnimCpt==1)
				mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_2_ffffff));
			else if(mArpeggiatorAnimCpt==2)
				mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_3_ffffff));
			else
				mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_2_ffffff));
			mArpeggiatorAnimCpt++;
		mArpeggiatorAnimCpt%=4;
	}
}
