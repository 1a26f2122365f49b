/*
 * Shows the topics passed to setGroups in a RecyclerView, one row per topic. Each row is inflated
 * from the groups-in-common item layout and gets the click listener shared by all rows. The row is
 * wrapped in a CommonTopicViewHolder that also receives the controller, and binding hands the
 * topic at that position to the holder's onBind.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.TopicInfoController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.TopicDTO;

final class GroupsInCommonAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater = null;
    private View.OnClickListener itemClickListener = null;

    private IGenericList<TopicDTO> groups = null;
    private TopicInfoController controller = null;

    GroupsInCommonAdapter(LayoutInflater inflater, View.OnClickListener itemClickListener, TopicInfoController controller) {
        this.inflater = inflater;
        this.itemClickListener = itemClickListener;
        this.controller = controller;
    }

    /**
     * Setting a new list rebinds every row; passing null makes getItemCount report zero, so the
     * list shows empty.
     */
    public void setGroups(IGenericList<TopicDTO> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (groups != null) ? groups.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.groups_in_common_item_view, null, false);
        // Every row gets the same listener instance, so the listener can only tell rows apart by
        // the View it is handed.
        view.setOnClickListener(itemClickListener);
        return new CommonTopicViewHolder(view, controller);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates CommonTopicViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CommonTopicViewHolder) holder).onBind(groups.get(position));
    }
}
