/*
 * Declares a drawer list that binds a UserDTO and receives its entries as a list of DrawerItem
 * models.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.DrawerItem;
import com.velrodor.messenger.sync.dtos.UserDTO;

public interface INavigationListView extends IBindableView<UserDTO>
{
    void setDataModel(IGenericList<DrawerItem> dataModel);
}
