/*
 * Declares an empty serializable event class, usable only inside this package.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

class MyMidiEvent implements Serializable {

    MyMidiEvent() {
    }
}
