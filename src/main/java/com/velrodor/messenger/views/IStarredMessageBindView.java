/*
 * Declares the row contract that StarredMessageDataBinder fills. It provides the nested
 * typed-message view and takes the background, topic name, time, sender name and role as strings,
 * with the avatar set through IImageStub.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.util.IImageStub;

public interface   IStarredMessageBindView extends IBindableView<MessageDTO>, IImageStub {
	IBindableView<MessageDTO> getTypedMessageView();

	void setViewBackground(String viewBackground);

	void setStarredMessageTopicName(String starredMessageTopicName);

	void setUpdatedTime(String updatedTime);

	void setFromUserName(String fromUserName);

	void setFromUserRole(String fromUserRole);
}
