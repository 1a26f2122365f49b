/*
 * Feeds chat message rows to a RecyclerView from a list it keeps by reference. setMessages swaps
 * the list and refreshes everything, while insertMessages and updateMessage only notify, so the
 * caller must already have changed that list. Every row uses one layout and one view type. Each
 * bind passes the neighbouring message and two flags to ChatItemViewHolder and reports the row to
 * the ChatController.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.controllers.ChatController;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.dtos.MessageDTO;

final class ChatMessageAdapter extends RecyclerView.Adapter {

    private IGenericList<MessageDTO> messages;
    private boolean showSenderLabel;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;
    private LayoutInflater inflater;
    private ChatController chatController;

    public final void setMessages(IGenericList<MessageDTO> messages, boolean showSenderLabel) {
        this.messages = messages;
        this.showSenderLabel = showSenderLabel;
        super.notifyDataSetChanged();
    }

    ChatMessageAdapter(LayoutInflater layoutInflater, View.OnClickListener clickListener,
                       View.OnLongClickListener longClickListener, ChatController chatController) {
        this.inflater = layoutInflater;
        this.itemClickListener = clickListener;
        this.itemLongClickListener = longClickListener;
        this.chatController = chatController;

    }

    final void insertMessages(int positionStart, int itemCount, boolean showSenderLabel) {
        this.showSenderLabel = showSenderLabel;
        super.notifyItemRangeInserted(positionStart, itemCount);
    }

    final void updateMessage(int position, MessageDTO messageDTO, boolean showSenderLabel) {
        this.showSenderLabel = showSenderLabel;
        // The message is passed as a payload, but no payload-aware bind is overridden, so the row
        // is rebound from the stored list by the two-argument onBindViewHolder.
        super.notifyItemChanged(position, messageDTO);
    }

    @Override
    public final int getItemCount() {
        return (this.messages != null) ? this.messages.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Returning the layout id makes it the single view type, which onCreateViewHolder passes
        // on to ChatItemViewHolder.
        return R.layout.messenger_chat_item_view;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = this.inflater.inflate(R.layout.messenger_chat_item_view, parent, false);
        v.setOnClickListener(this.itemClickListener);
        v.setOnLongClickListener(this.itemLongClickListener);
        // The controller also serves as the gallery action listener, and compact mode is always
        // off for rows made here.
        return new ChatItemViewHolder(v, viewType, false, chatController, this.itemClickListener, this.itemLongClickListener);
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ChatItemViewHolder viewHolder = (ChatItemViewHolder) holder;
        MessageDTO messageDTO = this.messages.get(position);
        MessageDTO previousMessageDTO = null;
        boolean isLastMessage = false;
        // The item at the next index is bound as the previous message; for example, with three
        // messages, position 2 gets null and isLastMessage true.
        if (position + 1 < messages.size()) {
            previousMessageDTO = this.messages.get(position + 1);
        } else {
            isLastMessage = true;
        }
        viewHolder.bindMessage(messageDTO, previousMessageDTO, isLastMessage, this.showSenderLabel);
        // Runs on every bind, including rebinds of a row already seen.
        chatController.onMessageVisited(messageDTO, position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids equal positions, so they shift whenever rows are inserted above.
        return position;
    }
}
