/*
 * Declares a privacy settings row bound to a ListItem, with main and sub text but no check box.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface ISettingsPrivacyItemBindView extends IBindableView<ListItem>
{
	void setMainItem(String mainItem);
	void setSubItem(String subItem);
}
