/*
 * Screen contract for the about-and-help list: it takes a title and a ListItem list, and can
 * return to the caller view.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.viewmodel.ListItem;

public interface IAboutAndHelpView extends IView {

    public void setTitleWith(String title);

    public void setDataModel(IGenericList<ListItem> dataModel);

    public void showCallerView();
}
