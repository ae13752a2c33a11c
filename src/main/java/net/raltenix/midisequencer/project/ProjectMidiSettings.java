/*
 * Holds one serializable project MIDI option, off by default, saying whether inputs send clock
 * events.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

public class ProjectMidiSettings implements Serializable {

    private boolean mInputsSendClockEvents = false;

    /**
     * Package-private, so only code in this package can create settings.
     */
    ProjectMidiSettings() {

    }

    public boolean getInputsSendClockEvents() {
        return mInputsSendClockEvents;
    }

    public void setInputsSendClockEvents(boolean inputsSendClockEvents) {
        mInputsSendClockEvents = inputsSendClockEvents;
    }

}
