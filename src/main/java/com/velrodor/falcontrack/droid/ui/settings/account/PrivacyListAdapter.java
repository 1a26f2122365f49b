/*
 * Feeds the privacy ListView. It reports the row count, inflates a row view or reuses a recycled
 * one, and hands the ListItem to a PrivacyItemViewHolder kept in the view's tag. setItems swaps in
 * a new list and makes the ListView redraw.
 */
package com.velrodor.falcontrack.droid.ui.settings.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;

final class PrivacyListAdapter extends BaseAdapter {
    private IGenericList<ListItem> items;
    private LayoutInflater inflater;
    private Context context;
    PrivacyListAdapter(Context context, IGenericList<ListItem> items){
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public final int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    private ListItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id, so an id follows the position rather than the item.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PrivacyItemViewHolder holder;
        View view = convertView;
        if (view == null) {
            // Inflated with no parent, so the layout params declared on the row root in XML are
            // not applied.
            view = inflater.inflate(R.layout.settings_privacy_list_row, null);
            holder = new PrivacyItemViewHolder(view);
            view.setTag(holder);
        } else {

            // view.getTag() holds the reference to the previous
            // view holder so we can reuse it.
            holder = (PrivacyItemViewHolder) view.getTag();
        }

        ListItem item = getItemAt(position);

        // Notify the holder object of that we are binding the data
        // to it.
        holder.onBind(item);
        return view;
    }

    /**
     * Keeps the reference it is given; notifyDataSetChanged makes the ListView call getCount and
     * getView again.
     */
    public final void setItems(IGenericList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
