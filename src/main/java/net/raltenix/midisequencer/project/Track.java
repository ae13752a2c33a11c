/*
 * Holds one track's settings as a serializable bean: MIDI channel, bank select (MSB and LSB) and
 * program, display color, quantize, mix levels, and the pads and arpeggiator options. The caller
 * passes the identity values and pads mode, and every other field takes its default from the
 * constructor or its initializer. The remaining methods are plain getters and setters with no
 * range checks, so any value stored is kept as given. The int constants form families whose values
 * overlap (0 is both PADS_MODE_DRUMS and PADS_MODE_DRUMS_GM_ICON), so a value only has meaning
 * next to the field that holds it.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives the stream ID from the class shape, and
 * changing fields or non-private methods can stop stored tracks from deserializing.
 */
public class Track implements Serializable {

  // pads modes
  public static final int PADS_MODE_DRUMS = 0;
  public static final int PADS_MODE_NOTES = 1;
  public static final int PADS_MODE_SAMPLES = 2;

  // drums pads display modes
  public static final int PADS_MODE_DRUMS_GM_ICON = 0;
  public static final int PADS_MODE_DRUMS_GM_TEXT = 1;
  public static final int PADS_MODE_DRUMS_GM_TEXT_SHORT = 2;
  public static final int PADS_MODE_DRUMS_SAMPLE_TEXT = 3;

  // notes pads display modes
  public static final int PADS_MODE_NOTES_NOTE_NAME = 0;
  public static final int PADS_MODE_NOTES_DEGREE = 1;

  // arpeggiator orders
  public static final int ARPEGGIATOR_ORDER_ORDER = 0;
  public static final int ARPEGGIATOR_ORDER_UP = 1;
  public static final int ARPEGGIATOR_ORDER_DOWN = 2;


  // track basic
  private String mTitle;
  private int mChannel;
  private int mMsbBankNumber;
  private int mLsbBankNumber;
  private int mProgramNumber;
  /**
   * The only constructor overwrites this with its color argument, so every Track built here takes
   * its color from the caller.
   */
  private String mColor = "#ff0000";

  // track sequencer stuff
  private int mQuantize;
  private boolean mMute;
  private int mVolume;
  private int mExpression;
  private int mPanning;

  // track pads
  private int mNotesPadsOctaveStart;
  private int mNotesPadsOctaveEnd;
  private boolean mShowPadsPitchBendLayout;
  private boolean mArpegiatorMode = false;
  private boolean mChordsMode = false;
  private int mArpegiatorOctave = 0;
  private int mArpegiatorOrder = ARPEGGIATOR_ORDER_ORDER;
  /**
   * Public and not touched by the constructor, so it starts false and is read and written directly
   * rather than through an accessor.
   */
  public boolean slideMode = false;

  private int mPadsMode; // drums, notes or samples
  private int mPadsDrumsDisplayMode;
  private int mPadsNotesDisplayMode;

  /**
   * Both are final, set to false by the constructor and have no setter, so a Track built here
   * always holds false, while a deserialized one keeps whatever the stream stored; only
   * mUseDrumMap has a getter.
   */
  @Deprecated private final boolean mShowPadsVolumeLayout;
  @Deprecated private final boolean mUseDrumMap;


  // new track
  public Track(String title, int channel, int msbBankNumber, int lsbBankNumber, int programNumber, String color, int quantize, int padsMode) {

    mTitle = title;
    mChannel = channel;
    mMsbBankNumber = msbBankNumber;
    mLsbBankNumber = lsbBankNumber;
    mProgramNumber = programNumber;
    mColor = color;

    mQuantize = quantize;
    mMute = false;
    // 127 is the top of MIDI's 7-bit controller range, so new tracks start at full volume and
    // expression, and 64 is the center pan position.
    mVolume = 127;
    mExpression = 127;
    mPanning = 64;

    // Note pads start spanning octaves 3 through 5, and the setters accept any ints, including a
    // start above the end.
    mNotesPadsOctaveStart = 3;
    mNotesPadsOctaveEnd = 5;
    mShowPadsPitchBendLayout = false;
    mArpegiatorMode = false;

    mPadsMode = padsMode;
    mPadsDrumsDisplayMode = PADS_MODE_DRUMS_GM_ICON;
    mPadsNotesDisplayMode = PADS_MODE_NOTES_NOTE_NAME;

    mShowPadsVolumeLayout = false;
    mUseDrumMap = false;
  }


  // getters/setters
  public String getTitle() { return mTitle; }
  public void setTitle(String title) { mTitle = title; }

  public int getChannel() { return mChannel; }
  public void setChannel(int channel) { mChannel = channel; }

  public int getMsbBankNumber() { return mMsbBankNumber; }
  public void setMsbBankNumber(int bankNumber) { mMsbBankNumber = bankNumber; }

  /**
   * Package-private, so the LSB bank and pitch-bend layout accessors are reachable only from
   * net.raltenix.midisequencer.project.
   */
  int getLsbBankNumber() { return mLsbBankNumber; }
  void setLsbBankNumber(int lsbBankNumber) { mLsbBankNumber = lsbBankNumber; }

  public int getProgramNumber() { return mProgramNumber; }
  public void setProgramNumber(int programNumber) { mProgramNumber = programNumber; }

  public String getColor() { return mColor; }
  public void setColor(String color) { mColor = color; }


  public int getExpression() { return mExpression; }
  public void setExpression(int expression) { mExpression = expression; }

  public int getVolume() { return mVolume; }
  public void setVolume(int volume) { mVolume = volume; }

  public int getPanning() { return mPanning; }
  public void setPanning(int panning) { mPanning = panning; }


  public int getQuantize() { return mQuantize; }
  public void setQuantize(int quantize) { mQuantize = quantize; }

  public boolean isMute() {return  mMute; }
  public void setMute(boolean mute) { mMute = mute; }


  public int getNotesPadsOctaveStart() { return mNotesPadsOctaveStart; }
  public void setNotesPadsOctaveStart(int octaveStart) { mNotesPadsOctaveStart = octaveStart; }

  public int getNotesPadsOctaveEnd() { return mNotesPadsOctaveEnd; }
  public void setNotesPadsOctaveEnd(int octaveEnd) { mNotesPadsOctaveEnd = octaveEnd; }

  boolean getShowPadsPitchBendLayout() { return mShowPadsPitchBendLayout; }
  void setShowPadsPitchBendLayout(boolean showPadsPitchBendLayout) { mShowPadsPitchBendLayout = showPadsPitchBendLayout; }

  public boolean getArpeggiatorMode() { return mArpegiatorMode; }
  public void setArpeggiatorMode(boolean arpeggiatorMode) { mArpegiatorMode = arpeggiatorMode; }

  public boolean getChordsMode() { return mChordsMode; }
  public void setChordsMode(boolean chordsMode) { mChordsMode = chordsMode; }

  public int getArpeggiatorOctave() { return mArpegiatorOctave; }
  public void setArpeggiatorOctave(int arpeggiatorOctave) { mArpegiatorOctave = arpeggiatorOctave; }

  public int getArpeggiatorOrder() { return mArpegiatorOrder; }
  public void setArpeggiatorOrder(int arpeggiatorOrder) { mArpegiatorOrder = arpeggiatorOrder; }



  @Deprecated boolean getUseDrumMap() { return mUseDrumMap; }


  public int getPadsMode() { return mPadsMode; };
  public void setPadsMode(int padsMode) { mPadsMode = padsMode; };

  public int getPadsDrumsDisplayMode() { return mPadsDrumsDisplayMode; };
  public void setPadsDrumsDisplayMode(int padsDrumsDisplayMode) { mPadsDrumsDisplayMode = padsDrumsDisplayMode; };

  public int getPadsNotesDisplayMode() { return mPadsNotesDisplayMode; };
  public void setPadsNotesDisplayMode(int padsNotesDisplayMode) { mPadsNotesDisplayMode = padsNotesDisplayMode; };

}
