/*
 * Declares a chat settings row bound to a ListItem, with a main text, a sub text and a check box
 * state.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface ISettingsChatsItemBindView extends IBindableView<ListItem>
{
	void setMainItem(String mainItem);

	void setSubItem(String subItem);

	void setCheckBox(boolean isChecked);
}
