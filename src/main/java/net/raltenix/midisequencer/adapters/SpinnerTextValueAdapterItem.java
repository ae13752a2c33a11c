/*
 * Immutable spinner entry: a shown title and its public int value.
 */
package net.raltenix.midisequencer.adapters;

public class SpinnerTextValueAdapterItem {

    public final int value;
    public final String title;

    public SpinnerTextValueAdapterItem(String _title, int _value) {
        this.title = _title;
        this.value = _value;
    }
}
