/*
 * Declares the starred messages screen. It has a no-data label and data model with separate show
 * and hide calls, a title, and a selected count. It also has contextual options with the topic
 * write permission, info messages, and navigation to the chat or post list.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public interface IStarredMessagesView extends IView {
	void setNoDataLabel(String noDatalabel);

	void showNoDataLabel();

	void showDataModel();

	void hideNoDataLabel();

	void hideDataModel();

	void setTitleWith(String titleWith);

	void setDataModel(IGenericList<MessageDTO> dataModelList);

	void setSelectedCount(String selectedItemCount);

	void showCallerView();

	void showContextualOptionsView(IGenericList<MessageDTO> selectedMessages, int topicWritePermission);

	void invalidateContextualOptionsView(IGenericList<MessageDTO> selectedMessages, int topicWritePermission);

	void hideContextualOptionsView();

	void showInfoMessage(String message);

	/**
	 * Opening the chat or post list passes the chosen message with an AsyncToken for a message
	 * list.
	 */
	void showChatView(MessageDTO messageDTO, AsyncToken<IGenericList<MessageDTO>> token);

	void showPostListView(MessageDTO messageDTO, AsyncToken<IGenericList<MessageDTO>> token);
}
