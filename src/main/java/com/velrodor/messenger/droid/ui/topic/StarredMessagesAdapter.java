/*
 * Lists starred messages in a RecyclerView and uses each message's message_type as the view type,
 * so every StarredMessageViewHolder is built for a single body type. Each row gets the shared
 * click and long-click listeners. The click listener also serves as the holder's reply listener,
 * and the controller is passed as its gallery action listener. setMessages swaps the list and
 * rebinds every row.
 */
package com.velrodor.messenger.droid.ui.topic;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.StarredMessagesController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageDTO;

final class StarredMessagesAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater = null;
    private View.OnClickListener itemClickListener = null;
    private View.OnLongClickListener itemLongClickListener = null;
    private IGenericList<MessageDTO> messages = null;
    private StarredMessagesController controller = null;

    StarredMessagesAdapter(LayoutInflater inflater, View.OnClickListener itemClickListener,
                           View.OnLongClickListener itemLongClickListener, StarredMessagesController controller){
        this.inflater = inflater;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        this.controller = controller;
    }

    /**
     * Passing null empties the list, because getItemCount then returns zero.
     */
    public void setMessages(IGenericList<MessageDTO> messages){
        this.messages = messages;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (messages != null) ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // No null check is needed: RecyclerView only asks for positions below getItemCount, which
        // is zero while messages is null.
        MessageDTO dto = messages.get(position);
        return dto.message_type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.messenger_starred_message_list_item_view,
                parent, false);
        view.setOnClickListener(itemClickListener);
        view.setOnLongClickListener(itemLongClickListener);
        // viewType here is the message_type that getItemViewType returned, which fixes the
        // holder's body type.
        return new StarredMessageViewHolder(view, viewType, controller, itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StarredMessageViewHolder viewHolder = (StarredMessageViewHolder) holder;
        MessageDTO dto = messages.get(position);
        viewHolder.onBind(dto);
    }
}
