/*
 * RecyclerView adapter that shows a list of GroupDTO rows. Each row view gets the shared click and
 * long-click listeners, and each holder gets the controller and the owning fragment. The list
 * stays empty, with a count of 0, until onDataSetChanged supplies data together with the launch
 * mode and domain topic type used for every bind.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.controllers.GroupListController;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

/**
 * Shows GroupDTO rows and binds each one with the launch mode and domain topic type that were
 * last supplied.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListItemViewHolder> {
    /**
     * Both stay at 0 until the first onDataSetChanged call.
     */
    private int launchMode;
    private int domainTopicType;
    private IGenericList<GroupDTO> items;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private LayoutInflater inflater;
    private GroupListController controller;
    private GroupListFragment fragment;


    GroupListAdapter(LayoutInflater inflater, GroupListController controller,
                     View.OnClickListener clickListener,
                     View.OnLongClickListener longClickListener, GroupListFragment fragment) {

        this.inflater = inflater;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.fragment = fragment;
        this.controller = controller;
    }

    @Override
    public GroupListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so the layout parameters on its root are ignored.
        // The same click listener goes both on the row and into the holder.
        View v = inflater.inflate(R.layout.group_list_item_view, null, false);
        v.setOnClickListener(clickListener);
        v.setOnLongClickListener(longClickListener);
        return new GroupListItemViewHolder(v, clickListener, controller, fragment);
    }

    @Override
    public void onBindViewHolder(GroupListItemViewHolder holder, int position) {
        // Each row is bound with the adapter-wide launch mode and topic type, not with values
        // stored per item.
        holder.onBind(items.get(position), launchMode, domainTopicType);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter is safe to attach before any data arrives.
        return items != null ? items.size() : 0;
    }

    /**
     * The position must be within the current list's size.
     */
    public GroupDTO getItem(int position) {
        return items.get(position);
    }

    /**
     * Replaces the list, launch mode and domain topic type, then rebinds every visible row with a
     * full refresh and no per-item diff.
     */
    public void onDataSetChanged(IGenericList<GroupDTO> data, int launchMode, int domainTopicType) {
        items = data;
        this.launchMode = launchMode;
        this.domainTopicType = domainTopicType;
        notifyDataSetChanged();
    }
}
