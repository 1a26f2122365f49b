/*
 * Adapter for the member strip: MemberViewHolder rows bound from an IGenericList, all sharing the
 * one click listener from the owner. The list is held by reference, so the owner can change it and
 * report single changes through RecyclerView's notify methods instead of calling setItems again.
 */
package com.velrodor.falcontrack.droid.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class MemberListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private IGenericList<MemberDTO> items;
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder , int position) {
        MemberViewHolder memberViewHolder = (MemberViewHolder)viewHolder;
        MemberDTO memberDTO = items.get(position);
        memberViewHolder.onBind(memberDTO);
    }

    MemberListAdapter(LayoutInflater inflater , View.OnClickListener clickListener) {
        super();
        this.inflater = inflater;
        this.clickListener = clickListener;
    }

    public final void setItems(IGenericList<MemberDTO> list) {
        items = list;
        notifyDataSetChanged();
    }


    public final int getItemCount() {
        // Zero until setItems is called, so no row is ever bound from a null list.
        return items != null ? items.size() : 0;
    }


    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup , int viewType) {
        View v = inflater.inflate(R.layout.home_member_list_item_view, null, false);
        // The row root gets the listener, so the View passed to onClick is this row.
        v.setOnClickListener(clickListener);
        return new MemberViewHolder(v);
    }


}
