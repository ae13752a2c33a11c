/*
 * Stores the MIDI events that fall on one tick in four separate lists by kind: controller, pitch
 * bend, note on and note off. Events are appended through the add methods and read back as the
 * live lists. Note-on lookups match on note value and take the first match. Two copies are
 * offered: clone shares the lists with the original, while deepClone rebuilds everything through a
 * serialization round trip.
 */
package net.raltenix.midisequencer.project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tick implements Serializable, Cloneable {

    // the value from before Cloneable: saved projects stay readable
    private static final long serialVersionUID = -7264644115802021249L;

    /**
     * The lists are final and handed out directly by the getters, so callers change them in place.
     */
    private final List<MyMidiEventController> mControllerEvents;
    private final List<MyMidiEventPitchBend> mPitchBendEvents;
    private final List<MyMidiEventNoteOn> mNoteOnEvents;
    private final List<MyMidiEventNoteOff> mNoteOffEvents;

    Tick() {
        mControllerEvents = new ArrayList<>();
        mPitchBendEvents = new ArrayList<>();
        mNoteOnEvents = new ArrayList<>();
        mNoteOffEvents = new ArrayList<>();
    }

    public List<MyMidiEventController> getControllerEvents() {
        return mControllerEvents;
    }

    public void addControllerEvent(MyMidiEventController event) {
        mControllerEvents.add(event);
    }

    public List<MyMidiEventPitchBend> getPitchBendEvents() {
        return mPitchBendEvents;
    }

    public void addPitchBendEvent(MyMidiEventPitchBend event) {
        mPitchBendEvents.add(event);
    }

    public List<MyMidiEventNoteOn> getNoteOnEvents() {
        return mNoteOnEvents;
    }

    public void addNoteOnEvent(MyMidiEventNoteOn event) {
        mNoteOnEvents.add(event);
    }

    public List<MyMidiEventNoteOff> getNoteOffEvents() {
        return mNoteOffEvents;
    }

    public void addNoteOffEvent(MyMidiEventNoteOff event) {
        mNoteOffEvents.add(event);
    }

    /**
     * Returns the first note-on with this value in insertion order, or null; hasNoteOnEvent uses
     * the same scan.
     */
    public MyMidiEventNoteOn getNoteOnEvent(int noteValue) {
        for (int j = 0; j < mNoteOnEvents.size(); j++) {
            if (mNoteOnEvents.get(j).getNoteValue() == noteValue) {
                return mNoteOnEvents.get(j);
            }
        }

        return null;
    }

    boolean hasNoteOnEvent(int noteValue) {
        for (int j = 0; j < mNoteOnEvents.size(); j++) {
            if (mNoteOnEvents.get(j).getNoteValue() == noteValue) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Tick clone() {
        try {
            // Object.clone copies only the fields, so the copy and the original share the same
            // four lists, and an event added to one shows in both. Tick implements Cloneable, so
            // the catch is never reached.
            return (Tick) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public Tick deepClone() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream outputStream = new ObjectOutputStream(byteArrayOutputStream);
            // Every event object in the lists must be Serializable. Otherwise writeObject throws,
            // the IOException branch prints the trace, and null is returned to the caller.
            outputStream.writeObject(this);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream inputStream = new ObjectInputStream(byteArrayInputStream);
            return (Tick) inputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
