/*
 * Builds the mixer screen: one row per project sequence with play and next buttons, and one fader
 * strip per track with expression and pan seekbars that send MIDI controller events through the
 * activity. onCreateView puts the player into mixer mode and copies its current and queued
 * sequence indices, and onDestroy takes it out again. Rows and strips are found later by child
 * position, so every refresh relies on creation adding exactly one child per sequence or track
 * index. The two remembered indices let a selection change reset only the previously highlighted
 * buttons instead of scanning every row. Whether the pan seekbars are shown is saved in the
 * activity's private preferences.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.raltenix.fluidsynth.Preset;
import net.raltenix.midi.event.Controller;
import net.raltenix.midisequencer.project.Sequence;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.views.CustomSeekbar;

public class MixerFragment extends Fragment {

    public static final String TAG = "mixer_fragment";

    private MainActivity mActivity;

    private LinearLayout mSequencesLayout;

    private LinearLayout mFadersLayout;

    /**
     * Row whose play button shows the animated playing icon, or -1 when no row has been marked.
     */
    private int mPreviousSelectedSequenceIndex;

    /**
     * Row whose next button is selected as the queued sequence, or -1 when none is queued or the
     * queued one has become current.
     */
    private int mPreviousNextSelectedSequenceIndex;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MixerFragment.
     */
    public static MixerFragment newInstance() {
        MixerFragment fragment = new MixerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

        // Both indices are overwritten from the player a few lines below, after mixer mode is
        // enabled.
        mPreviousSelectedSequenceIndex = -1;
        mPreviousNextSelectedSequenceIndex = -1;

        setHasOptionsMenu(true);

        mActivity = (MainActivity) getActivity();
        // Mixer mode starts on the player's current sequence, so the row highlighted by
        // createSequences matches what is playing.
        mActivity.mPlayer.setMixerMode(true);
        mActivity.mPlayer.setMixerModeCurrentSequenceIndex(mActivity.mPlayer.mCurrentSequenceIndex);
        mPreviousSelectedSequenceIndex = mActivity.mPlayer.mCurrentSequenceIndex;
        mPreviousNextSelectedSequenceIndex = mActivity.mPlayer.mMixerModeNextSequenceIndex;
        mActivity.mPlayer.sendTracksSettings(true, true);

        View rootView = inflater.inflate(R.layout.fragment_mixer, container, false);

        mSequencesLayout = rootView.findViewById(R.id.sequencesLayout);
        mFadersLayout = rootView.findViewById(R.id.fadersLayout);

        // Both builders return early while their layout field is null, so they must run after the
        // findViewById calls; showPanControllers must run after createFaders because it walks the
        // fader children.
        createSequences();
        createFaders();

        boolean showPanControllers = sharedPref.getBoolean(getString(R.string.prefs_mixer_show_pan_controllers), false);
        showPanControllers(showPanControllers);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mixer, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mixer_enable_pan_controllers) {
            togglePanControllers();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Mirrors onCreateView: the player leaves mixer mode when the fragment is destroyed, and
        // sendTracksSettings is called again with false as its second argument.
        mActivity.mPlayer.setMixerMode(false);
        mActivity.mPlayer.sendTracksSettings(true, false);

        super.onDestroy();
    }

    public void createSequences() {
        if (mSequencesLayout == null) {
            return;
        }

        // Clearing first keeps a rebuild from duplicating rows, so child position keeps equalling
        // sequence index.
        mSequencesLayout.removeAllViews();

        // Makes the views
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int sequenceIndex = 0; sequenceIndex < mActivity.mProject.getSequencesCount(); sequenceIndex++) {
            final int fSequenceIndex = sequenceIndex;

            LinearLayout sequenceLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_mixer_sequence, mSequencesLayout, false);

            ImageButton playButton = sequenceLayout.findViewById(R.id.playButton);
            // Marks the sequence currently being played
            if (mActivity.mPlayer.isPlaying() && sequenceIndex == mActivity.mPlayer.getMixerModeCurrentSequenceIndex()) {
                playButton.setSelected(true);
            }
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The player learns the new sequence first. Playback is started only if it is
                    // stopped, and only then is the UI highlight moved.
                    mActivity.mPlayer.setMixerModeCurrentSequenceIndex(fSequenceIndex);

                    // Starts the playback
                    if (!mActivity.mPlayer.isPlaying()) {
                        mActivity.mPlayer.startPlaying(false);
                        mActivity.showStopButton(true);
                    }

                    setCurrentSequence(fSequenceIndex);
                }
            });

            ImageButton nextButton = sequenceLayout.findViewById(R.id.nextButton);
            if (sequenceIndex == mActivity.mPlayer.mMixerModeNextSequenceIndex) {
                nextButton.setSelected(true);
            }
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Deselects the old queued row by child position, which is valid only while
                    // the row list has not been rebuilt with fewer sequences.
                    if (mPreviousNextSelectedSequenceIndex >= 0) {
                        LinearLayout previousSequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(mPreviousNextSelectedSequenceIndex);
                        ImageButton nextButton = previousSequenceLayout.findViewById(R.id.nextButton);
                        nextButton.setSelected(false);
                    }

                    ImageButton nextButton = sequenceLayout.findViewById(R.id.nextButton);
                    nextButton.setSelected(true);
                    // The queued sequence is written straight into the player field; the local
                    // index only tracks which button to deselect next time.
                    mActivity.mPlayer.mMixerModeNextSequenceIndex = fSequenceIndex;

                    mPreviousNextSelectedSequenceIndex = fSequenceIndex;
                }
            });

            mSequencesLayout.addView(sequenceLayout);

            // Called after addView because refreshSequence finds the row with
            // getChildAt(sequenceIndex).
            refreshSequence(sequenceIndex);
        }
    }

    private void refreshSequence(int sequenceIndex) {
        Sequence sequence = mActivity.mProject.getSequence(sequenceIndex);

        LinearLayout sequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(sequenceIndex);
        TextView textView = sequenceLayout.findViewById(R.id.sequenceTitleTextView);
        // Fallback label built from the 1-based index, so index 0 is shown as 1; it is used when
        // the title is null or empty.
        String sequenceName = String.format(getString(R.string.sequence_with_index), sequenceIndex + 1);
        textView.setText(
                (sequence.getTitle() != null) && (sequence.getTitle().length() > 0)
                        ? sequence.getTitle() : sequenceName);

        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed.
        int sequenceColor = Color.parseColor(sequence.getColor());
        int red, green, blue, transparency;
        transparency = Color.alpha(sequenceColor);
        red = Color.red(sequenceColor);
        green = Color.green(sequenceColor);
        blue = Color.blue(sequenceColor);
        // The gradient's bottom color keeps alpha and scales each channel by 0.8 with truncation,
        // e.g. red 200 becomes 160 and 255 becomes 204.
        int sequenceColor2 = Color.argb(transparency,
                (int) (Math.max((red * 0.8f), 0)),
                (int) (Math.max((green * 0.8f), 0)),
                (int) (Math.max((blue * 0.8f), 0)));
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { sequenceColor, sequenceColor2});
        drawable.setCornerRadius(getResources().getDimension(R.dimen.button_rounded_corner_radius));
        textView.setBackground(drawable);
    }

    public void createFaders() {
        if (mFadersLayout == null) {
            return;
        }

        mFadersLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int trackIndex = 0; trackIndex < mActivity.mProject.getTracksCount(); trackIndex++) {
            final int fTrackIndex = trackIndex;

            Track track = mActivity.mProject.getTrack(trackIndex);

            // An empty slot still gets an inflated container, so child positions stay aligned with
            // track indices for the refresh methods and showPanControllers.
            LinearLayout trackContainer = (LinearLayout) inflater.inflate(R.layout.fragment_mixer_track, mFadersLayout, false);
            if (track == null) {
                mFadersLayout.addView(trackContainer);
                continue;
            }

            TextView textView = trackContainer.findViewById(R.id.trackTitleTextView);
            // Label priority is the track title, then the non-empty name of the preset found for
            // the track's MSB bank and program, then the indexed default.
            String trackName = String.format(getString(R.string.track_with_index), trackIndex + 1);
            Preset preset = mActivity.mPlayer.findPreset(track.getMsbBankNumber(), track.getProgramNumber());
            if ((preset != null) && (preset.name != null) && (preset.name.length() > 0)) {
                trackName = preset.name;
            }
            textView.setText(
                    (track.getTitle() != null) && (track.getTitle().length() > 0)
                            ? track.getTitle() : trackName);

            int trackColor = Color.parseColor(track.getColor());
            int red, green, blue, transparency;
            transparency = Color.alpha(trackColor);
            red = Color.red(trackColor);
            green = Color.green(trackColor);
            blue = Color.blue(trackColor);
            int trackColor2 = Color.argb(transparency,
                    (int)(Math.max((red * 0.8f), 0)),
                    (int)(Math.max((green * 0.8f), 0)),
                    (int)(Math.max((blue * 0.8f), 0)));
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { trackColor, trackColor2});
            drawable.setCornerRadius(getResources().getDimension(R.dimen.button_rounded_corner_radius));
            textView.setBackground(drawable);

            CustomSeekbar seekbar = trackContainer.findViewById(R.id.expressionSeekbar);
            // Expression (0–127) is shown as a percentage on the seekbar's second position, e.g.
            // 64 gives 64/127*100 = 50.39, truncated to 50.
            seekbar.setSelection(0 , (int)((track.getExpression() / 127.0f) * 100.0f));
            seekbar.setOnChangeListener(new CustomSeekbar.OnChangeListener() {
                    @Override
                    public void OnChange(CustomSeekbar seekbar, int position1, int position2) {
                        // The track is looked up again when the event fires rather than captured,
                        // so a slot that has become null is skipped.
                        Track track = mActivity.mProject.getTrack(fTrackIndex);
                        if (track != null) {
                            int channel = track.getChannel();
                            // While dragging, only a live expression controller is sent on the
                            // track's channel, with value percent*1.27: 50 gives 63, 100 gives
                            // 127. The track itself is updated only in OnChanged.
                            Controller controller = new Controller(
                                    0, 0, channel,
                                    MidiTools.CONTROL_EXPRESSION_CONTROLLER,
                                    (int) (position2 * 1.27f));
                            mActivity.transitMidiEvent(controller, false, false, -1);
                        }
                    }
                    @Override
                    public void OnChanged(CustomSeekbar seekbar, int position1, int position2) {
                        Track track = mActivity.mProject.getTrack(fTrackIndex);
                        if (track != null) {
                            // The expression is stored on the track only when the change finishes,
                            // with the same 1.27 scaling.
                            track.setExpression((int) (position2 * 1.27f));
                        }
                    }
                }
            );

            seekbar = trackContainer.findViewById(R.id.panSeekbar);
            // Pan uses the first position with the second fixed at 0, the reverse of the
            // expression seekbar; 127 maps to 100.
            seekbar.setSelection((int)((track.getPanning() / 127.0f) * 100.0f), 0);
            seekbar.setOnChangeListener(new CustomSeekbar.OnChangeListener()
                {
                    @Override
                    public void OnChange(CustomSeekbar seekbar, int position1, int position2) {
                        Track track = mActivity.mProject.getTrack(fTrackIndex);
                        if (track != null) {
                            int channel = track.getChannel();
                            // Unlike expression, pan is stored on the track and sent on every
                            // intermediate change, so OnChanged has nothing left to do.
                            int value = (int) (position1 * 1.27f);
                            track.setPanning(value);
                            Controller controller = new Controller(
                                    0, 0, channel,
                                    MidiTools.CONTROL_PAN, value);
                            mActivity.transitMidiEvent(controller, false, false, -1);
                        }
                    }
                    @Override
                    public void OnChanged(CustomSeekbar seekbar, int position1, int position2) {

                    }
                }
            );

            mFadersLayout.addView(trackContainer);
        }
    }

    public void refreshExpressionSeekbar(int trackIndex, float expression) {
        // Indices outside the built strips are ignored. The value is truncated to int and set as
        // the second position without the 0–127 to percent conversion used in createFaders.
        if (trackIndex < 0 || trackIndex >= mFadersLayout.getChildCount())
            return;
        ViewGroup trackContainer = (ViewGroup) mFadersLayout.getChildAt(trackIndex);
        CustomSeekbar seekbar = trackContainer.findViewById(R.id.expressionSeekbar);
        seekbar.setSelection(0, (int) expression);
    }

    public void refreshPanSeekbar(int trackIndex, float panning) {
        // Same bounds check as refreshExpressionSeekbar; the truncated value goes to the first
        // position.
        if (trackIndex < 0 || trackIndex >= mFadersLayout.getChildCount())
            return;
        ViewGroup trackContainer = (ViewGroup) mFadersLayout.getChildAt(trackIndex);
        CustomSeekbar seekbar = trackContainer.findViewById(R.id.panSeekbar);
        seekbar.setSelection((int) panning, 0);
    }

    /**
     * Moves the playing highlight: it restores the static play icon on the previous row, then puts
     * the animated icon on the new row. Both rows' next buttons are deselected. An out-of-range
     * index clears the old row but marks nothing.
     */
    public void setCurrentSequence(int sequenceIndex) {
        // Unselects previous selected sequence
        if (mPreviousSelectedSequenceIndex >= 0) {
            LinearLayout sequenceView = (LinearLayout) mSequencesLayout.getChildAt(mPreviousSelectedSequenceIndex);
            if (sequenceView != null) {
                ImageButton button = sequenceView.findViewById(R.id.playButton);
                button.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_ffffff));
                // Any running animation is cleared before the icon is swapped back, so the old row
                // stops showing playback.
                button.clearAnimation();
                button.setSelected(false);

                button = sequenceView.findViewById(R.id.nextButton);
                button.setSelected(false);
            }
        }

        // Selects the new sequence
        if ((sequenceIndex >=0) && (sequenceIndex < mSequencesLayout.getChildCount())) {
            LinearLayout sequenceView = (LinearLayout) mSequencesLayout.getChildAt(sequenceIndex);
            if (sequenceView != null) {
                ImageButton button = sequenceView.findViewById(R.id.playButton);
                button.clearAnimation();
                button.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_sequencer_playing));
                AnimationDrawable animPlaying;
                // The cast assumes the playing drawable resource inflates to an AnimationDrawable;
                // start() is needed because it does not run by itself.
                animPlaying = (AnimationDrawable) button.getDrawable();
                animPlaying.start();
                button.setSelected(true);

                button = sequenceView.findViewById(R.id.nextButton);
                // A sequence that has just become current is no longer shown as queued.
                button.setSelected(false);
            }
        }

        mPreviousSelectedSequenceIndex = sequenceIndex;
        // If the queued row was the one that just started, its button was deselected above, so the
        // local index is dropped to keep the next-button handler from touching it again.
        if (mPreviousNextSelectedSequenceIndex == sequenceIndex)
            mPreviousNextSelectedSequenceIndex = -1;
    }

    private void togglePanControllers() {
        // Toggles by reading the saved flag, not the current view state, and showPanControllers
        // saves the inverted value.
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean showPanControllers = sharedPref.getBoolean(getString(R.string.prefs_mixer_show_pan_controllers), false);

        showPanControllers(!showPanControllers);
    }

    private void showPanControllers(boolean enable) {
        for (int trackIndex = 0; trackIndex < mFadersLayout.getChildCount(); trackIndex++) {
            LinearLayout trackLayout = (LinearLayout) mFadersLayout.getChildAt(trackIndex);
            CustomSeekbar seekbar = trackLayout.findViewById(R.id.panSeekbar);
            // GONE rather than INVISIBLE, so hidden pan seekbars take no space in the strip.
            seekbar.setVisibility(enable ? View.VISIBLE : View.GONE);
        }

        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.prefs_mixer_show_pan_controllers), enable);
        // apply() writes the preference asynchronously, and the views have already been updated
        // above.
        editor.apply();
    }
}
