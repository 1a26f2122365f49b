/*
 * Adapter that shows a list of GeoDTO items as check-in rows, each a GeoViewHolder bound to its
 * item. setItems swaps in a new list and redraws every row. One shared click listener, supplied by
 * the owner, is attached to each row.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;

final class GeoListAdapter extends RecyclerView.Adapter {
    private IGenericList<GeoDTO> items;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    public final void onBindViewHolder(
            android.support.v7.widget.RecyclerView.ViewHolder viewHolder , int position) {
        GeoViewHolder geoViewHolder = (GeoViewHolder) viewHolder;
        GeoDTO geo = items.get(position);
        // In this adapter the second argument of onBind is always false.
        geoViewHolder.onBind(geo , false);
    }

    GeoListAdapter(Context context , View.OnClickListener clickListener) {
        super();
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    public final int getItemCount() {
        // A list that was never set counts as empty, so onBindViewHolder is never reached before
        // setItems.
        return items != null ? items.size() : 0;
    }



    public final void setItems(IGenericList<GeoDTO> list) {
        items = list;
        notifyDataSetChanged();
    }


    public final android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.checkin_list_item_view_row, null, false);
        v.setOnClickListener(clickListener);
        return new GeoViewHolder(v);
    }





}
