/*
 * Builds the navigation drawer's list for the signed-in user. onBind takes a UserDTO as its first
 * argument and tags the view with it. It then adds a profile header followed by eleven fixed menu
 * entries, each pairing a selector name with a localized title from getString. The finished list
 * goes to the view in one setDataModel call, so the view gets all twelve rows at once.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.INavigationListView;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class NavigationListDataBinder extends DataBinder<INavigationListView> {

    public NavigationListDataBinder(INavigationListView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        // The list order below is the drawer order, and each id matches the row's position (0 to
        // 11).
        UserDTO currentUser = (UserDTO) args[0];
        getView().addTag(currentUser);
        IGenericList<DrawerItem> items = mMobilePlatformFactory.newList();

        // profile header item
        String imageName = null;
        // With no attachment the header gets a null image name; otherwise it uses the attachment
        // path.
        if (currentUser.image_attachment != null)
            imageName = currentUser.image_attachment.attachment_path;
        DrawerItem profileItem = new DrawerItem(imageName, currentUser.display_name, currentUser.mobile);
        // The header row has no tag of its own; only the view as a whole is tagged with the user.
        profileItem.tag = null;
        profileItem.id = 0;
        items.add( profileItem );

        DrawerItem rp = new DrawerItem("menu_reload_selector", getString("title_reload_profile"));
        rp.id = 1;
        items.add(rp);

        // Later rows reuse this local; reassigning it only points it at a new DrawerItem and
        // leaves the ones already added untouched.
        DrawerItem item = new DrawerItem("menu_users_selector", getString("title_users"));
        item.id = 2;
        items.add(item);

        item = new DrawerItem("menu_groups_selector", getString("title_groups"));
        item.id = 3;
        items.add(item);

        item = new DrawerItem("menu_places_selector", getString("title_places"));
        item.id = 4;
        items.add(item);

        item = new DrawerItem("menu_timeline_selector", getString("title_timeline"));
        item.id = 5;
        items.add(item);

        item = new DrawerItem("menu_email_selector", getString("title_email_us"));
        item.id = 6;
        items.add(item);

        item = new DrawerItem("menu_report_bug_selector", getString("title_report_bug"));
        item.id = 7;
        items.add(item);

        item = new DrawerItem("menu_rate_app_selector", getString("title_rate_app"));
        item.id = 8;
        items.add(item);

        item = new DrawerItem("menu_help_selector", getString("title_privacy_policy"));
        item.id = 9;
        items.add(item);

        item = new DrawerItem("menu_settings_selector", getString("title_settings"));
        item.id = 10;
        items.add(item);

        item = new DrawerItem("menu_messenger_selector", getString("title_messenger"));
        item.id = 11;
        items.add(item);

        getView().setDataModel(items);

        return false;
    }
}
