/*
 * Holds one spinner entry's title, int value and icon id in package-private fields; the
 * constructor order is title, value, icon.
 */
package net.raltenix.midisequencer.adapters;

public class SpinnerIconTextValueAdapterItem {

    final int iconResourceId;
    final String title;
    final int value;

    public SpinnerIconTextValueAdapterItem(String _title, int _value, int _iconResourceId)
    {
        this.title = _title;
        this.value = _value;
        this.iconResourceId = _iconResourceId;
    }
}
