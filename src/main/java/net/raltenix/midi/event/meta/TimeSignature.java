/*
 * Time signature meta event storing the four payload bytes in order: numerator, denominator as a
 * power of 2, meter and division. getData writes them back in the same order.
 */
package net.raltenix.midi.event.meta;

public class TimeSignature extends MetaEvent {

    static final int TYPE = 0x58;

    private final int mNumerator;
    private final int mDenominatorValue;
    private final int mMeter;
    private final int mDivision;

    // denominator is the real one (4, 8, ...); a value that is not a power of 2 is rounded down to one.
    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
        super(tick, delta, TYPE);
        mNumerator = numerator;
        // Log2 of the denominator: 8 gives 3, 6 gives 2 (read back as 4), and zero or a negative
        // value gives 0 (read back as 1).
        mDenominatorValue = denominator > 0 ? 31 - Integer.numberOfLeadingZeros(denominator) : 0;
        mMeter = meter;
        mDivision = division;
    }

    /**
     * Reads the raw bytes as unsigned values; MetaEvent.read has already checked there are at
     * least 4.
     */
    TimeSignature(long tick, long delta, byte[] data) {
        super(tick, delta, TYPE);
        mNumerator = data[0] & 0xFF;
        mDenominatorValue = data[1] & 0xFF;
        mMeter = data[2] & 0xFF;
        mDivision = data[3] & 0xFF;
    }

    public int getNumerator() {
        return mNumerator;
    }

    public int getDenominatorValue() {
        return mDenominatorValue;
    }

    public int getRealDenominator() {
        // Turns the stored exponent back into the denominator: 3 gives 8.
        return 1 << mDenominatorValue;
    }

    public int getMeter() {
        return mMeter;
    }

    public int getDivision() {
        return mDivision;
    }

    @Override
    protected byte[] getData() {
        return new byte[] {(byte) mNumerator, (byte) mDenominatorValue, (byte) mMeter, (byte) mDivision};
    }
}
