/*
 * Keeps the state of one MIDI device, identified by a fixed id and name. It holds connection
 * flags, the opened input and output ports, preferred-input and preferred-output flags, a liveness
 * flag and a per-channel input filter. A new object starts with every channel passing, the filter
 * disabled, neither direction preferred and the device alive.
 */
package net.raltenix.midisequencer;

import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;

import java.util.Arrays;

class MyMidiDeviceStatus {
	final int DeviceId;
	final String Name;
	boolean InputConnected;
	boolean OutputConnected;
	private MidiInputPort OpenedInputPort;
	private MidiOutputPort OpenedOutputPort;
	private boolean InputFiltersChannelEnable;
	/**
	 * Has 16 entries, one per MIDI channel index 0 to 15, and starts all true.
	 */
	private final boolean[] InputFiltersChannels;
	boolean PreferredInput;
	boolean PreferredOutput;
	private boolean Alive;

	MyMidiDeviceStatus(final int deviceId, final String name) {
		super();
		this.DeviceId = deviceId;
		this.Name = name;
		this.InputFiltersChannelEnable = false;
		this.InputFiltersChannels = new boolean[16];
		Arrays.fill(this.InputFiltersChannels, Boolean.TRUE);
		this.PreferredInput = false;
		this.PreferredOutput = false;
		this.Alive = true;
	}

	void setInputConnected(boolean connected) {
		this.InputConnected = connected;
	}

	void setOpenedInputPort(MidiInputPort inputPort) {
		this.OpenedInputPort = inputPort;
	}

	MidiInputPort getOpenedInputPort() {
		return OpenedInputPort;
	}
	
	void setOutputConnected(boolean connected) {
		this.OutputConnected = connected;
	}
	
	void setOpenedOutputPort(MidiOutputPort outputPort) {
		this.OpenedOutputPort = outputPort;
	}

	MidiOutputPort getOpenedOutputPort() {
		return OpenedOutputPort;
	}
	
	/**
	 * Returns the live array, not a copy, so any write by the caller changes this device's filter
	 * directly.
	 */
	boolean[] getInputFiltersChannels() {
		return InputFiltersChannels;
	}

	/**
	 * An index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
	 */
	public boolean getFiltersChannel(final int _index) {
		return InputFiltersChannels[_index];
	}

	/**
	 * Copies exactly 16 entries: a shorter source throws, and entries beyond 16 are ignored.
	 * Unlike the single-channel setter, this never changes the enable flag.
	 */
	void setInputFiltersChannels(boolean[] inputFiltersChannels) {
		System.arraycopy(inputFiltersChannels, 0, this.InputFiltersChannels, 0, this.InputFiltersChannels.length);
	}
	
	/**
	 * Clearing any channel turns filtering on. Setting true never turns it off, so once enabled it
	 * stays enabled for the life of the object.
	 */
	public void setInputFiltersChannel(final int index, final boolean _value) {
		InputFiltersChannels[index] = _value;
        if (_value == false) {
            InputFiltersChannelEnable = true;
        }
	}

	void setPreferredInput(boolean preferredInput) {
		this.PreferredInput = preferredInput;
	}
	
	boolean getPreferredInput() {
		return this.PreferredInput;
	}

	void setPreferredOutput(boolean preferredOutput) {
		this.PreferredOutput = preferredOutput;
	}
	
	boolean getPreferredOutput() {
		return this.PreferredOutput;
	}
	
	void setAlive(boolean alive) {
		this.Alive = alive;
	}

    public boolean isAlive() {
        return this.Alive;
    }

}
