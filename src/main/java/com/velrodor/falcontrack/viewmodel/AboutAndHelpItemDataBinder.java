/*
 * Binds one about-and-help row: the ListItem in args[0] becomes the row's tag and supplies its
 * main and sub text.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.IAboutAndHelpItemBindView;

public class AboutAndHelpItemDataBinder extends DataBinder<IAboutAndHelpItemBindView>
{
    public static final String CLASS_NAME = "com.velrodor.falcontrack.viewmodel.AboutAndHelpItemDataBinder";

    public AboutAndHelpItemDataBinder(IAboutAndHelpItemBindView view)
    {
        super(view);
    }

    @Override
    public boolean onBind(Object... args)
    {
        // The cast fails with ClassCastException if args[0] is not a ListItem.
        ListItem listItem = (ListItem) args[0];

        getView().addTag(listItem);

        getView().setMainItem(listItem.mainText);

        getView().setSubItem(listItem.subText);

        return false;
    }
}
