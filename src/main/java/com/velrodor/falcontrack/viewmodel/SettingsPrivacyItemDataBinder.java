/*
 * Binds one privacy row in the settings list from a ListItem, tagging the view with it and showing
 * its main and sub text; unlike the chats and contacts rows, no check box is set.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ISettingsPrivacyItemBindView;

public class SettingsPrivacyItemDataBinder extends DataBinder<ISettingsPrivacyItemBindView> {
    public static final String CLASS_NAME = SettingsPrivacyItemDataBinder.class.getName();

    public SettingsPrivacyItemDataBinder(ISettingsPrivacyItemBindView view) {
        super(view);
    }


    @Override
    public boolean onBind(Object... args) {
        ListItem item = (ListItem) args[0];
        getView().addTag(item);
        getView().setMainItem(item.mainText);
        getView().setSubItem(item.subText);
        return false;
    }
}
