/*
 * Feeds a Spinner from a held list of SpinnerIconTextValueAdapterItem entries and shows each
 * entry's icon and title in both the closed view and the drop-down rows. getCount and getItem read
 * that list rather than the ArrayAdapter's own storage. Both row methods inflate layouts through
 * the context cast to MainActivity, so the adapter must be built with that activity or a
 * ClassCastException follows.
 */
package net.raltenix.midisequencer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.raltenix.midisequencer.MainActivity;
import net.raltenix.midisequencer.R;

public class SpinnerIconTextValueAdapter extends ArrayAdapter
{
    private final Context context;
    private final List<SpinnerIconTextValueAdapterItem> strings;
    private final int resource;
    private final int textViewResourceId;

    public SpinnerIconTextValueAdapter(final Context context, final int resource, final int textViewResourceId, final List<SpinnerIconTextValueAdapterItem> strings)
    {
        // The superclass gets the same ids, but its own internal list stays empty; the overrides
        // below read the held list instead.
        super(context, resource, textViewResourceId);
        this.strings = strings;
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public int getCount()
    {
        return strings.size();
    }

    @Override
    public SpinnerIconTextValueAdapterItem getItem(final int position)
    {
        return strings.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The id is the row position itself, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View view = convertView;
        // A view is inflated and filled only when there is none to reuse; a passed-in convertView
        // is returned as it came.
        if (convertView == null)
        {
            // The inflated layout must contain an ImageView with R.id.icon and a TextView with
            // android.R.id.text1, or the casts and lookups that follow fail.
            view = ((MainActivity) this.context).getLayoutInflater().inflate(this.resource, parent, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(this.strings.get(position).iconResourceId);
            ((TextView) view.findViewById(android.R.id.text1)).setText(this.strings.get(position).title);
        }
        return view;
    }

    @Override
    public LinearLayout getDropDownView(int position, View view, ViewGroup parent) {
        // The id given as textViewResourceId is inflated here as the whole drop-down row, whose
        // root must be a LinearLayout holding the same icon and text1 views; a new row is built on
        // every call and the passed view is not reused.
        final LinearLayout _LinearLayout = (LinearLayout) ((MainActivity) this.context).getLayoutInflater().inflate(this.textViewResourceId, parent, false);
        ((ImageView) _LinearLayout.findViewById(R.id.icon)).setImageResource(this.strings.get(position).iconResourceId);
        ((TextView) _LinearLayout.findViewById(android.R.id.text1)).setText(this.strings.get(position).title);
        return (_LinearLayout);
    }

}
