/*
 * Declares a settings list screen that takes SettingsDTO entries instead of the ListItem models
 * used by the other settings screens.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.sync.dtos.SettingsDTO;

public interface ISettingsListView extends IView
{
	void setDataModel(IGenericList<SettingsDTO> dataModel);

	void setTitleWith(String title);

	void showCallerView();
}
