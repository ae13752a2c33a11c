/*
 * Holds one mapping per MIDI controller number from 0 to 127, each starting at type -1 and channel
 * -1. It also holds a flag read and set through mapEventsChannelsToCurrentTrackChannel.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

public class ProjectMidiInputsMapping  implements Serializable {

    private final ProjectMidiControllerMapping[] mControllersMappings;

    private boolean mMapEventsChannelsToCurrentTrackChannel;

    ProjectMidiInputsMapping() {
        mControllersMappings = new ProjectMidiControllerMapping[128];
        for (int i = 0; i < mControllersMappings.length; i++) {
            mControllersMappings[i] = new ProjectMidiControllerMapping(-1, -1);
        }
    }

    public boolean mapEventsChannelsToCurrentTrackChannel() {
        return mMapEventsChannelsToCurrentTrackChannel;
    }

    public void setMapEventsChannelsToCurrentTrackChannel(boolean mapEventsChannelsToCurrentTrackChannel) {
        mMapEventsChannelsToCurrentTrackChannel = mapEventsChannelsToCurrentTrackChannel;
    }

    /**
     * Returns null for numbers outside 0..127 instead of throwing.
     */
    public ProjectMidiControllerMapping getControllersMapping(int controller) {
        if (controller >= 0 && controller < 128) {
            return mControllersMappings[controller];
        }
        return null;
    }

    /**
     * Non-static inner class, so each mapping keeps a reference to its enclosing object and is
     * serialized along with it.
     */
    public class ProjectMidiControllerMapping implements Serializable {

        public int mType;
        public int mChannel;

        ProjectMidiControllerMapping(int type, int channel) {
            mType = type;
            mChannel = channel;
        }

    }

}
