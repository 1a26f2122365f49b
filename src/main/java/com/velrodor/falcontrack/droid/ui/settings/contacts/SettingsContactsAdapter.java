/*
 * Adapts a list of ListItem rows for the contacts settings ListView. Each row is inflated from
 * settings_contacts_list_view_row once, keeps its SettingsContactsItemViewHolder in the view tag,
 * and is rebound for every position it shows. setItems replaces the list and refreshes the view.
 */
package com.velrodor.falcontrack.droid.ui.settings.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.ListItem;

final class SettingsContactsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private IGenericList<ListItem> items;

    SettingsContactsAdapter(Context context, IGenericList<ListItem> listItems) {

        super();
        this.context = context;
        this.items = listItems;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the adapter can be set on the ListView before the
        // activity has any rows.
        if (items != null)
            return items.size();
        else return 0;
    }

    @Override
    public Object getItem(int position) {
        return getListItem(position);
    }

    private ListItem getListItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so it identifies a row only until the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SettingsContactsItemViewHolder contactItemViewHolder;
        // A new view gets a holder stored in its tag; a recycled view reuses that holder, so only
        // onBind repeats for each position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.settings_contacts_list_view_row, null);
            contactItemViewHolder = new SettingsContactsItemViewHolder(convertView);
            convertView.setTag(contactItemViewHolder);
        } else {
            contactItemViewHolder = (SettingsContactsItemViewHolder) convertView.getTag();
        }
        contactItemViewHolder.onBind(getListItem(position));
        return convertView;
    }

    public void setItems(IGenericList<ListItem> items) {
        this.items = items;
        // Makes the ListView fetch the count and rows again from the new list.
        notifyDataSetChanged();
    }
}
