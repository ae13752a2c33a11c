/*
 * Keeps an ordered, serializable list of sequences; adding appends to the end.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sequencer implements Serializable {

    public final List<SequencerSequence> mSequences;

    public Sequencer() {
        mSequences = new ArrayList<>();
    }

    public void addSequence(SequencerSequence sequence) {
        mSequences.add(sequence);
    }

    /**
     * Succeeds only for an in-range index while at least two sequences exist, so with one sequence
     * removeSequence(0) returns false.
     */
    public boolean removeSequence(int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < mSequences.size() && mSequences.size() > 1) {
            mSequences.remove(sequenceIndex);
            return true;
        }
        return false;
    }

}
