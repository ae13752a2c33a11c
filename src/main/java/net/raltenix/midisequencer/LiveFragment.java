/*
 * Runs the live performance screen: one column per sequence of the project's live sequencer, each
 * with a spinner picking which project sequence it plays, a play button, a next button and one
 * toggle cell per track. onCreateView ensures the live sequencer holds at least three sequences,
 * switches the player into live mode, which onDestroy undoes, and builds the columns through
 * refreshSequences, which calls refreshSequenceTracks per column. Columns are added in sequence
 * order, so a child index of mSequencesLayout doubles as the sequence index. Two index fields
 * remember which columns show the playing and queued icons, so the old icon can be restored first.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.midi.event.Controller;
import net.raltenix.midisequencer.enums.EnumProgram;
import net.raltenix.midisequencer.project.Sequencer;
import net.raltenix.midisequencer.project.SequencerSequence;
import net.raltenix.midisequencer.project.Track;
import net.raltenix.midisequencer.views.CustomSeekbar;

public class LiveFragment extends Fragment {
    public static final String TAG = "live_fragment";

    private MainActivity mActivity;

    private LinearLayout mSequencesLayout;

    /**
     * Column whose play button shows the playing animation, -1 for none; set by
     * setCurrentSequence.
     */
    private int mPreviousSelectedSequenceIndex;
    /**
     * Column queued by its next button and showing the rotating repeat icon, -1 for none; cleared
     * when that column becomes current.
     */
    private int mPreviousNextSelectedSequenceIndex;

    /**
     * Static Instance that return a new created "LiveFragment"
     */
    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        // Supply parameters as an argument.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // Project, player and live sequencer are all reached through the host, which must be a
        // MainActivity.
        mActivity=(MainActivity) getActivity();

        //Create live sequencer if not existing, must have 3 sequences
        if(mActivity.mProject.mLiveSequencer == null) {
            mActivity.mProject.mLiveSequencer = new Sequencer();
        }

        // Tops the live sequencer up to three sequences; one that already holds three or more is
        // left unchanged. Each added sequence points at project sequence 0 with every current
        // track enabled, so a project with 4 tracks gives enable flags for tracks 0 to 3.
        while (mActivity.mProject.mLiveSequencer.mSequences.size() < 3) {
            //Add new sequence (linked to sequence #0 and all tracks selected)
            mActivity.mProject.mLiveSequencer.mSequences.add(new SequencerSequence(0, mActivity.mProject.getTracksCount()));
            for (int i = 0; i < mActivity.mProject.getTracksCount(); i++) {
                // size()-1 is the sequence just added.
                mActivity.mProject.mLiveSequencer.mSequences.get(mActivity.mProject.mLiveSequencer.mSequences.size()-1).setTrackEnable(i, true);
            }
        }

        //Set live mode
        mActivity.mPlayer.setLiveMode(true);

        // Reset because the columns are about to be rebuilt, so no column shows the playing or
        // queued icon yet.
        mPreviousSelectedSequenceIndex=-1;
        mPreviousNextSelectedSequenceIndex=-1;

        View view = inflater.inflate(R.layout.fragment_live, container, false);

        mSequencesLayout = view.findViewById(R.id.sequencesLayout);

        //Volume slide
        CustomSeekbar volumeSeekBar;
        volumeSeekBar = view.findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setSelection(0, 100);
        volumeSeekBar.setOnChangeListener(new CustomSeekbar.OnChangeListener() {
            @Override
            public void OnChange(CustomSeekbar sender, int index, int value) {
                // Scales the slider value to the 0 to 127 MIDI range with truncation: 100 gives
                // 127 and 50 gives 63.
                int trackVolumeValue=(int)(value*1.27F);

                //Update all channels volume value
                for(int i=0;i<mActivity.mProject.getTracksCount();i++) {
                    Track tmpTrack=mActivity.mProject.getTrack(i);
                    if (tmpTrack != null) {
                        int channel = tmpTrack.getChannel();
                        Controller controllerEvent = new Controller(0, 0, channel, MidiTools.CONTROL_CHANNEL_VOLUME, trackVolumeValue);
                        mActivity.transitMidiEvent(controllerEvent,false,false,-1);
                    }
                }
            }

            @Override
            public void OnChanged(CustomSeekbar sender, int index, int value) {
                // Sends the same channel volume update as OnChange for the value reported here.
                int trackVolumeValue=(int)(value*1.27F);

                //Update all channels volume value
                for(int i=0;i<mActivity.mProject.getTracksCount();i++) {
                    Track tmpTrack=mActivity.mProject.getTrack(i);
                    if (tmpTrack != null) {
                        int channel = tmpTrack.getChannel();
                        Controller controllerEvent = new Controller(0, 0, channel, MidiTools.CONTROL_CHANNEL_VOLUME, trackVolumeValue);
                        mActivity.transitMidiEvent(controllerEvent,false,false,-1);
                    }
                }
            }
        });

        // Builds the columns after mSequencesLayout is set, since refreshSequences clears and
        // fills it.
        refreshSequences();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.live, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Takes the player out of live mode, undoing the switch made in onCreateView.
     */
    @Override
    public void onDestroy() {
        //Clear live mode
        mActivity.mPlayer.setLiveMode(false);

        super.onDestroy();
    }

    /**
     * Rebuilds every column from the live sequencer; child i of mSequencesLayout is built from
     * sequence i, which refreshSequenceTracks, setCurrentSequence and the next button rely on.
     */
    public void refreshSequences() {
        LayoutInflater layoutInflater= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old columns are dropped first so child indices restart at 0.
        mSequencesLayout.removeAllViews();

        if(mActivity.mProject.mLiveSequencer != null) {
            Log.d("LYDE", "LYDE LiveFragment::refreshSequences mLiveSequencer.mSequences.size=" + mActivity.mProject.mLiveSequencer.mSequences.size());

            for (int i = 0; i < mActivity.mProject.mLiveSequencer.mSequences.size(); i++) {
                final SequencerSequence sequencerSequence = mActivity.mProject.mLiveSequencer.mSequences.get(i);
                final int fSequenceIndex = i;

                //Add sequence
                final LinearLayout sequenceLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_live_sequence, mSequencesLayout, false);
                // Width 0 with weight 1 gives each column an equal share of the row, so three
                // columns get a third each.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                mSequencesLayout.addView(sequenceLayout, layoutParams);
                // Setting a click listener makes the column clickable, so taps on its empty area
                // are taken by the column and do nothing.
                sequenceLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //Do nothing
                    }
                });

                //Update sequence spinner
                Spinner sequenceComboBox = sequenceLayout.findViewById(R.id.sequenceSpinner);
                List<String> seq = new ArrayList<>();
                for (int j = 0; j < mActivity.mProject.getSequencesCount(); j++) {
                    String title = mActivity.mProject.getSequence(j).getTitle();
                    // Untitled sequences get a 1-based label: the third sequence, index 2, is
                    // formatted with 3.
                    if (title == null || title.length() <= 0) {
                        title = String.format(getString(R.string.sequence_with_index), j + 1);
                    }
                    seq.add(title);
                }
                ArrayAdapter<String> adp = new ArrayAdapter<>(getActivity(), R.layout.spinner_primary_item, seq);
                adp.setDropDownViewResource(R.layout.spinner_flat_item);
                sequenceComboBox.setAdapter(adp);

                //Update current selection
                sequenceComboBox.setSelection(0);
                if (sequencerSequence != null) {
                    sequenceComboBox.setSelection(sequencerSequence.mSequenceIndex);
                }

                //Spinner listener
                sequenceComboBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Spinner positions line up with project sequence indices, so the position
                        // is stored directly as the column's sequence index.
                        mActivity.mProject.mLiveSequencer.mSequences.get(fSequenceIndex).mSequenceIndex = position;
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

                ImageButton playButton = sequenceLayout.findViewById(R.id.playButton);
                playButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (sequencerSequence != null) {
                            Log.d("LYDE", "LYDE LiveFragment::refreshSequences fSequenceIndex=" + fSequenceIndex);

                            //Set active sequencer sequence index
                            mActivity.mPlayer.setLiveModeCurrentSequencerSequenceIndex(fSequenceIndex,mActivity.mProject.mLiveSequencer.mSequences.get(fSequenceIndex).mSequenceIndex);

                            //Play change buttons
                            if(!mActivity.mPlayer.isPlaying()) {
                                mActivity.mPlayer.startPlaying(false);
                                mActivity.showStopButton(true);
                            }

                            //Update background color
                            setCurrentSequence(fSequenceIndex);
                        }
                    }
                });

                ImageButton nextButton = sequenceLayout.findViewById(R.id.nextButton);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        //Remove previous next button animation drawable
                        if(mPreviousNextSelectedSequenceIndex>=0) {
                            LinearLayout nextSequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(mPreviousNextSelectedSequenceIndex);
                            ImageButton previousNextSequenceNextButton = nextSequenceLayout.findViewById(R.id.playButton);
                            previousNextSequenceNextButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_ffffff));
                            previousNextSequenceNextButton.clearAnimation();
                        }

                        //Update next button selection in player
                        mActivity.mPlayer.mLiveModeNextSequencerSequenceIndex = fSequenceIndex;

                        //Add animation drawable on selected next button
                        ImageButton nextButton = sequenceLayout.findViewById(R.id.playButton);
                        // The repeat icon and rotation go on this column's play button, not on the
                        // next button itself.
                        nextButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_repeat_ffffff));
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
                        nextButton.startAnimation(animation);

                        //Save previous selection
                        mPreviousNextSelectedSequenceIndex=fSequenceIndex;
                    }
                });

                //Add tracks
                refreshSequenceTracks(i);
            }
        }
    }

    /**
     * Fills one column with one cell per project track, each of equal height; the column is found
     * by child index, so refreshSequences must have added it first.
     */
    private void refreshSequenceTracks(final int fSequenceIndex) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        final SequencerSequence sequencerSequence = mActivity.mProject.mLiveSequencer.mSequences.get(fSequenceIndex);

        LinearLayout sequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(fSequenceIndex);
        LinearLayout tracksLayout = sequenceLayout.findViewById(R.id.tracksLayout);
        // Old cells are removed so a repeated call does not stack duplicates.
        tracksLayout.removeAllViews();

        //Add tracks
        for (int j = 0; j < mActivity.mProject.getTracksCount(); j++) {
            final int fTrackIndex = j;
            final Track track = mActivity.mProject.getTrack(j);

            final RelativeLayout trackLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_live_track, tracksLayout, false);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            tracksLayout.addView(trackLayout, layoutParams);

            // A null track still gets an empty cell with a click listener, which keeps cell
            // positions equal to track indices.
            if (track != null) {
                //Program image view
                ImageView programImageView = trackLayout.findViewById(R.id.programImageView);
                // The program number indexes EnumProgram directly; channel 9, the General MIDI
                // percussion channel (channel 10 counted from 1), shows the drum icon instead.
                int programIcon=EnumProgram.values()[track.getProgramNumber()].IconRessourceId;
                if(track.getChannel()==9) {
                    programIcon=R.drawable.icon_drums_ffffff;
                }
                programImageView.setImageResource(programIcon);

                //Program text view
                TextView programTextView = trackLayout.findViewById(R.id.programTextView);
                String label = EnumProgram.values()[track.getProgramNumber()].title;
                // A non-empty track title replaces the program title.
                if (track.getTitle() != null && track.getTitle().length() > 0) {
                    label = track.getTitle();
                }
                programTextView.setText(label);

                //Color
                if (sequencerSequence.getTrackEnable(j) == true) {
                    trackLayout.setBackgroundColor(Color.parseColor(track.getColor()));
                    programTextView.setVisibility(View.VISIBLE);
                    programTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
                } else {
                    trackLayout.setBackgroundColor(Color.TRANSPARENT);
                    programTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textTranslucent));
                }
            }

            trackLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Update track status
                    boolean trackEnable = !mActivity.mProject.mLiveSequencer.mSequences.get(fSequenceIndex).getTrackEnable(fTrackIndex);
                    mActivity.mProject.mLiveSequencer.mSequences.get(fSequenceIndex).setTrackEnable(fTrackIndex, trackEnable);

                    //Send messages to player
                    if (fSequenceIndex == mActivity.mPlayer.getLiveModeCurrentSequencerSequenceIndex()) {
                        mActivity.mPlayer.setTrackEnable(fTrackIndex, trackEnable);
                    }

                    // The track is fetched again at click time and redrawn with the same colors
                    // used when the cell was built.
                    Track track = mActivity.mProject.getTrack(fTrackIndex);
                    if (track != null) {
                        if (trackEnable == true) {
                            trackLayout.setBackgroundColor(Color.parseColor(track.getColor()));
                            TextView programTextView = trackLayout.findViewById(R.id.programTextView);
                            programTextView.setVisibility(View.VISIBLE);
                            programTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textPrimary));
                        } else {
                            trackLayout.setBackgroundColor(Color.TRANSPARENT);
                            TextView programTextView = trackLayout.findViewById(R.id.programTextView);
                            programTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textTranslucent));
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks a column as the one playing: the previous one gets its plain play icon back and the
     * new one starts the playing animation.
     */
    public void setCurrentSequence(int fSequenceIndex) {
        //Remove previous selection button animation
        if(mPreviousSelectedSequenceIndex>=0) {
            LinearLayout previousSequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(mPreviousSelectedSequenceIndex);
            ImageButton playButton = previousSequenceLayout.findViewById(R.id.playButton);
            playButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_play_ffffff));
            playButton.clearAnimation();
        }

        //New selection button animation
        LinearLayout sequenceLayout = (LinearLayout) mSequencesLayout.getChildAt(fSequenceIndex);
        ImageButton playButton = sequenceLayout.findViewById(R.id.playButton);
        // Clears any rotation left from the next button in case this column was the queued one.
        playButton.clearAnimation();
        playButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.button_sequencer_playing));
        // The cast needs button_sequencer_playing to be an AnimationDrawable, and start is called
        // because such a drawable does not run by itself.
        AnimationDrawable playButtonAnimation = (AnimationDrawable) playButton.getDrawable();
        playButtonAnimation.start();

        //Save previous selected sequence index
        mPreviousSelectedSequenceIndex=fSequenceIndex;

        //Remove next selection if it also selected next
        if(mPreviousNextSelectedSequenceIndex==fSequenceIndex) {
            mPreviousNextSelectedSequenceIndex=-1;
        }
    }
}
