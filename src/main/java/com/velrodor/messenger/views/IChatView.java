/*
 * Declares the contract of the chat conversation screen, which also acts as an IImageStub. It
 * covers the title and status, the attach-options popup, media and document attachment lists, the
 * paged message list, and message selection with contextual options. It also covers the reply
 * layout, the compose bar, storage permission and navigation to other views. Lists are either
 * replaced whole through the setDataModel overloads or updated in steps through the item-changed,
 * range-inserted and item-removed notifications.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IChatView extends IView, IImageStub {
	void setTitleWith(String titleWith);

	void setUpdatedStatus(String updatedStatus);

	void showAttachOptionsPopupWithAnimation();

	void hideAttachOptionsPopupWithAnimation();

	/**
	 * Reports whether the popup is visible. The two methods above change that state.
	 */
	boolean getVisibilityOfAttachOptionsPopup();

	void showMediaView(IGenericList<AttachmentDTO> mediaAttachments);

	void showDocumentListView(IGenericList<AttachmentDTO> documentAttachments);

	void checkForStoragePermission();

	/**
	 * checkForStoragePermission returns nothing, so whether access was given is read separately
	 * through this boolean.
	 */
	boolean isStoragePermissionGranted();

	/**
	 * Returns the output path for the given file name.
	 */
	String getFilesOutputPath(String fileName);

	void showTopicInfoView();

	void showAttachmentsContainer();

	void hideAttachmentsContainer();

	void showAttachmentView(AttachmentDTO attachmentDTO);

	/**
	 * This overload takes only a scroll flag. The overload further down also takes a selected
	 * position.
	 */
	void setDataModel(IGenericList<MessageDTO> pagedList, boolean scrollToPosition);

	void scrollToActualMessage(int position);

	void setTag(MemberDTO memberDTO);

	void setBodyMessage(String body);

	void setEmptyBodyMessage();

	void setSendButtonEnabled(boolean isEnabled);

	void showInfoMessage(String infoMessage);

	void hideNoDataLabel();

	void setNoDataLabel(String message);

	void showNoDataLabelAndHideList();

	void hideNoDataLabelAndShowList();

	void showPopupView(IGenericList<UserRoleDTO> roleViewModelList);

	ICroppableImagePickerDelegate newOrGetCroppableImagePickerDelegate();

	/**
	 * Takes raw image bytes and an int id, and returns the thumbnail as a String.
	 */
	String getImageThumbnail(byte[] imageBytes, int Id);

	void setMediaDataModel(IGenericList<AttachmentDTO> mediaAttachmentList);

	void setDocumentDataModel(IGenericList<AttachmentDTO> documentAttachmentList);

	/**
	 * Removal is signalled with both the list position and the removed attachment.
	 */
	void notifyDocumentItemRemoved(int documentListPosition, AttachmentDTO attachmentDTO);

	void notifyMediaItemRemoved(int mediaListPosition, AttachmentDTO attachmentDTO);

	void showCallerView();

	void setDataModel(IGenericList<MessageDTO> selectedMessages, int selectedPosition, boolean scrollToSelectedMessage);

	void invalidateOptionsView();

	void notifyDataModelItemChanged(int position, MessageDTO messageDTO, boolean scrollToPosition);

	/**
	 * The full list is passed with the changed range. For example, three messages placed at
	 * positions 5 to 7 give positionStart 5 and itemCount 3.
	 */
	void notifyDataModelRangeInserted(IGenericList<MessageDTO> dataModel, int positionStart, int itemCount, boolean scrollToPosition);

	void setSelectedCount(String selectedCount);

	void setChooseRoleBannerLabel(ISpannableStringBuilder formatBuilder);

	void updateReplyLayout(MessageDTO selectedMessageDTO);

	void hideReplyLayout();

	void setAttachOptionListMode(int parentAttachOptionListMode);

	void showGalleryView(IGenericList<AttachmentDTO> galleryItems, String stringExtra);

	void hideComposeBarAndAttachMenuItem();

	void showComposeBarAndAttachMenuItem();

	void showPostView();

	/**
	 * Show and invalidate take the same four values: the selected messages, the topic write
	 * permission as an int, and the copy and delete menu flags.
	 */
	void showContextualOptionsView(IGenericList<MessageDTO> selectedMessageList, int topicWritePermission, boolean shouldShowCopyMenuItem,
								   boolean showDeleteMenuItem);

	void invalidateContextualOptionsView(IGenericList<MessageDTO> selectedMessageList, int topicWritePermission, boolean shouldShowCopyMenuItem,
			boolean showDeleteMenuItem);

	void hideContextualOptionsView();

	void dispatchNativeCopyToClipBoard(String selectedMessageBody);

	void showForwardToTopicsView(int selectedMessagesId, IGenericList<MessageDTO> selectedMessageList);

	void showChatMessageView(MessageDTO selectedMessageDTO);

	/**
	 * The first flag shows or hides the progress. The second flag says whether the user may cancel
	 * it.
	 */
	void showProgress(boolean show, boolean allowCancel);

	void hideSoftKeyboard();
}
