/*
 * Holds one pitch-bend event as three ints: a value plus separate low and high parts. It has no
 * tick of its own, because its position comes from the Tick that holds it. clone copies the fields
 * with Object.clone, and deepClone makes its copy by serializing the object and reading it back.
 */
package net.raltenix.midisequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MyMidiEventPitchBend implements Serializable, Cloneable {

    // the value from before Cloneable: saved projects stay readable
    private static final long serialVersionUID = -295720350260435613L;

    private int mValue = 0;
    private int mLsb = 0;
    private int mMsb = 0;

    /**
     * All three values are stored exactly as passed. Nothing here derives the value from the two
     * parts or checks that they agree.
     */
    public MyMidiEventPitchBend(int value, int lsb, int msb) {
        mValue = value;
        mLsb = lsb;
        mMsb = msb;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int mValue) {
        this.mValue = mValue;
    }

    public int getLsb() {
        return mLsb;
    }

    public void setLsb(int mLsb) {
        this.mLsb = mLsb;
    }

    public int getMsb() {
        return mMsb;
    }

    public void setMsb(int mMsb) {
        this.mMsb = mMsb;
    }

    @Override
    public MyMidiEventPitchBend clone() {

        MyMidiEventPitchBend clone = null;
        try {
            // Object.clone copies the three ints. The catch stays empty, because Cloneable is
            // implemented and the exception is not raised.
            clone = (MyMidiEventPitchBend) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public MyMidiEventPitchBend deepClone() {

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            // Rebuilds the object from the serialized bytes, so the copy shares nothing with the
            // original. An IO or class-lookup error gives null.
            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (MyMidiEventPitchBend) ois.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
