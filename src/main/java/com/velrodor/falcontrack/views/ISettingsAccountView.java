/*
 * Declares the account settings screen: a list of ListItem rows, a title setter and
 * showCallerView.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface ISettingsAccountView extends IView
{
	void setDataModel(IGenericList<ListItem> dataModel);

	void setTitleWith(String title);

	void showCallerView();
}
