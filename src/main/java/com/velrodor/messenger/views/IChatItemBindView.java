/*
 * Declares what a chat list row must give its binder for a MessageDTO. That covers the nested
 * typed-message view, contact and time labels, and the background. It also covers show and hide
 * pairs for the sender row, date row, favourite and state icons, plus left or right alignment and
 * a progress flag.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.locale.Resource;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public interface IChatItemBindView extends IBindableView<MessageDTO> {
	IBindableView<MessageDTO> getTypedMessageView();

	void setFromContactLabel(String label);

	void setTimeLabel(String label);

	void setViewBackground(String viewBackground);

	void showFromRow();

	void hideFromRow();

	void showDateRow(String label);

	void hideDateRow();

	void showFavouriteIcon();

	void hideFavouriteIcon();

	/**
	 * The icon Resource and its colour string are passed together in one call.
	 */
	void setAndShowMessageStateIconWithResId(Resource resource, String color);

	void hideMessageStateIcon();

	void setListItemLeftAlignmentAndBackground();

	void setListItemRightAlignmentAndBackground();

	void showProgress(boolean show);
}
