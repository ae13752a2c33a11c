/*
 * Turns MIDI event objects into raw message bytes held in a small Buffer. getEventBytesBuffer is
 * the public entry; it sends channel events, expanded events and meta events to separate encoders,
 * tested in that order. Channel encoders build the status byte as a type value plus the channel
 * number, followed by one or two data bytes. Null comes back for event types with no encoder, for
 * meta events other than Tempo, and for Tempo as well, so callers must check for null and read
 * only getSize() bytes.
 */
package net.raltenix.midisequencer;

import android.util.Log;

import net.raltenix.midi.event.ChannelEvent;
import net.raltenix.midi.event.Controller;
import net.raltenix.midi.event.ExpandedEvent;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.PitchBend;
import net.raltenix.midi.event.ProgramChange;
import net.raltenix.midi.event.meta.MetaEvent;
import net.raltenix.midi.event.meta.Tempo;

// ===============================================================================================
// +-------------------------------------------------------------------------------------+
// | MidiTools CLASS																	 |
// +-------------------------------------------------------------------------------------+
// ===============================================================================================

public class MidiTools {

	/**
	 * A fixed 32-byte array of which only the first size bytes hold the message; the private
	 * constructor means only MidiTools creates these.
	 */
	public static class Buffer {
		private int    size = 0;
		private byte[] buffer;

		private Buffer() {
			size = 0;
			buffer = new byte[32];
		}

		public int getSize() {
			return (size);
		}

		/**
		 * Returns the internal array itself, whose length is always 32; use getSize to know how
		 * many bytes to send.
		 */
		public byte[] getBuffer() {
			return (buffer);
		}

		public void setSize(int value) {
			size = value;
		}
	}

	/**
	 * Controller numbers that go in the first data byte after a 0xB0 control change status, e.g.
	 * 0x07 for volume and 0x0a for pan.
	 */
	public static int  CONTROL_PAN = 0x0a;

	public static int  CONTROL_CHANNEL_VOLUME = 0x07;

	public static int  CONTROL_EXPRESSION_CONTROLLER = 0x0b;

	public static int  CONTROL_EFFECT_1_DEPTH = 0x5b;

	public static int  CONTROL_EFFECT_3_DEPTH = 0x5d;

	public static int  CONTROL_BPM = 0x6d;

	public static int  CONTROL_CHANGE_BANK_SELECT_MSB = 0x0;

	public static int  CONTROL_CHANGE_BANK_SELECT_LSB = 0x20;

	public static int  CONTROL_PORTAMENTO_ON_OFF = 0x41;

	public static int  CONTROL_PORTAMENTO_TIME = 0x05;

	public static int  CONTROL_PORTAMENTO_CONTROL = 0x54;

	public static Buffer getEventBytesBuffer(MidiEvent event) {
		Buffer   myBuffer = null;

		// is event of type channel event
		if(event instanceof ChannelEvent)
		{
			// cast event to channel event
			ChannelEvent  channelEvent = (ChannelEvent) event;

			// get buffer of message
			myBuffer = getChannelEventBytesBuffer(channelEvent);
		} else {
			// Reached only for events that are not ChannelEvent, so an event that is both goes
			// down the channel path.
			if(event instanceof ExpandedEvent)
			{
				// cast event to expanded event
				ExpandedEvent  expandedEvent = (ExpandedEvent) event;

				// get buffer of message
				myBuffer = getExpandedEventBytesBuffer(expandedEvent);
			} else {
				if(event instanceof MetaEvent)
				{
					// cast event to meta event
					MetaEvent  metaEvent = (MetaEvent) event;

					// get buffer of message
					myBuffer = getMetaEventBytesBuffer(metaEvent);
				} else {
					// Unknown event types give null, which callers must handle.
					Log.d("LYDE", "LYDE MidiTools::getEventBytesBuffer myBuffer is unknown");
					myBuffer = null;
				}
			}
		}
		return (myBuffer);
	}

	private static Buffer getChannelEventBytesBuffer(ChannelEvent event) {
		Buffer   myBuffer = null;

		// Channel event subclasses not listed here fall through and return null.
		if(event instanceof NoteOn)
			myBuffer = getMidiEventBytesBuffer((NoteOn) event);
		else if(event instanceof NoteOff)
			myBuffer = getMidiEventBytesBuffer((NoteOff) event);
		else if(event instanceof ProgramChange)
			myBuffer = getMidiEventBytesBuffer((ProgramChange) event);
		else if(event instanceof Controller)
			myBuffer = getMidiEventBytesBuffer((Controller) event);
		else if(event instanceof PitchBend)
			myBuffer = getMidiEventBytesBuffer((PitchBend) event);

		return (myBuffer);
	}

	private static Buffer getMetaEventBytesBuffer(MetaEvent event) {
		Buffer   myBuffer = null;

		// Only Tempo has an encoder; any other meta event returns null.
		if(event instanceof Tempo)
			myBuffer = getTempoEventBytesBuffer((Tempo) event);

		return (myBuffer);
	}

	private static Buffer getMidiEventBytesBuffer(NoteOn event) {
		Buffer   myBuffer = null;

		// a note on with zero velocity is sent as a note off
		if(event.getVelocity() == 0)
		{
			// The substitute note-off keeps tick, delta, channel and note value; the velocity
			// passed here does not matter, since the note-off encoder always writes 127.
			NoteOff  noteoffEvent = new NoteOff(event.getTick(), event.getDelta(), event.getChannel(), event.getNoteValue(), 127);

			myBuffer = getMidiEventBytesBuffer(noteoffEvent);
		} else {
			myBuffer = new Buffer();
			// For channel 3, note 60 and velocity 100 this gives 0x93 0x3C 0x64; the channel must
			// be 0 to 15, otherwise it spills into the status nibble, so channel 16 would give
			// 0xA0.
			myBuffer.buffer[0] = (byte) (0x90 + event.getChannel());
			myBuffer.buffer[1] = (byte) event.getNoteValue();
			myBuffer.buffer[2] = (byte) event.getVelocity();
			myBuffer.setSize(3);
		}

		return (myBuffer);
	}

	private static Buffer getMidiEventBytesBuffer(NoteOff event) {
		Buffer     myBuffer = new Buffer();

		myBuffer.buffer[0] = (byte) (0x80 + event.getChannel());
		myBuffer.buffer[1] = (byte) event.getNoteValue();
		// The velocity byte is fixed at 127, whatever the event carries.
		myBuffer.buffer[2] = (byte) 127;
		myBuffer.setSize(3);

		return (myBuffer);
	}

	private static Buffer getMidiEventBytesBuffer(ProgramChange event) {
		Buffer     myBuffer = new Buffer();

		myBuffer.buffer[0] = (byte) (0xc0 + event.getChannel());
		myBuffer.buffer[1] = (byte) event.getProgramNumber();
		// A program change has one data byte, so the message is two bytes long.
		myBuffer.setSize(2);

		return (myBuffer);
	}

	private static Buffer getMidiEventBytesBuffer(Controller event) {
		Buffer     myBuffer = new Buffer();

		myBuffer.buffer[0] = (byte) (0xb0 + event.getChannel());
		myBuffer.buffer[1] = (byte) event.getControllerType();
		myBuffer.buffer[2] = (byte) event.getValue();
		myBuffer.setSize(3);

		return (myBuffer);
	}

	private static Buffer getMidiEventBytesBuffer(PitchBend event) {
		Buffer     myBuffer = new Buffer();

		myBuffer.buffer[0] = (byte) (0xE0 + event.getChannel());
		// The least significant bits are written before the most significant bits.
		myBuffer.buffer[1] = (byte) event.getLeastSignificantBits();
		myBuffer.buffer[2] = (byte) event.getMostSignificantBits();
		myBuffer.setSize(3);

		return (myBuffer);
	}

	private static Buffer getTempoEventBytesBuffer(Tempo event) {
		Buffer   myBuffer = null;

		// The tempo is only logged; the buffer stays null, so tempo events produce no bytes here.
		Log.d("LYDE", "LYDE MidiTools::getTempoEventBytesBuffer bpm=" + event.getBpm() + ", mpqn=" + event.getMpqn());

		Log.d("LYDE", "LYDE MidiTools::getExpandedEventBytesBuffer myBuffer=" + myBuffer);
		return (myBuffer);
	}

	private static Buffer getExpandedEventBytesBuffer(ExpandedEvent event) {
		Buffer     myBuffer = new Buffer();

		// The id is written as the status byte as it is, with no channel added, and each (byte)
		// cast keeps only the low 8 bits of its value.
		myBuffer.buffer[0] = (byte) event.getId();
		myBuffer.buffer[1] = (byte) event.getValue1();
		myBuffer.buffer[2] = (byte) event.getValue2();
		myBuffer.setSize(3);

		return (myBuffer);
	}

}


/*

CHANNEL
======= 

0x90 : note on       : <note value> : <velocity>
0x80 : note off      : <note value> : <velocity>

0xc0 : program change: <instrument code>

0xE0 : Pitch Bend    : < least significant bits > : <most significant bits>

0xB0 : Control Change:

	0xB0, 0x07 : value ---> volume
	0xB0, 0x0a : value ---> PAN
	0xB0, 0x0b : value ---> Expression Controller

*/
