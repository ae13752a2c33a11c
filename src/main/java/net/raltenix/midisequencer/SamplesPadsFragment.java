/*
 * Shows one touch pad for each note that has a named sample in the selected track's preset,
 * reading the preset from the first sound font reader the player holds. onCreateView wires the
 * toolbar controls (program, pattern, clear, quantize, arpeggiator, settings panel, grid size,
 * volume), then calls loadPresetSamples before refreshDrumPads, because the grid is built from the
 * names array and sample count that loadPresetSamples fills. A pad sends NoteOn on press and
 * NoteOff on release to the activity; in edit mode it opens a pad dialog instead, and in clear
 * mode it erases that note from the current pattern. refreshDrumPads records the pad order and the
 * real column count, which highlightNote uses to map a note number back to its pad.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapter;
import net.raltenix.midisequencer.adapters.SpinnerIconTextValueAdapterItem;
import net.raltenix.midisequencer.enums.EnumMidiDrum;
import net.raltenix.midisequencer.enums.EnumProgram;
import net.raltenix.midisequencer.enums.EnumQuantize;
import net.raltenix.midisequencer.project.Pattern;
import net.raltenix.midisequencer.project.Sequence;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.utils.FragmentUtils;
import net.raltenix.midisequencer.utils.MainActivityToolbarUtils;
import net.raltenix.midisequencer.utils.MySoundFontParser;
import net.raltenix.midisequencer.utils.MySoundFontParserPreset;

public class SamplesPadsFragment extends Fragment
{
    public static final String TAG = "samples_pads_fragment";


    private MainActivity mActivity;
    private ViewGroup mRootView;
    private TextView mProgramTextView;
    private Spinner mQuantizeSpinner;
    private ImageButton mArpeggiatorModeImageButton;
    private TextView mPadsWidthTextView;
    private TextView mPadsHeightTextView;
    private LinearLayout mSamplesPadsLayout;
    private RelativeLayout mSettingsLayout;
    /**
     * Indexed by MIDI note number; a null entry means that note has no sample and gets no pad. It
     * starts with 128 slots and is then replaced by whatever the preset returns, or by an empty
     * array.
     */
    private String[] presetSamplesNames;
    /**
     * The column count the grid was last built with. This can be larger than the project's width
     * setting, because refreshDrumPads may widen the grid, and highlightNote divides by it.
     */
    private int mPadsCountWidth = 1;
    /**
     * Note numbers in pad order: entry i is the note played by the i-th pad, counted row by row.
     * It is rebuilt together with the pads.
     */
    private List<Integer> presetSamplesNotes;
    /**
     * The number of samples the preset reports. refreshDrumPads grows the grid until it has at
     * least this many cells.
     */
    private int mPresetSamplesCount;
    /**
     * Set by the settings button. While true, a pad tap opens its dialog instead of playing, and
     * this check comes before the clear mode check.
     */
    private boolean mEditMode;
    /**
     * Toggled by the clear button. While true and edit mode is off, a pad tap erases that note's
     * events instead of playing it.
     */
    private boolean mClearMode;
    /**
     * Animation frame counter for the arpeggiator icon. It cycles through 0..3 and wraps with
     * modulo 4.
     */
    private int mArpeggiatorAnimCpt;


    public static SamplesPadsFragment newInstance()
    {
        SamplesPadsFragment fragment = new SamplesPadsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed so the fragment receives onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Per-view state is reset each time the view is created. The 128 slots cover MIDI notes
        // 0..127 until loadPresetSamples replaces the array.
        presetSamplesNames = new String[128];
        presetSamplesNotes = new ArrayList<>();
        mEditMode = false;
        mClearMode = false;
        mActivity = (MainActivity) getActivity();
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_samples_pads, container, false);

        Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
        // With no selected track, the bare layout is returned: no listener is wired and no pad is
        // built.
        if (track == null)
        {
            return mRootView;
        }

        mProgramTextView = (TextView) mRootView.findViewById(R.id.programTextView);
        mProgramTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentUtils.showTrackProgramDialogFragment(mActivity, mActivity.mSelectedTrack, null);
            }
        });

        TextView patternTextView = (TextView) mRootView.findViewById(R.id.patternTextView);
        // The root view is already assigned here, so refreshPatternInfo can look up the label
        // itself before its listener is attached.
        refreshPatternInfo();
        patternTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int sequenceIndex = mActivity.mSelectedSequenceIndex;
                if (mActivity.mProject.getSequence(sequenceIndex) == null)
                {
                    return; // the label shows the error
                }
                // The sequence keeps one pattern index per track, so the selected track's index
                // picks the pattern shown in the dialog.
                int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PatternDialogFragment patternDialogFragment = PatternDialogFragment.newInstance(patternIndex, mActivity.mSelectedTrack);
                patternDialogFragment.show(fragmentManager, "pattern_dialog_fragment");
            }
        });

        final ImageButton clearPatternImageButton = (ImageButton) mRootView.findViewById(R.id.clearPatternImageButton);
        clearPatternImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button stays tinted with the danger color while clear mode is on, so the
                // user can tell that pad taps will erase notes.
                mClearMode = !mClearMode;
                if (mClearMode)
                {
                    clearPatternImageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.danger));
                }
                else
                {
                    clearPatternImageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textPrimary));
                }
            }
        });

        // A long press clears the whole pattern at once, whether or not clear mode is on. A panic
        // on the track's channel then silences notes that were left sounding. Returning true
        // consumes the press, so the short click toggle does not also run.
        clearPatternImageButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                int sequenceIndex = mActivity.mSelectedSequenceIndex;
                int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
                mActivity.mProject.clearPattern(patternIndex);
                Toast.makeText(getActivity(), getString(R.string.pattern_cleared), Toast.LENGTH_SHORT).show();
                Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                if (track != null)
                {
                    mActivity.sendMidiPanic(track.getChannel());
                }
                return true;
            }
        });

        mQuantizeSpinner = (Spinner) mRootView.findViewById(R.id.quantizeSpinner);
        List<SpinnerIconTextValueAdapterItem> items = new ArrayList<>();
        // The leading "---" entry shifts every quantize entry by one position, so spinner position
        // p matches EnumQuantize.values()[p - 1].
        items.add(new SpinnerIconTextValueAdapterItem("---", -1, 0));
        for (int i = 0; i < EnumQuantize.values().length; i++)
        {
            items.add(new SpinnerIconTextValueAdapterItem("1/" + EnumQuantize.values()[i].value, EnumQuantize.values()[i].value, 0));
        }
        SpinnerIconTextValueAdapter adapter = new SpinnerIconTextValueAdapter(getActivity(), R.layout.spinner_icon_text_value_primary, R.layout.spinner_icon_text_value_light_dropdown_item, items);
        mQuantizeSpinner.setAdapter(adapter);
        int selectedIndex = EnumQuantize.getQuantizeIndex(track.getQuantize());
        // The +1 skips the "---" entry. A quantize index of -1 would therefore select position 0.
        mQuantizeSpinner.setSelection(selectedIndex + 1);
        mQuantizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 ("---") stores quantize 0 on the track, not the -1 value carried by
                // that item. Position 2 stores EnumQuantize.values()[1].value.
                int quantize = 0;
                if (position > 0)
                {
                    quantize = EnumQuantize.values()[position - 1].value;
                }
                Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                if (track != null)
                {
                    track.setQuantize(quantize);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        mArpeggiatorModeImageButton = (ImageButton) mRootView.findViewById(R.id.arpeggiatorModeImageButton);
        // The button's selected state shows the track's arpeggiator flag.
        mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
        mArpeggiatorModeImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                if (track != null)
                {
                    // The toggle goes through the activity, and the button then reads the new flag
                    // back from the track. The icon is reset to the static drawable, which
                    // replaces any frame set by animArpeggiatorButton. The frame counter is not
                    // reset.
                    mActivity.setArpeggiatorMode(!track.getArpeggiatorMode());
                    mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
                    mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_ffffff));
                }
            }
        });

        ImageButton settingsImageButton = (ImageButton) mRootView.findViewById(R.id.settingsImageButton);
        settingsImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mEditMode = !mEditMode;
                // fillAfter keeps the panel at the end position of the slide. Hiding it from this
                // button happens at once, with no animation, unlike the close button.
                // mSettingsLayout is assigned further down, but this listener only runs after
                // onCreateView has returned.
                if (mEditMode)
                {
                    mSettingsLayout.setVisibility(View.VISIBLE);
                    Animation slidein = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                    slidein.setFillAfter(true);
                    mSettingsLayout.startAnimation(slidein);
                }
                else
                {
                    mSettingsLayout.clearAnimation();
                    mSettingsLayout.setVisibility(View.GONE);
                }
            }
        });

        mSettingsLayout = (RelativeLayout) mRootView.findViewById(R.id.settingsLayout);
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the pads beneath.
        mSettingsLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        ImageButton closeImageButton = (ImageButton) mRootView.findViewById(R.id.closeSettingsLayoutImageButton);
        closeImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Edit mode ends as soon as the button is pressed, but the panel stays visible
                // until the slide-out animation ends.
                mEditMode = false;
                Animation slideout = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
                mSettingsLayout.startAnimation(slideout);
                slideout.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }


                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        mSettingsLayout.setVisibility(View.GONE);
                        mSettingsLayout.clearAnimation();
                    }


                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
            }
        });

        mPadsWidthTextView = (TextView) mRootView.findViewById(R.id.padsWidthTextView);
        ImageButton padWidthMinusImageButton = (ImageButton) mRootView.findViewById(R.id.padsWidthMinusImageButton);
        padWidthMinusImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The width never goes below 1. Every size change refreshes both labels and the
                // track info, then rebuilds the whole grid.
                if (mActivity.mProject.getDrumPadsWidth() > 1)
                {
                    mActivity.mProject.setDrumPadsWidth(mActivity.mProject.getDrumPadsWidth() - 1);
                }
                refreshPadsInfo();
                refreshTrackInfo();
                refreshDrumPads();
            }
        });

        ImageButton padWidthPlusImageButton = (ImageButton) mRootView.findViewById(R.id.padsWidthPlusImageButton);
        padWidthPlusImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The plus buttons set no upper bound here.
                mActivity.mProject.setDrumPadsWidth(mActivity.mProject.getDrumPadsWidth() + 1);
                refreshPadsInfo();
                refreshTrackInfo();
                refreshDrumPads();
            }
        });

        mPadsHeightTextView = (TextView) mRootView.findViewById(R.id.padsHeightTextView);
        ImageButton padHeightMinusImageButton = (ImageButton) mRootView.findViewById(R.id.padsHeightMinusImageButton);
        padHeightMinusImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mActivity.mProject.getDrumPadsHeight() > 1)
                {
                    mActivity.mProject.setDrumPadsHeight(mActivity.mProject.getDrumPadsHeight() - 1);
                }
                refreshPadsInfo();
                refreshTrackInfo();
                refreshDrumPads();
            }
        });

        ImageButton padHeightPlusImageButton = (ImageButton) mRootView.findViewById(R.id.padsHeightPlusImageButton);
        padHeightPlusImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mActivity.mProject.setDrumPadsHeight(mActivity.mProject.getDrumPadsHeight() + 1);
                refreshPadsInfo();
                refreshTrackInfo();
                refreshDrumPads();
            }
        });

        // This needs both size labels, so it comes after both have been looked up.
        refreshPadsInfo();

        mSamplesPadsLayout = (LinearLayout) mRootView.findViewById(R.id.samplesPadsLayout);


        LinearLayout volumeLayout = (LinearLayout) mRootView.findViewById(R.id.volumeLayout);
        // The volume row is read from the activity's private preferences and stays hidden unless
        // that preference is true. The default is false.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean showVolumeControl = prefs.getBoolean(getString(R.string.prefs_show_volume_control), false);
        if (!showVolumeControl)
        {
            volumeLayout.setVisibility(View.GONE);
        }
        SeekBar volumeSeekbar = (SeekBar) mRootView.findViewById(R.id.volumeSeekbar);
        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                if (track != null)
                {
                    int channel = track.getChannel();
                    // controller 7 = channel volume, progress 0..100 scaled to 0..127
                    Controller event = new Controller(0, 0, channel, 7, (int) (progress * 1.27f));
                    mActivity.transitMidiEvent(event);
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });


        // This runs only after the program label, quantize spinner and arpeggiator button have all
        // been assigned, because refreshTrackInfo writes to each of them.
        refreshTrackInfo();

        // This must come before refreshDrumPads, which reads the names array and the sample count
        // set here.
        loadPresetSamples(track.getMsbBankNumber(), track.getProgramNumber());

        refreshDrumPads();


        return mRootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // On each resume the toolbar is shown without a title, and the sequence controls and track
        // selector are shown.
        MainActivityToolbarUtils.INSTANCE.showActionbarTitle(mActivity, false, null);
        mActivity.showSequenceControlLayout(true);
        mActivity.showTrackSelectFragmentContainer(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.drumpads, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onDestroy()
    {
        Log.d("LYDE", "LYDE DrumPadsFragment::onDestroy");
        super.onDestroy();
    }


    /**
     * Updates the program label, the quantize spinner and the arpeggiator button from the selected
     * track. For the label, each later source overrides the earlier one: the program enum title,
     * then "drums" on channel 9, then the player's preset name, then a non-empty track title. The
     * program number indexes EnumProgram.values() directly.
     */
    private void refreshTrackInfo()
    {
        Log.d("LYDE", "LYDE DrumPadsFragment::refreshTrackInfo");
        if (mActivity != null && mActivity.mProject != null)
        {
            Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
            if (track != null)
            {
                int programNumber = track.getProgramNumber();
                String programTitle = EnumProgram.values()[programNumber].title;
                if (track.getChannel() == 9)
                {
                    programTitle = "drums";
                }
                Preset preset = mActivity.mPlayer.findPreset(track.getMsbBankNumber(), track.getProgramNumber());
                if (preset != null)
                {
                    programTitle = preset.name;
                }
                if (track.getTitle() != null && track.getTitle().length() > 0)
                {
                    programTitle = track.getTitle();
                }
                mProgramTextView.setText(programTitle);
                int selectedIndex = EnumQuantize.getQuantizeIndex(track.getQuantize());
                mQuantizeSpinner.setSelection(selectedIndex + 1);
                mArpeggiatorModeImageButton.setSelected(track.getArpeggiatorMode());
            }
        }
    }


    private void refreshPatternInfo()
    {
        // Without a root view there is no label to update.
        if (mRootView == null)
        {
            return;
        }
        TextView patternTextView = (TextView) mRootView.findViewById(R.id.patternTextView);
        int sequenceIndex = mActivity.mSelectedSequenceIndex;
        Sequence sequence = mActivity.mProject.getSequence(sequenceIndex);
        if (sequence != null)
        {
            int patternIndex = sequence.getPatternIndexes().get(mActivity.mSelectedTrack);
            Pattern pattern = mActivity.mProject.getPattern(patternIndex);
            // The label number is the pattern index plus one, so index 0 shows as pattern 1. A
            // non-empty pattern title replaces it.
            String txt = String.format(getString(R.string.pattern_with_number), patternIndex + 1);
            if (pattern.getTitle() != null && pattern.getTitle().length() > 0)
            {
                txt = pattern.getTitle();
            }
            // A pattern that refers to another one gets " > " plus that pattern's 1-based number,
            // shown in italic danger color. For example, reference index 2 appends " > 3".
            // Otherwise the normal style is restored, because the same label is reused.
            if (pattern.getReferencePatternIndex() >= 0)
            {
                txt += " > " + (pattern.getReferencePatternIndex() + 1);
                patternTextView.setTypeface(null, Typeface.ITALIC);
                patternTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.danger));
            }
            else
            {
                patternTextView.setTypeface(null, Typeface.NORMAL);
                patternTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
            }
            patternTextView.setText(txt);
        }
        else
        {
            // A missing sequence shows the error string, which the pattern label's click handler
            // relies on.
            patternTextView.setText(getString(R.string.error));
            patternTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.danger));
        }
    }


    private void refreshPadsInfo()
    {
        // These labels show the project's settings, not the possibly widened size the grid
        // actually uses.
        String padWidth = "" + mActivity.mProject.getDrumPadsWidth();
        mPadsWidthTextView.setText(padWidth);

        String padHeight = "" + mActivity.mProject.getDrumPadsHeight();
        mPadsHeightTextView.setText(padHeight);
    }


    private void refreshDrumPads()
    {
        // from the pads width and height settings, grow a roughly square grid until it holds all preset samples
        int nbWidth = mActivity.mProject.getDrumPadsWidth();
        int nbHeight = mActivity.mProject.getDrumPadsHeight();
        // Grows the smaller side first, and width on ties. For example, width 2, height 2 and 7
        // samples: 4 < 7 and the sides are equal, so width becomes 3; 6 < 7 and height 2 < 3, so
        // height becomes 3; 9 ≥ 7, so the loop stops. Rows are created later as pads need them, so
        // nbHeight only affects how wide the grid grows.
        while (nbWidth * nbHeight < mPresetSamplesCount)
        {
            if (nbHeight < nbWidth)
            {
                nbHeight++;
            }
            else
            {
                nbWidth++;
            }
        }
        // Stored for highlightNote, which must divide by the same width the rows were built with.
        mPadsCountWidth = nbWidth;


        Log.d("LYDE", "LYDE SamplesPadsFragment::refreshDrumPads nbWidth=" + nbWidth + ", nbHeight=" + nbHeight);

        mSamplesPadsLayout.removeAllViews();
        // The note list is cleared alongside the views, so list position and pad position stay in
        // step.
        presetSamplesNotes.clear();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        int cpt = 0;
        LinearLayout rowLayout = null;
        // Notes are visited in ascending order, and cpt counts only the notes that have a name. A
        // new row starts every nbWidth pads. Rows share the height equally, and pads share the row
        // width, so a short last row has wider pads.
        for (int note = 0; note < presetSamplesNames.length; note++)
        {
            if (presetSamplesNames[note] == null)
            {
                continue;
            }

            presetSamplesNotes.add(note);

            if (cpt % nbWidth == 0)
            {
                rowLayout = (LinearLayout) inflater.inflate(R.layout.fragment_samples_pads_row, mSamplesPadsLayout, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                mSamplesPadsLayout.addView(rowLayout, params);
            }

            Button drumButton = (Button) inflater.inflate(R.layout.fragment_samples_pads_pad, rowLayout, false);
            drumButton.setText(presetSamplesNames[note]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            if (rowLayout != null)
            {
                rowLayout.addView(drumButton, params);
            }

            // Row and column are captured for the pad dialog. fNoteIndex is the MIDI note the pad
            // plays and clears.
            final int fRowIndex = cpt / nbWidth;
            final int fColIndex = cpt % nbWidth;
            final int fNoteIndex = note;
            drumButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // Edit mode and clear mode act only on ACTION_UP. Both return false, so the
                    // button's default touch handling still runs.
                    if (mEditMode)
                    {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            DrumPadDialogFragment drumPadDialogFragment = DrumPadDialogFragment.newInstance(fRowIndex, fColIndex);
                            drumPadDialogFragment.show(fragmentManager, "drum_pad_dialog_fragment");
                        }
                    }
                    else if (mClearMode)
                    {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            int sequenceIndex = mActivity.mSelectedSequenceIndex;
                            int patternIndex = mActivity.mProject.getSequence(sequenceIndex).getPatternIndexes().get(mActivity.mSelectedTrack);
                            Pattern pattern = mActivity.mProject.getPattern(patternIndex);
                            // Only this note's events are removed from the pattern. The panic that
                            // follows is sent without a channel.
                            pattern.clearNoteEvents(fNoteIndex);
                            mActivity.sendMidiPanic();
                            // The toast appears only when the note has a drum name.
                            if (fNoteIndex >= 0 && EnumMidiDrum.getEnumMidiByMidiNote(fNoteIndex) != null)
                            {
                                Toast.makeText(getActivity(), EnumMidiDrum.getEnumMidiByMidiNote(fNoteIndex).DrumTitle + " cleared", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                        if (track != null)
                        {
                            int channel = track.getChannel();
                            // Velocity 127 on the track's channel. setPressed is called by hand
                            // because returning true consumes the event.
                            mActivity.transitMidiEvent(new NoteOn(0, channel, fNoteIndex, 127));
                        }

                        view.setPressed(true);
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        Track track = mActivity.mProject.getTrack(mActivity.mSelectedTrack);
                        if (track != null)
                        {
                            int channel = track.getChannel();
                            mActivity.transitMidiEvent(new NoteOff(0, channel, fNoteIndex, 127));
                        }

                        view.setPressed(false);
                        // Clearing selected also removes any highlight set by highlightNote.
                        view.setSelected(false);
                        return true;
                    }
                    return false;
                }
            });

            cpt++;
        }
    }


    public void highlightNote(boolean on, int noteNumber)
    {
        // The pad index comes from the note list, and row and column from the stored width. With
        // width 3, position 4 is row 1, column 1. An unknown note gives -1; with width 3 that is
        // row 0, column -1, and with width 1 it is row -1, so a bounds check below returns.
        int padPos = presetSamplesNotes.indexOf(noteNumber);
        int row = padPos / mPadsCountWidth;
        int col = padPos % mPadsCountWidth;
        if (mSamplesPadsLayout.getChildCount() <= row || row < 0)
        {
            return;
        }
        LinearLayout rowLayout = (LinearLayout) mSamplesPadsLayout.getChildAt(row);
        if (rowLayout.getChildCount() <= col || col < 0)
        {
            return;
        }
        View padButton = rowLayout.getChildAt(col);
        padButton.setSelected(on);
    }


    public void animArpeggiatorButton()
    {
        // Each call shows the next frame. Counters 0, 1, 2 and 3 show frames 1, 2, 3 and 2, so the
        // icon swings back and forth.
        if (mArpeggiatorAnimCpt == 0)
        {
            mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_1_ffffff));
        }
        else if (mArpeggiatorAnimCpt == 1)
        {
            mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_2_ffffff));
        }
        else if (mArpeggiatorAnimCpt == 2)
        {
            mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_3_ffffff));
        }
        else
        {
            mArpeggiatorModeImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_arpeggiator_2_ffffff));
        }

        mArpeggiatorAnimCpt++;
        mArpeggiatorAnimCpt %= 4;
    }


    private void loadPresetSamples(int msbBank, int program)
    {
        // Only the first sound font reader is used. With no readers, the names array is empty and
        // the count is zero, so the grid has no pads and is not widened.
        if (mActivity.mPlayer.mSoundFontsReaders.size() > 0)
        {
            MySoundFontParserPreset preset = MySoundFontParser.getPreset(mActivity.mPlayer.mSoundFontsReaders.get(0), msbBank, program);
            presetSamplesNames = preset.getNotesNames();
            mPresetSamplesCount = preset.getSamplesCount();
        }
        else
        {
            presetSamplesNames = new String[0];
            mPresetSamplesCount = 0;
        }
    }
}
