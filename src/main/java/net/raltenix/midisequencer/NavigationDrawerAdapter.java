/*
 * Feeds a RecyclerView with navigation drawer rows. onCreateViewHolder inflates nav_drawer_row,
 * and MyViewHolder looks up its title, icon and bottomView once per row view. onBindViewHolder
 * then fills those views from the item at the bound position. The list is kept as given, not
 * copied, so a change to it shows only after the RecyclerView is notified.
 */
package net.raltenix.midisequencer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    private final List<NavigationDrawerItem> data;

    public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params be resolved against
        // the RecyclerView without attaching the row to it.
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        NavigationDrawerItem current = data.get(position);
        holder.title.setText(current.getTitle());
        holder.icon.setImageDrawable(current.getIconDrawable());
        // GONE rather than INVISIBLE, so a row without a bottom view takes no space for it; both
        // cases are set because holders are reused for other rows.
        holder.bottomView.setVisibility(current.getShowBottomView() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;
        final View bottomView;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            bottomView = itemView.findViewById(R.id.bottomView);
        }
    }
}
