/*
 * Pairs a sequence index with per-track enable flags in a list that grows on demand. Any index
 * past the end is padded with false first, so tracks never set read as disabled.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SequencerSequence implements Serializable {
    public int mSequenceIndex;

    private final List<Boolean> mTracksEnable;

    public SequencerSequence(int sequenceIndex, int tracksCount) {
        mSequenceIndex = sequenceIndex;

        mTracksEnable = new ArrayList<>();
        // Zero or negative tracksCount leaves the list empty.
        for (int i = 0; i < tracksCount; i++) {
            setTrackEnable(i, true);
        }
    }

    /**
     * Reading also pads, so a getter call can grow the stored list; a negative index throws from
     * get.
     */
    public Boolean getTrackEnable(int trackIndex) {
        while (mTracksEnable.size() <= trackIndex) {
            mTracksEnable.add(false);
        }
        return mTracksEnable.get(trackIndex);
    }

    public void setTrackEnable(int trackIndex, boolean enabled) {
        while (mTracksEnable.size() <= trackIndex) {
            mTracksEnable.add(false);
        }
        mTracksEnable.set(trackIndex, enabled);
    }

}
