/*
 * Holds one pad's note value and velocity as two mutable ints; the object can be serialized, and
 * its setters store any int as given.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

public class DrumPad implements Serializable {

    private int mNoteValue;
    private int mVelocity;

    /**
     * Package-private, so only code in this package creates pads.
     */
    DrumPad(int noteValue, int velocity) {
        mNoteValue = noteValue;
        mVelocity = velocity;
    }

    public int getNoteValue() {
        return mNoteValue;
    }

    public void setNoteValue(int mNoteValue) {
        this.mNoteValue = mNoteValue;
    }

    public int getVelocity() {
        return mVelocity;
    }

    public void setVelocity(int mVelocity) {
        this.mVelocity = mVelocity;
    }
}
