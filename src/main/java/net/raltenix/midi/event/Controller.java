/*
 * Control change (type 0xB): value1 is the controller number and value2 its value; the
 * four-argument constructor sets delta 0.
 */
package net.raltenix.midi.event;

public class Controller extends ChannelEvent {

    public Controller(long tick, int channel, int controllerType, int value) {
        this(tick, 0, channel, controllerType, value);
    }

    public Controller(long tick, long delta, int channel, int controllerType, int value) {
        super(tick, delta, 0xB, channel, controllerType, value);
    }

    public int getControllerType() {
        return getValue1();
    }

    public int getValue() {
        return getValue2();
    }
}
