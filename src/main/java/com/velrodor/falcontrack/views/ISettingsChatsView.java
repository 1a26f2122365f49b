/*
 * Declares the chat settings screen, which takes its rows as ListItem models and sets its own
 * title.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface ISettingsChatsView extends IView
{
	void setDataModel(IGenericList<ListItem> dataModel);

	void setTitleWith(String title);

	void showCallerView();
}
