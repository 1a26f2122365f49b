/*
 * Supplies the attachment grid's rows from a replaceable list of ChatOptionsModel. It sends every
 * tap on a row, or on the row's image button, to the single click listener given by the owner.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;

public class ChatAttachmentAdapter extends RecyclerView.Adapter<ChatAttachmentViewHolder>{
	private IGenericList<ChatOptionsModel> items;
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;

	public ChatAttachmentAdapter(LayoutInflater inflater,View.OnClickListener clickListener) {
		this.inflater = inflater;
		this.clickListener = clickListener;
	}

	public void onDataSetChanged(IGenericList<ChatOptionsModel> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public ChatAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View v = this.inflater.inflate(R.layout.messenger_chat_attachments_item_view,parent,false);
		ImageButton button = v.findViewById(R.id.messenger_chat_attachment_item_image_view);
		// The image button takes its own taps, so it replays each one as a click on its parent;
		// this reaches clickListener only when that parent is the row root v.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				((View)v.getParent()).performClick();
			}
		});
		v.setOnClickListener(clickListener);
		return new ChatAttachmentViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ChatAttachmentViewHolder holder, int position) {
		// Binding and getItem need onDataSetChanged to have supplied a list first; until then
		// getItemCount returns 0, so no row is bound.
		holder.onBind(this.items.get(position));
	}

	@Override
	public int getItemCount() {
		int len = 0;
		if  (this.items != null ) {
			len = this.items.size();
		}
		return len;
	}

	public ChatOptionsModel getItem(int position) {
		return this.items.get(position);
	}
}
