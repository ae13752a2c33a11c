/*
 * Text-only counterpart of the icon spinner adapter: it supplies SpinnerTextValueAdapterItem
 * entries from a held list and writes each title into android.R.id.text1. The closed view and the
 * drop-down rows use separate layouts. Both are inflated through the context cast to MainActivity,
 * so the adapter must be built with that activity.
 */
package net.raltenix.midisequencer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.raltenix.midisequencer.MainActivity;

public class SpinnerTextValueAdapter extends ArrayAdapter {
    private final Context context;
    private final List<SpinnerTextValueAdapterItem> strings;
    private final int mItemViewResource;
    private final int mDropDownViewResource;

    public SpinnerTextValueAdapter(final Context context, final int itemViewResource, final List<SpinnerTextValueAdapterItem> strings, final int dropDownViewResource) {
        // Only the item layout reaches the superclass; the drop-down layout is kept here and
        // applied by getDropDownView.
        super(context, itemViewResource);
        this.strings = strings;
        this.context = context;
        mItemViewResource = itemViewResource;
        mDropDownViewResource = dropDownViewResource;
    }

    @Override
    public int getCount() {
        return strings.size();
    }

    @Override
    public SpinnerTextValueAdapterItem getItem(final int position) {
        return strings.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // Inflation and text setting happen only when no view is recycled; concatenating with ""
        // makes a null title show as the text "null".
        if (convertView == null) {
            view = ((MainActivity) context).getLayoutInflater().inflate(mItemViewResource, parent, false);
            ((TextView) view.findViewById(android.R.id.text1)).setText(strings.get(position).title + "");
        }
        return view;
    }

    @Override
    public ViewGroup getDropDownView(int position, View view, ViewGroup parent) {
        // A new row is inflated on each call from the drop-down layout, whose root must be a
        // ViewGroup containing android.R.id.text1.
        final ViewGroup _View = (ViewGroup)((MainActivity) context).getLayoutInflater().inflate(this.mDropDownViewResource, parent, false);
        ((TextView) _View.findViewById(android.R.id.text1)).setText(strings.get(position).title);
        return (_View);
    }
}
