/*
 * Binds one account row in the settings list: the ListItem passed first is stored as the view's
 * tag, and only its mainText is shown.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ISettingsAccountItemBindView;

public class SettingsAccountItemDataBinder extends DataBinder<ISettingsAccountItemBindView> {
    public static final String CLASS_NAME = SettingsAccountItemDataBinder.class.getName();

    public SettingsAccountItemDataBinder(ISettingsAccountItemBindView view) {
        super(view);
    }


    @Override
    public boolean onBind(Object... args) {
        // args[0] must be a ListItem; its other fields are ignored here.
        ListItem item = (ListItem) args[0];
        getView().addTag(item);
        getView().setMainItem(item.mainText);
        return false;
    }
}
