/*
 * Feeds a RecyclerView with one row per MemberGeoInterestModel, creating each row as a
 * GeoMemberViewHolder and binding it to the model at its position. The listeners and controller
 * given at construction are handed unchanged to every holder, so row taps, popup-menu choices and
 * popup dismissals all reach the same host callbacks. setMembers swaps the backing list and forces
 * a full rebind.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.controllers.ViewGeoController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.MemberGeoInterestModel;

final class GeoMemberListAdapter extends RecyclerView.Adapter {
    private IGenericList<MemberGeoInterestModel> members;
    private LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;
    private PopupMenu.OnDismissListener dismissListener;
    private ViewGeoController controller;

    /**
     * Keeps the caller's list by reference and redraws every row. A null list shows zero rows, so
     * onBindViewHolder is never reached while members is null.
     */
    public void setMembers(IGenericList<MemberGeoInterestModel> members) {
        this.members = members;
        notifyDataSetChanged();
    }
    GeoMemberListAdapter(LayoutInflater inflater, ViewGeoController controller,
                                View.OnClickListener itemClickListener,
                                PopupMenu.OnMenuItemClickListener menuItemClickListener,
                                PopupMenu.OnDismissListener dismissListener){
        this.inflater = inflater;
        this.itemClickListener = itemClickListener;
        this.menuItemClickListener = menuItemClickListener;
        this.dismissListener = dismissListener;
        this.controller = controller;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row root gets the shared item listener as well, so a tap anywhere on the row reaches
        // it, not only taps on the option views the holder wires up.
        View view = inflater.inflate(R.layout.view_geo_member_list_item, null, false);
        view.setOnClickListener(itemClickListener);
        return new GeoMemberViewHolder(view, controller,
                itemClickListener,  menuItemClickListener, dismissListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GeoMemberViewHolder memberViewHolder = (GeoMemberViewHolder) holder;
        memberViewHolder.onBind(members.get(position));
    }

    @Override
    public int getItemCount() {
        return (members == null) ? 0 : members.size();
    }
}
