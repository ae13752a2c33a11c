/*
 * Holds one note-on event of a pattern tick: a note number and a velocity. It has no tick field,
 * because its position is the index of the Tick that holds it. clone copies both ints with
 * Object.clone. deepClone makes its copy by serializing the object and reading it back, and
 * returns null if the stream fails.
 */
package net.raltenix.midisequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MyMidiEventNoteOn implements Serializable, Cloneable {

    // the value from before Cloneable: saved projects stay readable
    private static final long serialVersionUID = 7094178465822077270L;

    private int mNoteValue = 0;
    private int mVelocity = 0;

    public MyMidiEventNoteOn(int noteValue, int velocity) {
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

    @Override
    public MyMidiEventNoteOn clone() {

        MyMidiEventNoteOn clone = null;
        try {
            // Cannot throw, because the class implements Cloneable. A copy of plain ints is
            // already fully independent.
            clone = (MyMidiEventNoteOn) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public MyMidiEventNoteOn deepClone() {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            // Reads back the bytes written just above to get a new instance. A failure prints the
            // trace and falls through to return null.
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (MyMidiEventNoteOn) ois.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
