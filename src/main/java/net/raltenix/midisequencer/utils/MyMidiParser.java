/*
 * Builds a summary of a MIDI file from a path: it reads the file once, then walks every event of
 * every track to record each track's name, program number and note-on count, and to gather time
 * signatures and lyric syllables. After that walk, it closes each time signature at the next one's
 * start tick and joins the syllables into words and sentences by their leading marker characters.
 * The constructor does all the work, and callers read the results from the public fields. If the
 * file can't be read, every list stays empty and resolution and length stay zero.
 */
package net.raltenix.midisequencer.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.raltenix.midi.MidiFile;
import net.raltenix.midi.MidiTrack;
import net.raltenix.midi.event.MidiEvent;
import net.raltenix.midi.event.NoteOn;
import net.raltenix.midi.event.ProgramChange;
import net.raltenix.midi.event.meta.Lyrics;
import net.raltenix.midi.event.meta.Text;
import net.raltenix.midi.event.meta.TimeSignature;
import net.raltenix.midi.event.meta.TrackName;

public class MyMidiParser {

  public List<MyMidiParserTrack> mTracks;
  private MidiFile mMidiFile;
  public int mResolution;
  public long mLengthInTicks;


  public List<TimeSignatureBlock> mTimeSignatures = new ArrayList<>();

  // lyrics stuff
  List<LyricsSyllable> mLyricsSyllables;
  List<LyricsWord> mLyricsWords; // all words
  public List<LyricsSentence> mLyricsSentences; // all sentences


  public MyMidiParser(String filePath) {

    File midiFile = new File(filePath);

    // Try-with-resources closes the stream. On an IOException, mMidiFile stays null, so the next
    // step takes its empty branch.
    try (FileInputStream in = new FileInputStream(midiFile)) {
      mMidiFile = new MidiFile(in);

    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    // empty lists when the file can't be read
    loadAllInformation();

  }


  private void loadAllInformation() {
    mTracks = new ArrayList<>();

    mTimeSignatures = new ArrayList<>();
    mLyricsSyllables = new ArrayList<>();
    mLyricsWords = new ArrayList<>();
    mLyricsSentences = new ArrayList<>();

    if (mMidiFile != null) {

      mResolution = mMidiFile.getResolution();
      mLengthInTicks =  mMidiFile.getLengthInTicks();

      // Tracks are added in file order, so an index into mTracks matches the track's index in the
      // MIDI file.
      for (int i=0; i<mMidiFile.getTracks().size(); i++) {

        MidiTrack midiTrack = mMidiFile.getTracks().get(i);
        MyMidiParserTrack myMidiParserTrack = new MyMidiParserTrack();

        for (MidiEvent event : midiTrack.getEvents()) {

          // If a track has more than one TrackName or ProgramChange, the last one wins.
          // ProgramNumber stays -1 when the track has none.
          if (event instanceof TrackName) {
            TrackName trackNameEvent = (TrackName)event;
            myMidiParserTrack.setTitle(trackNameEvent.getTrackName());
          }

          if (event instanceof ProgramChange) {
            ProgramChange programChange = (ProgramChange)event;
            myMidiParserTrack.setProgramNumber(programChange.getProgramNumber());
          }

          if (event instanceof TimeSignature) {
            TimeSignature timeSignature = (TimeSignature)event;
            // Time signatures from all tracks go into one shared list, in track order and then
            // event order.
            mTimeSignatures.add(new TimeSignatureBlock(timeSignature));
          }

          if (event instanceof Lyrics) {
            Lyrics lyrics = (Lyrics)event;
            mLyricsSyllables.add(new LyricsSyllable(lyrics));
          }

          // sometimes lyrics are not in lyrics format but in text
          if (event instanceof Text) {
            // Text events are mixed with Lyrics events in the same syllable list, in the order
            // they appear.
            Text text = (Text)event;
            mLyricsSyllables.add(new LyricsSyllable(text));
          }

          if (event instanceof NoteOn) {
            myMidiParserTrack.addNotesOnCount();
          }

        }

        mTracks.add(myMidiParserTrack);

      }

      // correct time signature duration...
      for (int i = 0; i < mTimeSignatures.size(); i++) {
        // Each block ends where the next block in the list starts, and the last block ends at the
        // file length. For example, blocks at ticks 0 and 1920 in a 3840-tick file both get a
        // duration of 1920.
        if (i < mTimeSignatures.size()-1)
          mTimeSignatures.get(i).setTickEnd(mTimeSignatures.get(i+1).Tick);
        else
          mTimeSignatures.get(i).setTickEnd(mMidiFile.getLengthInTicks());
      }


      // lyrics - assign to words and sentences
      // let's work on "syllables" data

      // words are if first syllable letter begin with \
      for (int i = 0; i < mLyricsSyllables.size(); i++) {
        // check existing text
        if (mLyricsSyllables.get(i).Text.length() > 0) {
          // The Java literal "\\" is one backslash. A word keeps that backslash in its text.
          // Syllables that come before the first backslash belong to no word.
          if (mLyricsSyllables.get(i).Text.substring(0,1).equals("\\")) {
            // new one
            long start = mLyricsSyllables.get(i).Tick;
            mLyricsWords.add(new LyricsWord(start, mLyricsSyllables.get(i).Text));
          } else {
            // extend currently last
            if (mLyricsWords.size() > 0) {
              mLyricsWords.get(mLyricsWords.size()-1).appendText(mLyricsSyllables.get(i).Text);
            }
          }
        }

      }

      // same for sentences, but with / characters
      // sentences are if first syllable letter begin with \ or /
      for (int i = 0; i < mLyricsSyllables.size(); i++) {
        // check existing text
        if (mLyricsSyllables.get(i).Text.length() > 0) {
          // For syllables "\Hel", "lo", "/wor", "ld" at ticks 0, 120, 480 and 600, the words
          // become just "\Hello/world". The sentences become "Hello" (0 to 480) and "world" (480
          // to the file length).
          if (mLyricsSyllables.get(i).Text.substring(0,1).equals("\\") ||
              mLyricsSyllables.get(i).Text.substring(0,1).equals("/")) {
            // new one
            long start = mLyricsSyllables.get(i).Tick;

            // set end for previous
            if (mLyricsSentences.size() > 0) {
              mLyricsSentences.get(mLyricsSentences.size()-1).setTickEnd(start);
            }

            // new sentence
            String sentenceText = mLyricsSyllables.get(i).Text;
            // Only the opening marker is removed. Syllables appended later keep their text as it
            // is.
            sentenceText = sentenceText.substring(1, sentenceText.length());
            mLyricsSentences.add(new LyricsSentence(start, sentenceText));
          } else {
            // extend currently last
            if (mLyricsSentences.size() > 0) {
              mLyricsSentences.get(mLyricsSentences.size()-1).appendText(mLyricsSyllables.get(i).Text);
            }
          }
        }

      }
      // need to set end of currently last
      if (mLyricsSentences.size() > 0)
        mLyricsSentences.get(mLyricsSentences.size()-1).setTickEnd(mLengthInTicks);

    } else {
      Log.d("LYDE", "LYDE MyMidiParser::loadAllInformation midi file is null" );
    }
  }


  /**
   * The fields are public for reading, but the setters are package-private, so the fields are set
   * only while the file is parsed.
   */
  public class MyMidiParserTrack {
    public String Title = null;
    public int ProgramNumber = -1;
    public int NotesOnCount = 0;

    MyMidiParserTrack() {}

    void setTitle(String title) { Title = title.trim(); }
    void setProgramNumber(int programNumber) { ProgramNumber = programNumber; }
    void addNotesOnCount() { NotesOnCount++; }
  }

  /**
   * Holds one text-bearing event and its tick, whether it came from a Lyrics event or a Text
   * event.
   */
  class LyricsSyllable {
    final long Tick;
    final String Text;

    LyricsSyllable(Lyrics lyrics) {
      Tick = lyrics.getTick();
      Text = lyrics.getLyric();
    }

    LyricsSyllable(Text text) {
      Tick = text.getTick();
      Text = text.getText();
    }
  }

  public class LyricsWord {
    final long Tick;
    String Text;

    LyricsWord(long tick, String text) {
      Tick = tick;
      Text = text;
    }

    void appendText(String text) {
      Text += text;
    }
  }

  public class LyricsSentence {
    public final long Tick;
    public String Text;
    public long TickEnd;

    LyricsSentence(long tick, String text) {
      Tick = tick;
      Text = text;
    }

    void appendText(String text) {
      Text += text;
    }

    void setTickEnd(long tickEnd) { TickEnd = tickEnd; }
  }


  /**
   * TickEnd and TickDuration are filled only by setTickEnd, which loadAllInformation calls once
   * for every block in the list.
   */
  public class TimeSignatureBlock {
    public final long Tick;
    long TickEnd;
    public long TickDuration;
    public final int Meter;
    public final int Division;
    public final int Numerator;
    public final int DenominatorValue;
    public final int RealDenominator;

    TimeSignatureBlock(TimeSignature timeSignature) {
      Tick = timeSignature.getTick();
      Meter = timeSignature.getMeter();
      Division = timeSignature.getDivision();
      Numerator = timeSignature.getNumerator();
      DenominatorValue = timeSignature.getDenominatorValue();
      RealDenominator = timeSignature.getRealDenominator();
    }

    void setTickEnd(long tickEnd) {
      TickEnd = tickEnd;
      // The duration is recomputed on each call, so it always matches the latest end tick.
      TickDuration = TickEnd - Tick;
    }
  }

}
