/*
 * Twelve scale degrees, each with a long title and a Roman-numeral short title; id and index both
 * equal the constant's declaration position, 0 to 11.
 */
package net.raltenix.midisequencer.enums;

public enum EnumDegree
{
    /**
     * Short titles are upper-case for plain degrees and lower-case for the minor ones, e.g. "ii"
     * for iim.
     */
    i(0, 0, "First", "I"),
    iim(1, 1, "Second minor", "ii"),
    ii(2, 2, "Second", "II"),
    iiim(3, 3, "Third minor", "iii"),
    iii(4, 4, "Third", "III"),
    iv(5, 5, "4", "IV"),
    vm(6, 6, "Fifth minor", "v"),
    v(7, 7, "Fifth", "V"),
    vim(8, 8, "Sixth minor", "vi"),
    vi(9, 9, "Sixth", "VI"),
    viim(10, 10, "Seventh minor", "vii"),
    vii(11, 11, "Seventh", "VII");
    public final int id;
    public final String title;
    public final String titleShort;
    public final int index;

    EnumDegree(int _id, int _index, String _title, String _titleShort)
    {
        this.id = _id;
        this.index = _index;
        this.title = _title;
        this.titleShort = _titleShort;
    }
}
