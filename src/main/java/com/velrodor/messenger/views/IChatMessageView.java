package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public interface IChatMessageView extends IView {
	void setModel(MessageDTO selectedMessageDTO);

	void setTitleWith(String titleWith);

	void setMobileNumberLabel(String mobileNumberLabel);

	void showChatListView();

	void showAttachmentView(AttachmentDTO attachmentDTO);

	/**
	 * Hides the seen and delivered rows together.
	 */
	void hideSeenAndDeliveredRows();

	void showSeenAndDeliveredRows();

	/**
	 * The status label ("Seen" or "Read") and its time label are set together in one call.
	 */
	void setSeenOrReadTimeLabel(String statusLabel, String timeLabel);

	void setDeliveredTimeLabel(String deliveredTimeLabel);
}
