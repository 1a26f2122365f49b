/*
 * Declares a chat backup settings screen with only a title setter and showCallerView.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;

public interface ISettingsChatBackupView extends IView
{
	void setTitleWith(String title);

	void showCallerView();
}
