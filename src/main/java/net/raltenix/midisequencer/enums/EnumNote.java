/*
 * Lists the twelve pitch classes of an octave in semitone order, each with a number from 0 to 11,
 * a short label, and a label giving both spellings of sharps and flats.
 */
package net.raltenix.midisequencer.enums;

public enum EnumNote
{
    c(0, 0, "C", "C"),
    cd(1, 1, "C#", "C#/Db"),
    d(2, 2, "D", "D"),
    eb(3, 3, "Eb", "D#/Eb"),
    e(4, 4, "E", "E"),
    f(5, 5, "F", "F"),
    fd(6, 6, "F#", "F#/Gb"),
    G(7, 7, "G", "G"),
    Ab(8, 8, "Ab", "G#/Ab"),
    a(9, 9, "A", "A"),
    bb(10, 10, "Bb", "A#/Bb"),
    b(11, 11, "B", "B");
    public final int id;
    public final String title;
    public final String titleBoth;
    /**
     * In every constant here, index holds the same value as id.
     */
    public final int index;

    EnumNote(int _id, int _index, String _title, String _titleBoth)
    {
        this.id = _id;
        this.index = _index;
        this.title = _title;
        this.titleBoth = _titleBoth;
    }
}
