package net.raltenix.midisequencer.enums;

import java.util.ArrayList;
import java.util.List;

// Defines the different scales/chords
public enum EnumScale {

	// Scales
	// @formatter:off
	Chromatic(new int[]{ 0,1,2,3,4,5,6,7,8,9,10,11 },
			false,"Chromatic",
			"","") ,
			
	M(new int[]{ 0,2,4,5,7,9,11 },
			false,"Major",
			"","") , // 7 tones, not using the 12th		
			
	mNatural(new int[]{ 0,2,3,5,7,8,10 },
			false,"Minor natural",
			"","") ,
			
	mMelodic(new int[]{ 0,2,3,5,7,9,11 },
			false,"Minor melodic",
			"","") ,
			
	mHarmonic(new int[]{ 0,2,3,5,7,8,11 },
			false,"Minor harmonic",
			"","") ,
			
			
	// Pentatonic - 5 tones scales
	PentatonicMinor(new int[]{ 0,3,5,7,10 } ,
			false,"Pentatonic minor",
			"","") ,
	
	PentatonicMajor(new int[]{ 0,2,4,7,9 } ,
			false,"Pentatonic major","","") ,
	
	// Whole tone - 6 tones scales
	WholeTone(new int[]{ 0,2,4,6,8,10 } ,
			false,"Whole tone","","") ,
			
	// Persian - 7 tones scales
	Persian(new int[]{ 0,1,3,5,7,8,10 } ,
			false,"Persian","","") ,

	// Seventh
	M7(new int[]{ 0,2,4,5,7,9,10 } ,
			false,"Major 7th","","") ,
	
	m7(new int[]{ 0,2,3,5,7,9,10 } ,
			false,"Minor 7th","","") ,
			
			
			
	// Chords @formatter:on
	Chord5(new int[]{ 0, 7 },
			true,"5",
			"%s5",
			"%s 5"),
	
	ChordM(new int[]{ 0, 4, 7 },
			true,"Major",
			"%s",
			"%s major"),

	Chordm(new int[]{ 0, 3, 7 },
			true,"Minor",
			"%sm",
			"%s minor"),
			
	ChordAug(new int[]{ 0, 4, 8 },
			true,"Augmented",
			"%saug",
			"%s augmented"),
			
	ChordDim(new int[]{ 0, 3, 6 },
			true,"Diminished",
			"%sdim",
			"%s diminished"),
			
	ChordSus4(new int[]{ 0, 5, 7 },
			true,"Suspended 4",
			"%ssus4",
			"%s suspended 4"),
			
	ChordSus2(new int[]{ 0, 2, 7 },
			true,"Suspended 2",
			"%ssus2",
			"%s suspended 2"),

	ChordM7(new int[]{ 0, 4, 7, 10 },
			true,"Dominant 7th",
			"%s7",
			"%s dominant 7th"),

	Chordm7(new int[]{ 0, 3, 7, 10 },
			true,"Minor 7th",
			"%sm7",
			"%s minor 7th"),
			
	ChordM7M(new int[]{ 0, 4, 7, 11 },
			true,"Major 7th",
			"%s7M",
			"%s major 7th"),

	Chordm7M(new int[]{ 0, 3, 7, 11 },
			true,"m7M",
			"%sm7M",
			"%s m7M"),
			
	ChordM7m5b(new int[]{ 0, 4, 6, 10 },
			true,"Dominant 7th flat 5",
			"%s7(b5)",
			"%s dominant 7th flat 5"),
	
	ChordM7m5d(new int[]{ 0, 4, 8, 10 },
			true,"7m5#",
			"%sM7m5#",
			"%s 7m5#"),

	Chordm5b7bb(new int[]{ 0, 3, 6, 9 },
			true,"Diminished 7th",
			"%sdim7",
			"%s diminished 7th"),

	ChordM9(new int[]{ 0, 2, 4, 7, 11 },
			true,"Major 9th",
			"%s9",
			"%s major 9th"),

	Chordm9(new int[]{ 0, 2, 3, 7, 10 },
			true,"Minor 9th",
			"%sm9",
			"%s minor 9th"),
	
	ChordM11(new int[]{ 0, 2, 4, 5, 7, 11 },
			true,"Major 11th",
			"%s11",
			"%s major 11th"),
	
	Chordm11(new int[]{ 0, 2, 3, 5, 7, 10 },
			true,"Minor 11th",
			"%sm11",
			"%s minor 11th"),
	
	// 4 =  Major 4th (addition)
	ChordM4(new int[]{ 0, 4, 5 , 7},
			true,"4",
			"%s4",
			"%s 4"),

	// 4 =  Minor 4th (addition)
	Chordm4(new int[]{ 0, 3, 5 , 7},
			true,"m4",
			"%sm4",
			"%s m4"),
			
			
	ChordM6M(new int[]{ 0, 4, 7 , 9},
			true,"Major 6th",
			"%s6",
			"%s major 6th"),
	
	Chordm6M(new int[]{ 0, 3, 7 , 9},
			true,"Minor 6th",
			"%sm6",
			"%s minor 6th");
	; // @formatter:off

	private static final int NB_NOTES = 12; // Tones per octave

	/**
	 * Every constant's intervals start at 0, rise in order and stay within 0 to 11. The matchers
	 * below rely on that leading 0 when given empty input.
	 */
	public final int[] intervals;
	public final boolean isChord; // Scale or Chord
	public final String title;
	public final String templateString;
	public final String templateStringLong;

	private EnumScale(int[] theIntervals,boolean isChord,String theTitle, String theTemplateString,String theTemplateStringLong) {
		this.intervals = theIntervals;
		this.isChord = isChord;
		this.title = theTitle;
		this.templateString = theTemplateString;
		this.templateStringLong = theTemplateStringLong;
	}

	/**
	 * Returns the scale index for the given list of notes. If no scale matches, the returned index = -1
	 * 
	 * @param theIntervals
	 *            - notes, reduced to one octave before matching
	 * @return the scale index, or -1
	 */
	public static int getScaleIndexByIntervals(List<Integer> theIntervals) {
		int[] notes = new int[theIntervals.size()];

		// Transform "theIntervals" to an int-array
		for (int i = 0; i < theIntervals.size(); i++) {
			// Adding 60, a multiple of 12, keeps offsets down to -60 non-negative before the
			// modulo: -3 gives 57 % 12 = 9, 14 gives 74 % 12 = 2. Anything below -60 still leaves
			// a negative remainder and matches no constant.
			notes[i] = (theIntervals.get(i) + 60) % NB_NOTES;
		}

		return getScaleIndexByIntervals(notes);
	}

	/**
	 * Returns the index of the scale whose intervals are exactly the given ones. If several match, the last one wins. If no scale matches, the returned index = -1
	 * 
	 * @param theIntervals
	 *            Interval notes to compare with the intervals of each scale
	 * @return the matching scale index, or -1
	 */
	public static int getScaleIndexByIntervals(int[] theIntervals) {
		// Matching is set equality, so order and repeated notes are ignored. An empty array
		// returns -1 because every constant contains 0. Values are compared as given, not reduced
		// to one octave.
		int bestIdx = -1;

		// If intervals are not null
		if (theIntervals != null) {
			boolean intervalFound = true;

			EnumScale[] values = EnumScale.values();

			// Loop through all EnumScale values to find which one matches "theIntervals"
			for (int j = 0; j < values.length; j++) {

				// If all provided intervals are inside the current "EnumScale"
				for (int interval : theIntervals) {
					if (!intArraycontains(values[j].intervals, interval)) {
						intervalFound = false;
					}
				}
				// And all intervals of the current "EnumScale" are provided
				for (int n = 0; n < values[j].intervals.length; n++) {
					if (!intArraycontains(theIntervals, values[j].intervals[n])) {
						intervalFound = false;
					}
				}
				if (intervalFound) {
					// There is no break, so the last equal constant wins. Chords are declared
					// after scales, so a set equal to both resolves to the chord.
					bestIdx = j;
				}

				// The flag is reset for each constant; without this, one failed constant would
				// block every later match.
				intervalFound = true;
			}
		}

		return bestIdx;
	}

	/**
	 * Returns all scales and chords whose intervals are all contained in the given ones, in enum order
	 * 
	 * @param theIntervals
	 *            Interval notes to search in
	 * @return the matching scales, empty if none is found
	 */
	public static List<EnumScale> getAllScalesIn(int[] theIntervals) {
		// This is a subset test only. A null or empty array gives an empty list, since every
		// constant needs 0. For example, {0,4,7,11} yields Chord5, ChordM and ChordM7M.
		List<EnumScale> theMatchingEnum = new ArrayList<EnumScale>();

		boolean intervalFound = true;

		// If intervals are not null
		if (theIntervals != null) {
			EnumScale[] values = EnumScale.values();

			// Loop through all EnumScale values to find which ones fit in "theIntervals"
			for (int j = 0; j < values.length; j++) {

				// If all intervals of the current "EnumScale" are among the provided ones
				for (int interval = 0; interval < values[j].intervals.length; interval++) {
					if (!intArraycontains(theIntervals, values[j].intervals[interval])) {
						intervalFound = false;
					}
				}
				if (intervalFound) {
					theMatchingEnum.add(values[j]);
				}

				intervalFound = true;
			}
		}

		return theMatchingEnum;
	}

	/**
	 * Returns all scales (no chords) whose intervals are all contained in the given ones, in enum order
	 * 
	 * @param theIntervals
	 *            Interval notes to search in
	 * @return the matching scales, empty if none is found
	 */
	public static List<EnumScale> getScalesIn(int[] theIntervals) {
		List<EnumScale> theMatchingEnum = new ArrayList<EnumScale>();

		boolean intervalFound = true;

		// If intervals are not null
		if (theIntervals != null) {
			EnumScale[] values = EnumScale.values();

			// Loop through all EnumScale values to find which ones fit in "theIntervals"
			for (int j = 0; j < values.length; j++) {

				// Compute scale only
				if (!values[j].isChord) {

					// If all intervals of the current "EnumScale" are among the provided ones
					for (int interval = 0; interval < values[j].intervals.length; interval++) {
						if (!intArraycontains(theIntervals, values[j].intervals[interval])) {
							intervalFound = false;
						}
					}
					if (intervalFound) {
						theMatchingEnum.add(values[j]);
					}

					intervalFound = true;
				}
			}
		}

		return theMatchingEnum;
	}

	/**
	 * Returns all chords whose intervals are all contained in the given ones, in enum order
	 * 
	 * @param theIntervals
	 *            Interval notes to search in
	 * @return the matching chords, empty if none is found
	 */
	public static List<EnumScale> getChordsIn(int[] theIntervals) {
		List<EnumScale> theMatchingEnum = new ArrayList<EnumScale>();

		boolean intervalFound = true;

		// If intervals are not null
		if (theIntervals != null) {
			EnumScale[] values = EnumScale.values();

			// Loop through all EnumScale values to find which ones fit in "theIntervals"
			for (int j = 0; j < values.length; j++) {

				// Compute chord only
				if (values[j].isChord) {

					// If all intervals of the current "EnumScale" are among the provided ones
					for (int interval = 0; interval < values[j].intervals.length; interval++) {
						if (!intArraycontains(theIntervals, values[j].intervals[interval])) {
							intervalFound = false;
						}
					}
					if (intervalFound) {
						theMatchingEnum.add(values[j]);
					}

					intervalFound = true;
				}
			}
		}

		return theMatchingEnum;
	}

	/**
	 * Perform verification if the int-array contains the value
	 * 
	 * @param arr
	 *            the array to search in
	 * @param targetValue
	 *            the value to find
	 * @return true if the value is in the array
	 */
	public static boolean intArraycontains(int[] arr, int targetValue) {
		// A null array throws NullPointerException here rather than returning false.
		for (int s : arr) {
			if (s == targetValue)
				return true;
		}
		return false;
	}

	/**
	 * Find the array position of the searched value
	 * 
	 * @return position of the value inside intArray, -1 if not found
	 */
	public static int getIntArrayPosition(int[] intArray, int searchedvalue) {
		// When the value repeats, the first position is returned.
		for (int i = 0; i < intArray.length; i++) {
			if (intArray[i] == searchedvalue) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Checks whether the intervals contain the given interval, ignoring the octave
	 * 
	 * @param intervals
	 *            the intervals to search in
	 * @param intervalToFind
	 *            the interval to find
	 * @return true if an interval matches modulo one octave
	 */
	public static boolean scaleContainsIntervalAbsolute(int[] intervals, int intervalToFind) {
		for (int interval : intervals) {
			// Java's % keeps the sign of the left operand, so -1 stays -1 and does not match 11.
			// 14 and 2 both reduce to 2 and match.
			if (interval % NB_NOTES == intervalToFind % NB_NOTES) {
				return true;
			}
		}
		return false;
	}
}
