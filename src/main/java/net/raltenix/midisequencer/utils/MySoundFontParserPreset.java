/*
 * Holds the result of a preset lookup: one sample name per MIDI key 0–127, null where nothing was
 * set, plus the lowest and highest mapped keys and the number of mapped keys, all zero when none.
 * Setters are package-private, so only code in this package fills it.
 */
package net.raltenix.midisequencer.utils;

public final class MySoundFontParserPreset {

  private final String[] mNotesNames;

  private int mPresetSamplesStart;
  private int mPresetSamplesEnd;
  private int mSamplesCount;

  MySoundFontParserPreset() {

    mNotesNames = new String[128];

  }

  /**
   * Returns the internal array itself, so writes by callers change this preset.
   */
  public String[] getNotesNames() { return mNotesNames; }

  public String getNoteName(int midiNumber) {
    // Out-of-range keys read as null and writes to them are ignored rather than throwing.
    if (midiNumber < 0 || midiNumber >= mNotesNames.length) return null;
    return mNotesNames[midiNumber];
  }

  void setNoteName(int midiNumber, String name) {
    if (midiNumber < 0 || midiNumber >= mNotesNames.length) return;
    mNotesNames[midiNumber] = name;
  }

  public int getSamplesCount() { return mSamplesCount; }
  void setSamplesCount(int count) { mSamplesCount = count; }

  public int getPresetSamplesStart() { return mPresetSamplesStart; };
  void setPresetSamplesStart(int start) { mPresetSamplesStart = start; };

  public int getPresetSamplesEnd() { return mPresetSamplesEnd; }
  void setPresetSamplesEnd(int end) { mPresetSamplesEnd = end; }

}
