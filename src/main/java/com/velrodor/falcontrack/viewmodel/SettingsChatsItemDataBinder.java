/*
 * Binds one chats row in the settings list from a ListItem, showing its main text, sub text and
 * check box visibility, and tags the view with the item.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ISettingsChatsItemBindView;

public class SettingsChatsItemDataBinder extends DataBinder<ISettingsChatsItemBindView> {
    public static final String CLASS_NAME = SettingsChatsItemDataBinder.class.getName();

    public SettingsChatsItemDataBinder(ISettingsChatsItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        // The first argument must be a ListItem; extra arguments are ignored.
        ListItem item = (ListItem) args[0];
        getView().addTag(item);
        getView().setMainItem(item.mainText);
        getView().setSubItem(item.subText);
        getView().setCheckBox(item.checkBoxVisibility);
        return false;
    }
}
