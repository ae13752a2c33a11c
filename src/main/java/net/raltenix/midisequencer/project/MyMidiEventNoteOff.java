/*
 * Holds one note-off event of a pattern: note number, velocity and the tick where it was last
 * found. The public constructor leaves the tick at -1, and Pattern.findNextNoteOff writes the real
 * tick in when it finds the event. clone copies the fields with Object.clone, and deepClone makes
 * its copy by serializing the object and reading it back.
 */
package net.raltenix.midisequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MyMidiEventNoteOff implements Serializable, Cloneable {

    // the value from before Cloneable: saved projects stay readable
    private static final long serialVersionUID = -9018135507834361721L;

    private int mTick = 0;
    private int mNoteValue = 0;
    private int mVelocity = 0;

    /**
     * Only reached through the public two-argument constructor, so callers outside the class
     * cannot choose the tick here.
     */
    private MyMidiEventNoteOff(int tick, int noteValue, int velocity) {
        mTick = tick;
        mNoteValue = noteValue;
        mVelocity = velocity;
    }

    public MyMidiEventNoteOff(int noteValue, int velocity) {
        // -1 means the tick is not known yet, because the event itself does not fix its position;
        // the index of the Tick that holds it does.
        this(-1, noteValue, velocity);
    }

    public int getTick() {
        return mTick;
    }

    public void setTick(int mTick) {
        this.mTick = mTick;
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
    public MyMidiEventNoteOff clone() {

        MyMidiEventNoteOff clone = null;
        try {
            // Object.clone copies the three int fields. The empty catch cannot be reached, because
            // the class implements Cloneable.
            clone = (MyMidiEventNoteOff) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public MyMidiEventNoteOff deepClone() {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            // Reads back the bytes just written to build a separate object. On an IO or
            // class-lookup failure, the stack trace is printed and null is returned.
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (MyMidiEventNoteOff) ois.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
