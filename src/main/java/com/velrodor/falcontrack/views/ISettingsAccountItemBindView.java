/*
 * Declares an account settings row bound to a ListItem that shows a single main text.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface ISettingsAccountItemBindView extends IBindableView<ListItem>
{
	void setMainItem(String mainItem);
}
