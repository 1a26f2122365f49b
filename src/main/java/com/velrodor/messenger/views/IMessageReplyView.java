/*
 * Declares a reply preview bound from a MessageDTO, with image binding through IImageStub. The
 * reply layout is shown or hidden, and the message being replied to is set separately.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IMessageReplyView extends IBindableView<MessageDTO>, IImageStub {
	void showReplyLayout();

	void hideReplyLayout();

	void setReplyMessageToLayout(MessageDTO replyMessageDTO);
}
