package net.raltenix.midisequencer.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sequence implements Serializable {
    private int mTimeSignatureNumerator;
    private int mTimeSignatureDenominator;
    private int mBarsCount;
    private String mColor;
    private String mTitle;

    private final List<Integer> mPatternIndexes;

    private int mTicksDuration;

    /**
     * Constructs a new Sequence instance.
     *
     * @param resolution            The resolution of the sequence.
     * @param timeSignatureNumerator The time signature numerator of the sequence.
     * @param timeSignatureDenominator The time signature denominator of the sequence.
     * @param barsCount The bars count of the sequence.
     * @param color The color of the sequence.
     * @param title The title of the sequence.
     * @param patternIndexes A list of pattern indexes for the sequence.
     */
    public Sequence(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int barsCount, String color, String title, List<Integer> patternIndexes) {
        mTimeSignatureNumerator = timeSignatureNumerator;
        mTimeSignatureDenominator = timeSignatureDenominator;
        mBarsCount = barsCount;
        mColor = color;
        mTitle = title;

        mPatternIndexes = new ArrayList<>();
        for (int i = 0; i < patternIndexes.size(); i++) {
            mPatternIndexes.add(patternIndexes.get(i));
        }

        mTicksDuration = (int) (1.0f * resolution * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator);
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getTimeSignatureNumerator() {
        return mTimeSignatureNumerator;
    }

    void setTimeSignatureNumerator(int timeSignatureNumerator, int resolution) {
        mTimeSignatureNumerator = timeSignatureNumerator;

        mTicksDuration = (int) (1.0f * resolution * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator);
    }

    public int getTimeSignatureDenominator() {
        return mTimeSignatureDenominator;
    }

    void setTimeSignatureDenominator(int timeSignatureDenominator, int resolution) {
        mTimeSignatureDenominator = timeSignatureDenominator;

        mTicksDuration = (int) (1.0f * resolution * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator);
    }

    public List<Integer> getPatternIndexes() {
        return mPatternIndexes;
    }

    void addPatternIndex(int patternIndex) {
        mPatternIndexes.add(patternIndex);
    }

    public int getTicksDuration() {
        return mTicksDuration;
    }

    public int getBarsCount() {
        return mBarsCount;
    }

    void setBarsCount(int barsCount, int resolution) {
        mBarsCount = barsCount;

        mTicksDuration = (int) (1.0f * resolution * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator);

    }
}
