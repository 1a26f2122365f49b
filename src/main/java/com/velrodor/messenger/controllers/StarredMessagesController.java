/*
 * Shows the user's starred messages and handles opening, multi-select, delete and star toggling on
 * them. The list is read from the message DAO once on first dependency resolution and kept in
 * memory; later resolutions just show it again. A long click enters selection mode, after which
 * clicks toggle selection, and the delete or favourite menu hands the selection to MessageModel
 * and then clears it, which also drops the selected messages from the shown list. onCreate must
 * run before any selection, since it creates the selection list and number utils.
 */
package com.velrodor.messenger.controllers;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.ConversationContext;
import com.velrodor.messenger.domain.MessageLoader;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.domain.subscriptions.ConversationListModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.views.IGalleryItemActionListener;
import com.velrodor.messenger.views.IStarredMessagesView;

public class StarredMessagesController
        extends Presenter<IStarredMessagesView>
        implements IGalleryItemActionListener {

	/**
	 * Messages on screen; null until the first resolution and again after onDestroy, which forces
	 * a fresh read.
	 */
	private IGenericList<MessageDTO> messages;

	/**
	 * True while at least one message is selected; toggleSelection turns it off when the last one
	 * is deselected.
	 */
	private boolean selectionMode;
	private INumberUtils numberUtils;

	private IGenericList<MessageDTO> selectedMessages;

	public StarredMessagesController(IStarredMessagesView view) {
		super(view);
	}

	@Override
	public void onDependenciesResolved() {
		super.onDependenciesResolved();

		this.getView().setTitleWith("Starred Messages");

		// The DAO result is read only once; a null result is replaced by an empty list so
		// showMessages shows the no-data label.
		if (this.messages == null) {
			this.messages = ((MessagingDAOFactory) this.mMobilePlatformFactory.getDAOFactory()).getMessageDAO()
					.getPersonalisedActionMessageList(1, 1);

			if (this.messages == null) {
				this.messages = mMobilePlatformFactory.newList();
			}

			this.showMessages();
		} else {
			this.showMessages();
		}
	}

	private void showMessages() {
		if (this.messages != null && this.messages.size() > 0) {
			getView().hideNoDataLabel();
			getView().showDataModel();

			getView().setDataModel(this.messages);
		} else {
			this.getView().showNoDataLabel();
			this.getView().hideDataModel();

			this.getView().setNoDataLabel("No favourite messages to display.");
		}
	}

	@Override
	public void onAttachmentActionClick(AttachmentDTO attachmentDTO, MessageDTO messageDTO) {

	}

	@Override
	public void onAttachmentDeleteClick(AttachmentDTO attachmentDTO, MessageDTO messageDTO) {

	}

	@Override
	public void onGalleryPageChange(MessageDTO messageDTO, int pageNumber) {

	}

	public void onStarredMessageItemClick(MessageDTO messageDTO) {
		if (this.selectionMode) {
			this.toggleSelection(messageDTO);

			return;
		}

		// Points the session context at the message's topic, and at its parent when the message is
		// a reply, before the next view opens.
		ConversationListModel model = ConversationListModel.getInstance();
		TopicDTO topicDTO = model.getTopicFor(messageDTO.topic_uuid);

		ActiveSessionManager sessionManager = ActiveSessionManager.getInstance();
		ConversationContext context = sessionManager.getCurrentContext();
		context.withTopic(topicDTO);

		MessageDTO parentMessageDTO = null;
		if (messageDTO.parent_message_uuid != null) {
			parentMessageDTO = ((MessagingDAOFactory) this.mMobilePlatformFactory.getDAOFactory()).getMessageDAO()
					.getRecord(messageDTO.parent_message_uuid, 2);

			context.withMessage(parentMessageDTO);
		}

		// The message list load starts here and its token is handed to the next view.
		AsyncToken<IGenericList<MessageDTO>> asyncToken = MessageLoader.getInstance()
				.loadMessageListEarly(topicDTO, parentMessageDTO, messageDTO);

		// Simple topics and replies open the chat view; any other message opens the post list
		// view.
		if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_SIMPLE || messageDTO.parent_message_uuid != null) {
			this.getView().showChatView(messageDTO, asyncToken);
		} else {
			this.getView().showPostListView(messageDTO, asyncToken);
		}
	}

	public void onStarredMessageItemLongClick(MessageDTO messageDTO) {
		if (!this.selectionMode) {
			this.selectionMode = true;
		}

		this.toggleSelection(messageDTO);
	}

	/**
	 * Flips the flag, rebinds the row and keeps selectedMessages in step. The options view is
	 * shown only when the count reaches 1, while the count label and options are refreshed on
	 * every toggle; an empty selection leaves selection mode.
	 */
	private void toggleSelection(MessageDTO messageDTO) {
		messageDTO.isSelected = !messageDTO.isSelected;
		BinderUtil.refreshItemViews(messageDTO);

		if (messageDTO.isSelected) {
			this.selectedMessages.add(messageDTO);
		} else {
			this.selectedMessages.remove(messageDTO);
		}

		if (this.selectedMessages.size() == 0) {
			this.getView().hideContextualOptionsView();

			this.selectionMode = false;
		} else {
			if (this.selectedMessages.size() == 1) {
				this.getView().showContextualOptionsView(this.selectedMessages, 1);
			}

			this.getView().setSelectedCount(this.numberUtils.stringifyInt(this.selectedMessages.size()));
		}

		this.getView().invalidateContextualOptionsView(this.selectedMessages, 1);
	}

	public void onDeleteMenuItemClick() {
		if (this.selectedMessages != null && !this.selectedMessages.isEmpty()) {
			ConversationListModel model = ConversationListModel.getInstance();
			TopicDTO topicDTO = model.getTopicFor(this.selectedMessages.get(0).topic_uuid);

			MessageModel messageModel = MessageModel.getInstance();
			// The topic is taken from the first selected message and used for the whole selection.
			messageModel.deleteAndSyncMessageListAsync(this.selectedMessages, this.messages, topicDTO);
		}

		this.clearSelection();
	}

	public void onFavouriteMenuItemClick(boolean isFavourite) {
		if (this.selectedMessages != null && !this.selectedMessages.isEmpty()) {
			// Applies only when starring more than one message at once, and only to messages whose
			// value is exactly ACTION_SET_FAVOURITE.
			if (this.selectedMessages.size() > 1 && isFavourite) {
				for (MessageDTO message : this.selectedMessages) {
					if (message.personalised_action == MessageDTO.ACTION_SET_FAVOURITE) {
						message.personalised_action = BitUtil.toggleIn(message.personalised_action, MessageDTO.ACTION_SET_FAVOURITE);
					}
				}
			}

			MessageModel messageModel = MessageModel.getInstance();
			messageModel.toggleStarStatusAndSyncMessageList(this.selectedMessages);
		}

		this.clearSelection();
	}

	/**
	 * Selected messages are removed from the shown list after both delete and star toggle, e.g. 3
	 * rows with 2 selected leave 1; when none remain, showMessages shows the no-data label.
	 */
	private void clearSelection() {
		for (MessageDTO messageDTO : this.selectedMessages) {
			messageDTO.isSelected = false;

			int messagesIndex = this.messages.indexOf(messageDTO);
			if (messagesIndex >= 0) {
				this.messages.remove(messagesIndex);
			}
		}

		this.getView().hideContextualOptionsView();

		this.selectedMessages.clear();
		this.selectionMode = false;

		this.showMessages();
	}

	@Override
	public void onBackPressed() {
		if (this.getView() == null) {
			return;
		}

		// In selection mode, back only clears the selection and rebinds those rows; the screen
		// stays open.
		if (this.selectionMode) {
			for (MessageDTO messageDTO : this.selectedMessages) {
				messageDTO.isSelected = false;

				BinderUtil.refreshItemViews(messageDTO);
			}

			this.getView().hideContextualOptionsView();

			this.selectedMessages.clear();
			this.selectionMode = false;

			return;
		}

		this.getView().showCallerView();

		super.onBackPressed();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.numberUtils = this.mMobilePlatformFactory.getNumberUtils();
		this.selectedMessages = this.mMobilePlatformFactory.newList();
	}

	@Override
	public void onDestroy() {
		// Nulling the list makes the next onDependenciesResolved read starred messages again.
		if (this.messages != null) {
			this.messages.clear();
		}
		this.messages = null;

		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------------
}
