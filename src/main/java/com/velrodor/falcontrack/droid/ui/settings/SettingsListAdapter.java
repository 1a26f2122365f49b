/*
 * Binds a list of SettingsDTO rows, using one layout with a status line for the first row and a
 * second layout for all the others. Each new row view gets the supplied click listener, and
 * onDataSetChanged swaps in a new list and redraws.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.SettingsDTO;
import com.velrodor.messenger.droid.util.ViewCompatUtil;

public class SettingsListAdapter extends RecyclerView.Adapter<SettingsViewHolder> {

    private View.OnClickListener itemClickListener;
    private Context context;
    /**
     * Null until the first onDataSetChanged call; the list is kept by reference.
     */
    private IGenericList<SettingsDTO> items;

    public SettingsListAdapter(View.OnClickListener itemClickListener, Context context) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View settingsItemView = null;
        if (viewType == 0) {
            settingsItemView = LayoutInflater.from(context).inflate(R.layout.tracker_settings_list_item_view1, null);
            settingsItemView.setOnClickListener(itemClickListener);
        } else if (viewType == 1) {
            settingsItemView = LayoutInflater.from(context).inflate(R.layout.tracker_settings_list_item_view2, null);
            settingsItemView.setOnClickListener(itemClickListener);
        }
        // The view type tells the holder whether to look up a status text view.
        return new SettingsViewHolder(settingsItemView, viewType);
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder holder, int position) {
        holder.titleText.setText(this.items.get(position).titleText);
        holder.iconImage.setImageResource(this.items.get(position).imageIcon);

        final int viewType = getItemViewType(position);
        if (viewType == 0) {
            // Only type 0 rows have statusText, so the subtitle is set for the first row only.
            holder.statusText.setText(this.items.get(position).subTitleText);
            ViewCompatUtil.setTintListForCompoundDrawablesWithIntrinsicBounds(this.context, holder.statusText, -1, -1, R.color.color_757575, -1);
        } else if (viewType == 1){
            // Type 1 rows tint the icon drawable itself instead.
            ViewCompatUtil.setDrawableTintByFix(holder.iconImage.getDrawable(), this.context, R.color.color_757575);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void onDataSetChanged(IGenericList<SettingsDTO> settingsList) {
        this.items = settingsList;
        // notifyDataSetChanged rebinds every visible row, since no finer change is reported.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives type 0, and positions 1, 2 and up give type 1.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
