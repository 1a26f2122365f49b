/*
 * Row view bound to a ListItem that takes a main label and a sub label as plain strings.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface IAboutAndHelpItemBindView extends IBindableView<ListItem> {

    public void setMainItem(String label);
    public void setSubItem(String label);
}
