package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.viewmodel.ChatOptionsModel;

public interface IChatAttachmentItemBindView extends IBindableView<ChatOptionsModel> {

	/**
	 * set item title into textview
	 * @param title the item title
	 */
	void setItemTitle(String title);

	/**
	 * Takes an image resource id, not a URL or a mime type.
	 */
	void setImageView(int imageResId);
}
