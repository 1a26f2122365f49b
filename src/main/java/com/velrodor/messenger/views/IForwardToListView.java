/*
 * Declares the forward-to destination screen. It has a data model of ForwardToListItemModel, a
 * title, and a preview label with its send button shown or hidden together. It can navigate home
 * or back to the caller and shows the forward result message.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;

public interface IForwardToListView extends IView{
	void setDataModel(IGenericList<ForwardToListItemModel> dataModel);

	void setTitleWith(String title);

	void showForwardToPreviewLabelAndSendButton();

	void hideForwardToPreviewLabelAndSendButton();

	void setForwardToPreviewLabel(String previewLabel);

	void showMessengerHomeView();

	void showInfoMessage(String forwardResponse);

	void showCallerView();
}
