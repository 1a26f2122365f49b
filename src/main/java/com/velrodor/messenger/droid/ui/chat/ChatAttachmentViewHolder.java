/*
 * Shows one attachment option as an icon button with a title. The binder named in the constructor
 * fills it in through the IChatAttachmentItemBindView setters.
 */
package com.velrodor.messenger.droid.ui.chat;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.viewmodel.ChatAttachmentItemDataBinder;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;
import com.velrodor.messenger.views.IChatAttachmentItemBindView;

public class ChatAttachmentViewHolder extends VanilaRecyclerBindableViewHolder<ChatOptionsModel> implements IChatAttachmentItemBindView {
	public View container;
	/**
	 * These initializers run after the superclass constructor returns, so mView must already be
	 * set there; they also run before the tint call below.
	 */
	public TextView mTitle = (TextView) mView.findViewById(R.id.messenger_chat_attachment_item_text_view);
	public ImageButton mImage = (ImageButton) mView.findViewById(R.id.messenger_chat_attachment_item_image_view);

	public ChatAttachmentViewHolder(View view) {
		super(view, ChatAttachmentItemDataBinder.class.getName());
		// tint the icon white
		mImage.setColorFilter(Color.argb(255, 255, 255, 255));
	}

	@Override
	public void setImageView(int imageResId) {
		mImage.setImageResource(imageResId);
	}

	@Override
	public void setItemTitle(String title) {
		mTitle.setText(title);
	}
}
