/*
 * Feeds a RecyclerView from a MemberDTO list given through setItems. setItems replaces the whole
 * list and redraws every row. Each new row is inflated from one layout and gets the shared click
 * listener. It is then wrapped in a holder built with the context-menu listener and controller
 * from the constructor. Binding passes the DTO at the row's position to that holder.
 */
package com.velrodor.falcontrack.droid.ui.users;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.controllers.MemberListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class MemberListAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    private View.OnCreateContextMenuListener contextMenuListener;
    private MemberListController controller;
    private IGenericList<MemberDTO> items;

    MemberListAdapter(LayoutInflater inflater, View.OnClickListener clickListener, View.OnCreateContextMenuListener menuListener, MemberListController ctrl) {
        this.inflater = inflater;
        this.itemClickListener = clickListener;
        this.contextMenuListener = menuListener;
        this.controller = ctrl;
    }

    @Override
    public final int getItemCount() {
        // A null list counts as zero rows, so no row is bound. That holds before setItems is first
        // called or after setItems(null).
        if (this.items != null) {
            return this.items.size();
        } else {
            return 0;
        }
    }

    /**
     * The cast holds because onCreateViewHolder is the only place this adapter makes holders.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        ((MemberQuickInfoViewHolder) holder).onBind(this.items.get(pos));
    }

    public final void setItems(IGenericList<MemberDTO> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.more_member_list_item_view, null, false);
        view.setOnClickListener(this.itemClickListener);
        return new MemberQuickInfoViewHolder(view, this.contextMenuListener, this.controller);
    }

}
