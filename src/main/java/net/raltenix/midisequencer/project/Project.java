/*
 * Holds the whole state of one song: tempo, resolution, tracks, a flat list of patterns, sequences
 * that point into that list by index, scale, soundfonts, drum pad grid and MIDI settings. Each
 * sequence keeps one pattern index per track, so the pattern for track t of sequence s sits at
 * position t of that sequence's index list. addSequence, duplicateSequence and addTrack all append
 * to the shared pattern list to keep that one-per-track rule. The class is Serializable, so a
 * loaded project skips the constructor, and checkVersion upgrades objects saved at an older format
 * number.
 */
package net.raltenix.midisequencer.project;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Project implements Serializable {

    /**
     * Current format number. Deserialization does not run field initializers of a Serializable
     * class, so a loaded project keeps the number it was saved with, and checkVersion steps it up
     * to 3.
     */
    private int mVersion = 3;

    private int mResolution;
    private int mBpm;

    public final Sequencer mSequencer;
    public Sequencer mLiveSequencer;

    /**
     * Sequences store positions in this list, so in this class patterns are only appended and
     * never removed or reordered; removing one would shift every later index.
     */
    private final List<Sequence> mSequences;
    private final List<Pattern> mPatterns;
    private final List<Track> mTracks;

    private String mArtist;
    private String mTitle;

    public ProjectMidiInputsMapping mMidiInputsMapping;
    public ProjectMidiSettings mMidiSettings;

    private int mScaleTonic = 0;
    private int[] mScaleIntervals;

    private List<ProjectSounfont> mSoundfonts;

    /**
     * Pad grid stored row by row. Rows may be longer than mDrumPadsWidth, and there may be more
     * rows than mDrumPadsHeight, because the setters only grow the lists.
     */
    private List<List<DrumPad>> mDrumPadsMap;
    private int mDrumPadsWidth;
    private int mDrumPadsHeight;

    private int mSequencesDefaultNumberOfBar;

    /**
     * Constructs a new Project instance.
     *
     * @param resolution The resolution of the project.
     * @param bpm The bpm (beats per minute) of the project.
     * @param tracksCount The initial number of tracks to create.
     * @param soundfontPath The path to the soundfont file to be used for the project.
     * @param scaleTonic The tonic of the scale to be used for the project.
     * @param scaleIntervals The intervals of the scale to be used for the project.
     * @param sequencesDefaultNumberOfBar The default number of bars for sequences.
     * @param artist The artist of the project.
     * @param title The title of the project.
     */
    public Project(int resolution, int bpm, int tracksCount, String soundfontPath, int scaleTonic, int[] scaleIntervals, int sequencesDefaultNumberOfBar, String artist, String title) {
        mResolution = resolution;
        // Goes through setBpm so the constructor value is clamped to 10..500 as well.
        setBpm(bpm);
        mArtist = artist;
        mTitle = title;

        mSequencer = new Sequencer();
        mLiveSequencer = new Sequencer();
        // Both lists must exist before addSequence below, which appends to them.
        mSequences = new ArrayList<>();
        mPatterns = new ArrayList<>();

        mMidiInputsMapping = new ProjectMidiInputsMapping();
        mMidiSettings = new ProjectMidiSettings();

        mTracks = new ArrayList<>();
        // Track 0 is put on channel 9 with padsMode 0, and each track i after it gets channel i -
        // 1. Three tracks therefore get channels 9, 0 and 1.
        for (int i = 0; i < tracksCount; i++) {
            if (i == 0) {
                mTracks.add(new Track("", 9, 0, 0, 0, "#0000ff", 16, 0));
            } else {
                mTracks.add(new Track("", i - 1, 0, 0, 0, "#00ff00", 16, 1));
            }
        }

        mScaleTonic = scaleTonic;
        setScaleIntervals(scaleIntervals);

        // Builds sequence 0 in 4/4 with one fresh pattern per track, so with three tracks the
        // pattern list holds indexes 0, 1 and 2.
        addSequence(mResolution, 4, 4, tracksCount, sequencesDefaultNumberOfBar, "#64b5f6", "");

        mSequencer.addSequence(new SequencerSequence(0, tracksCount));

        mDrumPadsMap = new ArrayList<>();

        // Four default pad rows are built: three of five pads and one of six, all with 127 as
        // second value. This is more than the 4 by 3 size stored below.
        List<DrumPad> pads = new ArrayList<>();
        pads.add(new DrumPad(36, 127));
        pads.add(new DrumPad(38, 127));
        pads.add(new DrumPad(42, 127));
        pads.add(new DrumPad(46, 127));
        pads.add(new DrumPad(52, 127));
        mDrumPadsMap.add(pads);

        pads = new ArrayList<>();
        pads.add(new DrumPad(43, 127));
        pads.add(new DrumPad(47, 127));
        pads.add(new DrumPad(50, 127));
        pads.add(new DrumPad(49, 127));
        pads.add(new DrumPad(55, 127));
        mDrumPadsMap.add(pads);

        pads = new ArrayList<>();
        pads.add(new DrumPad(39, 127));
        pads.add(new DrumPad(54, 127));
        pads.add(new DrumPad(56, 127));
        pads.add(new DrumPad(51, 127));
        pads.add(new DrumPad(53, 127));
        mDrumPadsMap.add(pads);

        pads = new ArrayList<>();
        pads.add(new DrumPad(60, 127));
        pads.add(new DrumPad(61, 127));
        pads.add(new DrumPad(62, 127));
        pads.add(new DrumPad(63, 127));
        pads.add(new DrumPad(64, 127));
        pads.add(new DrumPad(69, 127));
        mDrumPadsMap.add(pads);

        mDrumPadsWidth = 4;
        mDrumPadsHeight = 3;

        mSoundfonts = new ArrayList<>();

        // The soundfont list starts with exactly one entry, which the soundfont getter and setter
        // address as index 0.
        mSoundfonts.add(new ProjectSounfont(soundfontPath));

        mSequencesDefaultNumberOfBar = sequencesDefaultNumberOfBar;
    }

    int getVersion() {
        return mVersion;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public int getBpm() {
        return mBpm;
    }

    /**
     * Clamps to 10..500: 5 becomes 10, 600 becomes 500, and 120 stays.
     */
    public void setBpm(int bpm) {
        if (bpm < 10) {
            bpm = 10;
        } else if (bpm > 500) {
            bpm = 500;
        }
        mBpm = bpm;
    }

    /**
     * Appends one new pattern per track to the shared list and gives the new sequence their
     * indexes in track order. With two tracks and four patterns already stored, the new sequence
     * gets [4, 5]. Patterns are built with the project resolution, while the sequence's tick
     * length uses the resolution argument.
     */
    public void addSequence(int resolution, int timeSignatureNumerator, int timeSignatureDenominator, int tracksCount, int barsCount, String color, String title) {
        List<Integer> patternIndexes = new ArrayList<>();
        for (int i = 0; i < tracksCount; i++) {
            mPatterns.add(new Pattern(mResolution, timeSignatureNumerator, timeSignatureDenominator, barsCount, color, title));
            patternIndexes.add(mPatterns.size() - 1);
        }
        mSequences.add(new Sequence(resolution, timeSignatureNumerator, timeSignatureDenominator, barsCount, color, title, patternIndexes));
    }

    /**
     * Copies a sequence, with deep-cloned patterns appended at the end of the pattern list, so
     * edits to the copy do not reach the source. Time signature and bar count are kept, while
     * colour and title come from the arguments. Returns false and changes nothing for an index
     * outside the sequence list.
     */
    public boolean duplicateSequence(int sequenceIndex, String color, String title) {
        Sequence sequence = getSequence(sequenceIndex);
        if (sequence != null) {

            List<Integer> patternIndexes = sequence.getPatternIndexes();
            List<Integer> patternIndexesClone = new ArrayList<>();

            for (int i = 0; i < patternIndexes.size(); i++) {
                Pattern pattern = getPattern(patternIndexes.get(i));
                mPatterns.add(pattern.deepClone());
                patternIndexesClone.add(mPatterns.size() - 1);
            }

            mSequences.add(new Sequence(getResolution(), sequence.getTimeSignatureNumerator(), sequence.getTimeSignatureDenominator(), sequence.getBarsCount(), color, title, patternIndexesClone));

            return true;
        }
        return false;
    }

    /**
     * Keeps the one-pattern-per-track rule. Each existing sequence first receives a new empty
     * pattern shaped to its own time signature and bar count, then the track is appended. The new
     * track index therefore equals the new last position in every sequence's index list. With two
     * sequences and five patterns, sequence 0 gets index 5 and sequence 1 gets index 6.
     */
    public void addTrack(String name, int channel, int msbBankNumber, int lsbBankNumber, int programNumber, String color, int quantize, int padsMode) {
        for (int i = 0; i < mSequences.size(); i++) {
            Sequence sequence = mSequences.get(i);
            mPatterns.add(new Pattern(mResolution, sequence.getTimeSignatureNumerator(), sequence.getTimeSignatureDenominator(), sequence.getBarsCount(), "#00ff00", ""));
            mSequences.get(i).addPatternIndex(mPatterns.size() - 1);
        }

        mTracks.add(new Track(name, channel, msbBankNumber, lsbBankNumber, programNumber, color, quantize, padsMode));
    }

    /**
     * Returns null rather than throwing for an out-of-range index; getTrack and getPattern(int)
     * follow the same rule.
     */
    public Sequence getSequence(int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < mSequences.size()) {
            return mSequences.get(sequenceIndex);
        }
        return null;
    }

    public int getSequencesCount() {
        return mSequences.size();
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    public Track getTrack(int trackIndex) {
        if (trackIndex >= 0 && trackIndex < mTracks.size()) {
            return mTracks.get(trackIndex);
        }
        return null;
    }

    /**
     * Scans in list order and returns the lowest index whose track uses the channel, or -1 if none
     * does.
     */
    public int getFirstTrackIndexWithChannel(int channel) {
        for (int i = 0; i < mTracks.size(); i++) {
            if (mTracks.get(i).getChannel() == channel) {
                return i;
            }
        }
        return -1;
    }

    public int getTracksCount() {
        return mTracks.size();
    }

    public Pattern getPattern(int patternIndex) {
        if (patternIndex >= 0 && patternIndex < mPatterns.size()) {
            return mPatterns.get(patternIndex);
        }
        return null;
    }

    /**
     * The sequence index must be valid, because a null from getSequence makes the chained call
     * throw NullPointerException. trackIndex must be below the sequence's index count, or List.get
     * throws.
     */
    public Pattern getPattern(int sequenceIndex, int trackIndex) {
        return getPattern(getSequence(sequenceIndex).getPatternIndexes().get(trackIndex));
    }

    public int getPatternsCount() {
        return mPatterns.size();
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Passes 0 as the tick argument, where clearPatternControllerEvents passes the caller's
     * tickStart. These clear methods index mPatterns directly, so an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void clearPattern(int patternIndex) {
        mPatterns.get(patternIndex).clearEvents(0);
    }

    void clearPatternNotesEvents(int patternIndex) {
        mPatterns.get(patternIndex).clearNotesEvents(0);
    }

    public void clearPatternControllerEvents(int patternIndex, int tickStart) {
        mPatterns.get(patternIndex).clearControllerEvents(tickStart);
    }

    public void clearPatternPitchbendEvents(int patternIndex) {
        mPatterns.get(patternIndex).clearPitchBendEvents(0);
    }

    public int getScaleTonic() {
        return mScaleTonic;
    }

    public void setScaleTonic(int scaleTonic) {
        mScaleTonic = scaleTonic;
    }

    public int[] getScaleIntervals() {
        return mScaleIntervals;
    }

    public void setScaleIntervals(int[] scaleIntervals) {
        // Stores a copy, so later changes to the caller's array do not reach the project; a null
        // argument throws NullPointerException. getScaleIntervals hands out this stored copy
        // itself.
        mScaleIntervals =  scaleIntervals.clone();
    }

    public String getSoundfontPath(int index) {
        // Returns null when the list is absent or the index is past its end. A negative index
        // passes the size check, and List.get then throws.
        if (mSoundfonts != null && mSoundfonts.size() > index) {
            return mSoundfonts.get(index).getPath();
        }
        return null;
    }

    public void setSoundfontPath(String path, int index) {
        // The constructor always fills mSoundfonts, so null is only seen on a deserialized object
        // whose stream left the field unset.
        if (mSoundfonts == null) {
            mSoundfonts = new ArrayList<>();
        }
        // An empty list gets the path as its first entry, whatever index was asked for. On a
        // non-empty list, an index past the end is ignored.
        if (mSoundfonts.size() == 0) {
            mSoundfonts.add(new ProjectSounfont(path));
        } else {
            if (mSoundfonts.size() > index) {
                mSoundfonts.get(index).setPath(path);
            }
        }
    }

    /**
     * Returns one above the highest channel among tracks not on channel 9, then steps over 9.
     * Tracks on 9, 0 and 1 give 2. Tracks on 9 and 0 through 8 give 9, which becomes 10. No tracks
     * gives 0.
     */
    public int getNextAvailableChannel() {
        int channel = 0;

        // Channel 9 is the drum channel and is skipped
        for (int i = 0; i < mTracks.size(); i++) {
            Track track = mTracks.get(i);
            if (track.getChannel() >= channel) {
                if (track.getChannel() != 9) {
                    channel = track.getChannel() + 1;
                }
            }
        }

        if (channel == 9) {
            channel++;
        }

        return channel;
    }

    public List<List<DrumPad>> getPadsMap() {
        // Creates an empty map for a deserialized project whose stream left it null. The other pad
        // methods read mDrumPadsMap directly without this check.
        if (mDrumPadsMap == null) {
            mDrumPadsMap = new ArrayList<>();
        }
        return mDrumPadsMap;
    }

    /**
     * Takes the row first, then the column. Indexes outside the stored lists throw
     * IndexOutOfBoundsException.
     */
    DrumPad getPadMapping(int y, int x) {
        return mDrumPadsMap.get(y).get(x);
    }

    public int getDrumPadsWidth() {
        return mDrumPadsWidth;
    }

    public void setDrumPadsWidth(int drumPadsWidth) {

        // An empty map gets one empty row, so the widening loop below has a first row to measure.
        if (mDrumPadsMap.size() == 0) {
            mDrumPadsMap.add(new ArrayList<>());
        }

        if (mDrumPadsMap.size() > 0) {
            // Every row is padded by the gap between the first row's length and the new width,
            // using filler pads made from -1 and 127. Rows of 5, 5, 5 and 6 with width 7 become 7,
            // 7, 7 and 8. A smaller width only changes the stored number, and no pads are removed.
            int width = mDrumPadsMap.get(0).size();
            for (int x = width; x < drumPadsWidth; x++) {
                for (int y = 0; y < mDrumPadsMap.size(); y++) {
                    mDrumPadsMap.get(y).add(new DrumPad(-1, 127));
                }
            }
        }

        mDrumPadsWidth = drumPadsWidth;
    }

    public int getDrumPadsHeight() {
        return mDrumPadsHeight;
    }

    public void setDrumPadsHeight(int drumPadsHeight) {
        int height = mDrumPadsMap.size();

        // Appends rows sized like the first row, or empty rows when there is none. With the
        // default four rows of 5, 5, 5 and 6 pads, height 6 adds two rows of five. A height at or
        // below the row count adds nothing.
        for (int y = height; y < drumPadsHeight; y++) {

            List<DrumPad> pads = new ArrayList<>();

            if (mDrumPadsMap.size() > 0) {
                for (int x = 0; x < mDrumPadsMap.get(0).size(); x++) {
                    pads.add(new DrumPad(-1, 127));
                }
            }

            mDrumPadsMap.add(pads);
        }

        mDrumPadsHeight = drumPadsHeight;
    }

    /**
     * The sequence and each of its patterns are resized with the project resolution so their tick
     * lengths agree. Sequence computes resolution * bars / denominator * numerator, so 96 with 2
     * bars in 3/4 gives 144 ticks. An invalid sequence index throws NullPointerException.
     */
    public void setSequenceBarsCount(int sequenceIndex, int barsCount) {
        Sequence sequence = getSequence(sequenceIndex);

        sequence.setBarsCount(barsCount, mResolution);

        for (int i = 0; i < sequence.getPatternIndexes().size(); i++) {
            getPattern(sequence.getPatternIndexes().get(i)).setBarsCount(barsCount, mResolution);
        }
    }

    /**
     * Same steps as setSequenceBarsCount: the sequence and every pattern it indexes take the new
     * numerator and recompute their length.
     */
    public void setSequenceTimeSignatureNumerator(int sequenceIndex, int timeSignatureNumerator) {
        Sequence sequence = getSequence(sequenceIndex);

        sequence.setTimeSignatureNumerator(timeSignatureNumerator, mResolution);

        for (int i = 0; i < sequence.getPatternIndexes().size(); i++) {
            getPattern(sequence.getPatternIndexes().get(i)).setTimeSignatureNumerator(timeSignatureNumerator, mResolution);
        }
    }

    /**
     * Same as the numerator setter, but for the denominator, which divides the tick length.
     */
    public void setSequenceTimeSignatureDenominator(int sequenceIndex, int timeSignatureDenominator) {
        Sequence sequence = getSequence(sequenceIndex);

        sequence.setTimeSignatureDenominator(timeSignatureDenominator, mResolution);

        for (int i = 0; i < sequence.getPatternIndexes().size(); i++) {
            getPattern(sequence.getPatternIndexes().get(i)).setTimeSignatureDenominator(timeSignatureDenominator, mResolution);
        }
    }

    public int getSequencesDefaultNumberOfBar() {
        return mSequencesDefaultNumberOfBar;
    }

    public void setSequencesDefaultNumberOfBar(int sequencesDefaultNumberOfBar) {
        mSequencesDefaultNumberOfBar = sequencesDefaultNumberOfBar;
    }

    /**
     * Runs the upgrades in order without returning between them. A project saved at version 0 goes
     * through all three steps and ends at 3, while one already at 3 is left untouched.
     */
    public void checkVersion() {
        if (mVersion == 0) {
            Log.d("LYDE", "LYDE Project::checkVersion mVersion=" + mVersion);
            for (int i = 0; i < mTracks.size(); i++) {
                Track track = mTracks.get(i);
                track.setExpression(127);
                track.setPanning(64);
            }
            mVersion = 1;
        }
        if (mVersion == 1) {
            Log.d("LYDE", "LYDE Project::checkVersion mVersion=" + mVersion);
            for (int i = 0; i < mTracks.size(); i++) {
                Track track = mTracks.get(i);
                // Derives padsMode from the older drum-map flag: 0 when it is set, 1 otherwise.
                if (track.getUseDrumMap()) {
                    track.setPadsMode(0);
                } else {
                    track.setPadsMode(1);
                }
            }
            mVersion = 2;
        }
        if (mVersion == 2) {
            // Replaces any stored MIDI settings with fresh defaults instead of converting them.
            mMidiSettings = new ProjectMidiSettings();
            mVersion = 3;
        }
    }
}
