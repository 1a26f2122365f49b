/*
 * Declares a gallery-style message row bound from a MessageDTO, with image binding through
 * IImageStub. It takes the attachments with a current position, a total count label, and left and
 * right arrow toggles. It also covers the message subject and body, and an optional parent message
 * layout, plus a call that marks binding as complete.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IMessageTypeGalleryBindView extends IBindableView<MessageDTO>, IImageStub {
	/**
	 * Takes the attachment list, the position to show first, and the owning message.
	 */
	void setDataModel(IGenericList<AttachmentDTO> galleryAttachments, int currentPosition,MessageDTO mMessageDTO);

	void setTotalItems(String totalItems);

	void showTotalGalleryItems();

	void hideTotalGalleryItems();

	void showGalleryItemsInfo();

	void hideGalleryItemsInfo();

	void hideActualMessageAttachmentPreview();

	void showActualMessageAttachmentPreview();

	void notifyBindingComplete();

	void hideLeftArrow();

	void showLeftArrow();

	void hideRightArrow();

	void showRightArrow();

	void setMessageDTO(MessageDTO messageDTO);

	void setMessageSubject(String subject);

	/**
	 * The boolean says whether the message has attachments.
	 */
	void setMessageBody(ISpannableStringBuilder formatBuilder, boolean hasAttachments);

	/**
	 * The background is passed as an int, unlike the string backgrounds of other views. The last
	 * flag marks whether the parent message came from the current user.
	 */
	void setAndShowParentMessageLayout(int viewBackground, String parentAuthorName, String parentAuthorGroupName, String messageBody,
			boolean isFromCurrentUser);

	void hideParentMessageLayout();

	void hideSubject();
}
