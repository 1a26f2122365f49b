/*
 * A RecyclerView adapter for the forward-target list. It holds a reference to the controller's
 * item list, which onDataSetChanged replaces wholesale before redrawing all rows. Each row is
 * inflated from one layout, given the activity's click listener, and bound through a
 * ForwardToViewHolder that also receives the controller. Until the first list arrives, the adapter
 * reports no items.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.ForwardToListController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;

public class ForwardToListAdapter extends RecyclerView.Adapter<ForwardToViewHolder> {

    private IGenericList<ForwardToListItemModel> items;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private ForwardToListController controller;

    ForwardToListAdapter(LayoutInflater inflater, View.OnClickListener clickListener,ForwardToListController controller) {
        this.inflater = inflater;
        this.clickListener = clickListener;
        this.controller = controller;
    }

    @Override
    public ForwardToViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params at inflation without attaching; the
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.messenger_forward_to_list_item,parent,false);
        view.setOnClickListener(clickListener);
        return new ForwardToViewHolder(view,controller);
    }

    @Override
    public void onBindViewHolder(ForwardToViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    /**
     * Only the reference is kept, so the list must not change afterwards without calling this
     * method again.
     */
    public void onDataSetChanged(IGenericList<ForwardToListItemModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first onDataSetChanged the list is null. The count is then 0, so the
        // RecyclerView never calls the position-based methods that would read it.
        if(items != null)
            return items.size();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type is returned as the view type, but onCreateViewHolder inflates the same
        // layout for every type.
        return items.get(position).type;
    }

    public ForwardToListItemModel getItem(int position) {
        return items.get(position);
    }

}
