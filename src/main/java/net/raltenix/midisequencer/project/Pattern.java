/*
 * Models a pattern as a list of Tick objects, one per step. Each Tick holds note-on, note-off,
 * pitch-bend and controller events. The number of ticks comes from the project resolution, the bar
 * count and the time signature. It is recomputed whenever one of these changes: existing ticks
 * keep their place, and ticks are added or dropped at the end. Note-ons and note-offs sit in
 * separate lists and are paired only by note value. A note ends at the first note-off of the same
 * value at or after its note-on, which is what findNextNoteOff and deleteNote search for.
 * importFromMidiFile maps MIDI file events onto ticks and closes notes that are left open. The
 * resolution is not stored, so every resizing setter needs it passed in again.
 */
package net.raltenix.midisequencer.project;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOff;
import net.raltenix.midi.event.NoteOn;

public class Pattern implements Serializable, Cloneable {

    // the value from before Cloneable: saved projects stay readable
    private static final long serialVersionUID = 6460474854112015072L;

    private int mTimeSignatureNumerator;
    private int mTimeSignatureDenominator;
    private int mBarsCount;

    private String mColor;
    private String mTitle;

    /**
     * Final, so resizing changes this list in place. The index of a Tick is its position in the
     * pattern.
     */
    private final List<Tick> mTicks;
    private int mReferencePatternIndex;

    /**
     * Holds three separate paths, one per variant. getCatalogPatternPath explains which one a flag
     * pair selects.
     */
    private String catalogPatternPath;
    private String catalogPatternFillPath;
    private String catalogPatternOverPath;

    Pattern(int projectResolution, int timeSignatureNumerator, int timeSignatureDenominator, int barsCount, String color, String title) {

        mTimeSignatureNumerator = timeSignatureNumerator;
        mTimeSignatureDenominator = timeSignatureDenominator;
        mBarsCount = barsCount;

        mColor = color;
        mTitle = title;

        mTicks = new ArrayList<>();

        // Float division keeps ticks per beat from being truncated before the multiply. With
        // resolution 96, 2 bars and 4/4, the result is 96*2/4*4 = 192 ticks. With 6/8, it is
        // 96*2/8*6 = 144 ticks. A fractional result is truncated: resolution 100, 1 bar and 3/8
        // gives 37.5, which becomes 37.
        int patternTicksCount = (int) (projectResolution * 1.0f * barsCount / mTimeSignatureDenominator * mTimeSignatureNumerator);
        for (int i = 0; i < patternTicksCount; i++) {
            mTicks.add(new Tick());
        }

        mReferencePatternIndex = -1;

        catalogPatternPath = null;
        catalogPatternFillPath = null;
        catalogPatternOverPath = null;
    }

    public int getTimeSignatureNumerator() {
        return mTimeSignatureNumerator;
    }

    void setTimeSignatureNumerator(int timeSignatureNumerator, int projectResolution) {

        mTimeSignatureNumerator = timeSignatureNumerator;
        // Uses the same formula as the constructor. When the pattern shrinks, the events in the
        // dropped end ticks are lost with them.
        setTicksCount((int) (projectResolution * 1.0f * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator));
    }

    public int getTimeSignatureDenominator() {
        return mTimeSignatureDenominator;
    }

    void setTimeSignatureDenominator(int timeSignatureDenominator, int projectResolution) {

        mTimeSignatureDenominator = timeSignatureDenominator;
        // A new denominator changes the length the same way as the numerator: going from 4/4 to
        // 4/8 halves the tick count.
        setTicksCount((int) (projectResolution * 1.0f * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator));
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        this.mColor = color;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getReferencePatternIndex() {
        return mReferencePatternIndex;
    }

    public void setReferencePatternIndex(int referencePatternIndex) {
        mReferencePatternIndex = referencePatternIndex;
    }

    public int getBarsCount() {
        return mBarsCount;
    }

    void setBarsCount(int barsCount, int projectResolution) {
        mBarsCount = barsCount;
        // The new bar count scales the length linearly. For example, 192 ticks over 2 bars becomes
        // 384 ticks over 4 bars.
        setTicksCount((int) (projectResolution * 1.0f * mBarsCount / mTimeSignatureDenominator * mTimeSignatureNumerator));
    }

    /**
     * An out-of-range index returns null instead of throwing, so callers must check the result.
     */
    public Tick getTick(int index) {
        if (index >= 0 && index < mTicks.size()) {
            return mTicks.get(index);
        }
        return null;
    }

    public int getTicksCount() {
        return mTicks.size();
    }

    /**
     * Growing appends empty Ticks. Shrinking removes Ticks from the end: going from 192 to 144
     * removes the last 48 along with their events.
     */
    private void setTicksCount(int ticksCount) {
        if (ticksCount > mTicks.size()) {
            for (int i = mTicks.size(); i < ticksCount; i++) {
                mTicks.add(new Tick());
            }
        } else if (ticksCount < mTicks.size()) {
            for (int i = mTicks.size(); i > ticksCount; i--) {
                mTicks.remove(mTicks.size() - 1);
            }
        }
    }

    /**
     * fill takes precedence: when it is true, the fill path is returned whatever over is. The
     * plain path is used only when both flags are false.
     */
    public String getCatalogPatternPath(boolean fill, boolean over) {
        return (fill ? catalogPatternFillPath : (over ? catalogPatternOverPath : catalogPatternPath));
    }

    /**
     * Uses the same precedence as the getter, so a path set with a given flag pair is read back
     * with that same pair.
     */
    public void setCatalogPatternPath(String catalogPatternPath, boolean fill, boolean over) {
        if (fill) {
            catalogPatternFillPath = catalogPatternPath;
        } else {
            if (over) {
                catalogPatternOverPath = catalogPatternPath;
            } else {
                this.catalogPatternPath = catalogPatternPath;
            }
        }
    }

    /**
     * Scans forward from tick itself, inclusive, and returns the first note-off with this note
     * value, or null if the end is reached first. The found tick is written into the stored event,
     * so the caller learns where the note ends.
     */
    public MyMidiEventNoteOff findNextNoteOff(int tick, int noteValue) {

        int tickCpt = tick;
        while (tickCpt < mTicks.size()) {
            List<MyMidiEventNoteOff> listEvents = mTicks.get(tickCpt).getNoteOffEvents();
            for (int i = 0; i < listEvents.size(); i++) {
                MyMidiEventNoteOff event = listEvents.get(i);
                if (event.getNoteValue() == noteValue) {
                    event.setTick(tickCpt);
                    return event;
                }
            }
            tickCpt++;
        }
        return null;
    }

    /**
     * Note and pitch-bend events are cleared only from firstTickIndex on. Controller events are
     * cleared on every tick, including those before it.
     */
    void clearEvents(int firstTickIndex) {
        clearNotesEvents(firstTickIndex);
        clearPitchBendEvents(firstTickIndex);
        clearControllerEvents();
    }

    /**
     * Removes both halves of every note with this value across the whole pattern. Iterator.remove
     * avoids a ConcurrentModificationException while the list is being walked.
     */
    public void clearNoteEvents(int noteValue) {

        for (int i = 0; i < mTicks.size(); i++) {
            Iterator<MyMidiEventNoteOn> iterOn = mTicks.get(i).getNoteOnEvents().iterator();
            while (iterOn.hasNext()) {
                MyMidiEventNoteOn event = iterOn.next();
                if (event.getNoteValue() == noteValue) {
                    iterOn.remove();
                }
            }
            Iterator<MyMidiEventNoteOff> iterOff = mTicks.get(i).getNoteOffEvents().iterator();
            while (iterOff.hasNext()) {
                MyMidiEventNoteOff event = iterOff.next();
                if (event.getNoteValue() == noteValue) {
                    iterOff.remove();
                }
            }
        }
    }

    /**
     * Ticks before firstTickIndex keep their notes. Passing 0 clears notes from the whole pattern.
     */
    void clearNotesEvents(int firstTickIndex) {

        for (int i = firstTickIndex; i < mTicks.size(); i++) {
            mTicks.get(i).getNoteOnEvents().clear();
            mTicks.get(i).getNoteOffEvents().clear();
        }
    }

    public void clearPitchBendEvents(int firstTickIndex) {
        for (int i = firstTickIndex; i < mTicks.size(); i++) {
            mTicks.get(i).getPitchBendEvents().clear();
        }
    }

    private void clearControllerEvents() {

        for (int i = 0; i < mTicks.size(); i++) {
            mTicks.get(i).getControllerEvents().clear();
        }
    }

    /**
     * Unlike the private overload, this one removes only controller events of the given type and
     * leaves other types in place.
     */
    public void clearControllerEvents(int controllerType) {

        for (int i = 0; i < mTicks.size(); i++) {
            Iterator<MyMidiEventController> iter = mTicks.get(i).getControllerEvents().iterator();
            while (iter.hasNext()) {
                MyMidiEventController event = iter.next();
                if (event.getType() == controllerType) {
                    iter.remove();
                }
            }
        }
    }

    public void deleteNote(int tick, int noteValue) {

        if (tick >= 0 && tick < mTicks.size()) {

            boolean found = false;
            // The loop condition stops at the first match, so only one note-on is removed.
            // Removing at index i is also safe for that reason, since the loop ends right after
            // it.
            for (int i = 0; i < mTicks.get(tick).getNoteOnEvents().size() && !found; i++) {
                MyMidiEventNoteOn event = mTicks.get(tick).getNoteOnEvents().get(i);
                if (event.getNoteValue() == noteValue) {
                    mTicks.get(tick).getNoteOnEvents().remove(i);
                    Log.d("LYDE", "LYDE Pattern::deleteNote _tick=" + tick + ", _noteValue=" + noteValue + " found n=" + event.getNoteValue() + " v=" + event.getVelocity());
                    found = true;
                }
            }
            // If no note-on matched at this tick, nothing is deleted and the note-offs stay as
            // they are.
            if (found) {
                boolean deleted = false;
                int tickCpt = tick;
                // Searches from the note-on's own tick forward, and stops after the tick where a
                // matching note-off was removed. That way, the note's end is deleted together with
                // its start.
                while (!deleted && tickCpt < mTicks.size()) {
                    for (int i = 0; i < mTicks.get(tickCpt).getNoteOffEvents().size(); i++) {
                        MyMidiEventNoteOff event = mTicks.get(tickCpt).getNoteOffEvents().get(i);
                        if (event.getNoteValue() == noteValue) {
                            Log.d("LYDE", "LYDE Pattern::deleteNote NOTE OFF tickCpt=" + tickCpt + ", _noteValue=" + noteValue + " found n=" + event.getNoteValue() + " v=" + event.getVelocity());
                            mTicks.get(tickCpt).getNoteOffEvents().remove(i);
                            deleted = true;
                        }
                    }
                    tickCpt++;
                }
            }
        }
    }

    /**
     * Writes imported events starting at tick 0 of the pattern.
     */
    public void importFromMidiFile(String filePath, List<Integer> selectedTracks, long srcStartTick, int projectResolution, float projectScale, int noteOffset, boolean doClear, boolean repeat) {
        importFromMidiFile(filePath, selectedTracks, srcStartTick, projectResolution, projectScale, noteOffset, doClear, repeat, 0);
    }

    void importFromMidiFile(String filePath, List<Integer> selectedTracks, long srcStartTick, int projectResolution, float projectScale, int noteOffset, boolean doClear, boolean repeat, long dstStartTick) {

        MidiFile midi = null;
        boolean isFileReady = false;
        File f = new File(filePath);
        // A missing file, a read error, or a file with no tracks leaves isFileReady false. In each
        // of these cases the pattern is left unchanged.
        if (f.exists()) {
            try (FileInputStream is = new FileInputStream(f)) {
                midi = new MidiFile(is);
                isFileReady = (midi.getTrackCount() > 0);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (isFileReady) {
            // cleared only once the file is read: a file that fails keeps the pattern
            if (!repeat && doClear) {
                // In repeat mode, clearing is skipped here, because the recursive call below
                // passes doClear true and clears from its own start tick.
                clearEvents((int) dstStartTick);
            }
            // Counts note-ons minus note-offs per transposed note value (0 to 127). After the
            // import, these counts show which notes are still open.
            int[] noteToCloseBalance = new int[128];
            Log.d("LYDE", "LYDE Pattern::importFromMidiFile midiFile resolution=" + midi.getResolution());

            // Converts file ticks to project ticks. For example, a project resolution of 96 with a
            // file resolution of 480 gives 0.2.
            float resolutionRatio = projectResolution * 1.0f / midi.getResolution();
            Log.d("LYDE", "LYDE Pattern::importFromMidiFile _projectResolution=" + projectResolution);
            Log.d("LYDE", "LYDE Pattern::importFromMidiFile resolutionRatio=" + resolutionRatio);

            if (repeat) {
                // Gives the pattern length in file ticks; projectScale is not applied here. For
                // example, 192 pattern ticks at a ratio of 0.2 gives 192/0.2*4 = 3840.
                long patternLengthInMidiTicks = (long) (getTicksCount() / resolutionRatio * 4.0f);
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile _startTick=" + srcStartTick + ", patternLenght=" + patternLengthInMidiTicks);

                long midiLength = midi.getLengthInTicks();
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile midiFile length=" + midiLength);
                // With 3840 file ticks over 2 bars, one bar is 1920 file ticks.
                long midiFileTicksPerBar = patternLengthInMidiTicks / mBarsCount;
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile pattern barLenght=" + midiFileTicksPerBar);
                // Rounds up, so a partial last bar counts as a whole bar: a 5000-tick file gives
                // ceil(2.6) = 3 bars.
                long midiFileBarCount = (long) Math.ceil(midiLength * 1.0f / midiFileTicksPerBar);
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile midiFileBarCount=" + midiFileBarCount);

                // start on a bar boundary so that the imported bars end with the pattern
                long dstTick = Math.max(0, getTicksCount() - getTicksCount() / mBarsCount * midiFileBarCount);
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile dstStartTick=" + dstTick);
                Log.d("LYDE", "LYDE Pattern::importFromMidiFile -------------------");

                // Re-reads the file as a plain import: doClear is true and repeat is false, so the
                // pattern is cleared from dstTick on and the file is written from there.
                importFromMidiFile(filePath, selectedTracks, srcStartTick, projectResolution, projectScale, noteOffset, true, false, dstTick);

            } else {

                for (int k = 0; k < midi.getTracks().size(); k++) {
                    Log.d("LYDE", "LYDE Pattern::importFromMidiFile track=" + k);
                    MidiTrack t = midi.getTracks().get(k);
                    // Skips null tracks and any track whose index is not in selectedTracks.
                    if (t != null && selectedTracks.contains(k)) {

                        Iterator<MidiEvent> iter = t.getEvents().iterator();
                        while (iter.hasNext()) {
                            MidiEvent event = iter.next();

                            // Events before srcStartTick are skipped, and the rest are shifted so
                            // that srcStartTick lands on dstStartTick.
                            if (event.getTick() >= srcStartTick) {

                                // For example, a file tick of 960 with a start of 0, a ratio of
                                // 0.2 and a scale of 1 gives 960*0.2/4 = 48. The cast to long
                                // truncates any fraction.
                                long dstTickIndex = (long) ((event.getTick() - srcStartTick) * resolutionRatio / 4.0f / projectScale + dstStartTick);

                                if (event instanceof NoteOn) {
                                    NoteOn noteOn = (NoteOn) event;
                                    int dstNoteValue = noteOn.getNoteValue() + noteOffset;
                                    // Events past the end of the pattern, and notes that
                                    // transposition pushes outside 0 to 127, are dropped.
                                    if (dstTickIndex < mTicks.size() && dstNoteValue >= 0 && dstNoteValue < 128) {
                                        // A note-on with velocity 0 is treated as a note-off, as
                                        // the MIDI convention does.
                                        if (noteOn.getVelocity() > 0) {
                                            // An existing note with the same value at this tick is
                                            // removed first, together with its next note-off, so
                                            // the new note replaces it.
                                            if (mTicks.get((int) dstTickIndex).hasNoteOnEvent(dstNoteValue)) {
                                                deleteNote((int) dstTickIndex, dstNoteValue);
                                            }
                                            mTicks.get((int) dstTickIndex).addNoteOnEvent(new MyMidiEventNoteOn(dstNoteValue, noteOn.getVelocity()));
                                            noteToCloseBalance[dstNoteValue]++;

                                        } else {
                                            mTicks.get((int) dstTickIndex).addNoteOffEvent(new MyMidiEventNoteOff(dstNoteValue, noteOn.getVelocity()));
                                            noteToCloseBalance[dstNoteValue]--;
                                        }
                                    }
                                }
                                if (event instanceof NoteOff) {
                                    NoteOff noteOff = (NoteOff) event;
                                    int dstNoteValue = noteOff.getNoteValue() + noteOffset;
                                    // Checks the note range before the tick range. Both must pass
                                    // for the note-off to be stored and counted.
                                    if (dstNoteValue >= 0 && dstNoteValue < noteToCloseBalance.length) {
                                        if (dstTickIndex < mTicks.size()) {
                                            mTicks.get((int) dstTickIndex).addNoteOffEvent(new MyMidiEventNoteOff(dstNoteValue, noteOff.getVelocity()));
                                            noteToCloseBalance[dstNoteValue]--;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each note value with more ons than offs gets one note-off at velocity 127 on the
                // last tick of the pattern.
                for (int noteValue = 0; noteValue < noteToCloseBalance.length; noteValue++) {
                    if (noteToCloseBalance[noteValue] > 0) {
                        Log.d("LYDE", "LYDE Pattern::importFromMidiFile stop noteIndex=" + noteValue);
                        mTicks.get(getTicksCount() - 1).addNoteOffEvent(new MyMidiEventNoteOff(noteValue, 127));
                    }
                }
            }
        }
    }

    @Override
    public Pattern clone() {

        Pattern clone = null;
        try {
            // Copies fields with Object.clone, so the clone shares the same mTicks list and its
            // events, and edits through one show in the other. Use deepClone for an independent
            // pattern.
            clone = (Pattern) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    Pattern deepClone() {

        try {
            // Serializes the whole object graph, including ticks and their events, so the copy
            // shares no lists with the original. Any stream failure returns null.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);

            ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Pattern) ois.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
