/*
 * Builds the main settings menu: a header item for the current user, then six section entries,
 * each with an icon. It returns to the caller view on back. The list is created in onCreate,
 * filled only while empty, and cleared in onDestroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.SettingsDTO;
import com.velrodor.falcontrack.views.ISettingsListView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class SettingsController extends Presenter<ISettingsListView> {


    /**
     * Used only as the view title when the list is first filled.
     */
    private String title = "Settings";
    /**
     * Created in onCreate, so onCreate must run before onDependenciesResolved reads its size.
     */
    public IGenericList<SettingsDTO> mItemList;

    public SettingsController(ISettingsListView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mItemList = mMobilePlatformFactory.newList();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Filling only an empty list keeps repeated resolution from adding the entries twice. The
        // view gets its model and title only on that first fill.
        if (mItemList.size() == 0) {
            UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();
            // A null or empty display name falls back to the mobile number. For example,
            // display_name "" shows the mobile. An empty status shows the prompt text instead.
            String name = mStringUtils.isNullOrEmpty(user.display_name) ? user.mobile : user.display_name;
            String status_msg = mStringUtils.isNullOrEmpty(user.status_message) ? "Enter status message" : user.status_message;
            // The header uses the four-argument form, with a default picture and an edit icon. The
            // other entries give only a title and an icon.
            mItemList.add(new SettingsDTO(name, status_msg, R.drawable.ic_guardian_default, R.drawable.ic_mode_edit_black_18dp));
            mItemList.add(new SettingsDTO("Account", R.drawable.ic_vpn_key_black_24dp));
            mItemList.add(new SettingsDTO("Chats", R.drawable.ic_menu_messenger_grey));
            mItemList.add(new SettingsDTO("Notifications", R.drawable.ic_notifications_black_24dp));
            mItemList.add(new SettingsDTO("Data usage", R.drawable.ic_donut_large_black_24dp));
            mItemList.add(new SettingsDTO("Contacts", R.drawable.ic_people_black_24dp));
            mItemList.add(new SettingsDTO("About and Help", R.drawable.ic_menu_help_grey));
            getView().setDataModel(mItemList);
            getView().setTitleWith(title);
        }
    }

    public void onChatItemClick(SettingsDTO item) {

    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Clears the shared list before dropping it, since the view was given the same list.
        if (mItemList != null) {
            mItemList.clear();
        }
        mItemList = null;
        super.onDestroy();
    }
}
