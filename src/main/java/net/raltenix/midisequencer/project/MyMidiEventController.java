/*
 * An immutable type and value pair fixed at construction, Serializable so Java object
 * serialization can write it.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

public class MyMidiEventController implements Serializable {

    private int mType = 0;
    private int mValue = 0;

    public MyMidiEventController(int type, int value) {
        mType = type;
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public int getValue() {
        return mValue;
    }
}
