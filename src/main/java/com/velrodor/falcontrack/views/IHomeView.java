/*
 * Home screen contract that combines member event callbacks with sync watching. A presenter sets
 * the navigation user, a MemberDTO list and the pause-tracking labels with an icon, and reports
 * list changes item by item through the notify methods. The view navigates to many other screens,
 * shows banners, info messages and in-app notifications, and runs a pulse animation. Permission
 * checks come as is-granted queries paired with check-for requests, and the location request takes
 * a request code.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

public interface IHomeView extends IMemberEventCallbackView, ISyncWatcherView {

    public void setNavigationDataModel(UserDTO me);

    public void setDataModel(IGenericList<MemberDTO> dataModel);

    /**
     * The header and sub header are spannable text, and resIcon is an int resource for the icon.
     */
    public void setPauseTrackingLabelAndIcon(ISpannableStringBuilder pauseHeader, ISpannableStringBuilder pauseSubHeader, int resIcon);

    public void collapseMoreOptions();

    public void showGroupListView(int launchMode);

    public void showPlaceListView();

    public void showSettingsView();

    public void showPrivacyPolicyView(String url);

    public void showEmailView(String email, String extraBody);

    void showCheckInView();

    public void showTimelineView();

    public void showLoginView();

    public void showLogoutView();

    public void showTrackFrequencyView();

    public void showReloadView();

    public void showNativeContactListView();

    public void checkForStoragePermission();

    public void exitApplication();

    /**
     * Sets the text shown when there is no data.
     */
    public void setNoDataLabel(String label);

    public void hideNoDataLabelAndShowList();

    public void showNoDataLabelAndHideList();

    /**
     * These getters hand out sub-views (navigation list, member quick info, map track) that the
     * presenter drives directly.
     */
    public INavigationListView getNavigationListView();

    public IOtpApi getOtpApi();

    public IMemberQuickInfoView getMemberQuickInfoView();

    public IMapTrackView getMapTrackView();

    boolean isTrackOtherViewAvailable();

    public void showProfileView();

    public void showConnectivityBannerView(String label, String theme, boolean isSticky);

    public void hideConnectivityBannerView();

    public void showTrackOthersView();

    public void showUsersListView();

    public void showOrganizationsListView();

    public void showInfoMessage(String label);

    /**
     * The notification is shown together with the awaiting member count.
     */
    void showInAppNotificationView(InAppNotification inAppNotification, int awaitingMemberCount);

    public void checkForContactsPermission();

    public boolean isLocationPermissionGranted();

    /**
     * Takes a request code, while the contacts and storage checks take none.
     */
    public void checkForLocationPermission(int requestCode);

    public boolean isContactsPermissionGranted();

    public boolean isStoragePermissionGranted();

    public boolean isMoreOptionsMenuExpanded();

    public void showMemberListView(int launchMode, IGenericList<MemberDTO> memberList, IGenericList<String> selectedMemberUuids);

    @Override
    void hideInAppNotificationViewIfOpen();

    public void startPulseAnimation();

    public void stopPulseAnimation();

    /**
     * Each notify call passes a position with the MemberDTO, so the presenter can report one
     * change at a time instead of calling setDataModel again.
     */
    public void notifyItemInserted(int position, MemberDTO member);

    public void notifyItemRemoved(int position, MemberDTO member);

    public void notifyItemChanged(int position, MemberDTO member);

    /**
     * Takes the old and new positions, with the member for the new position.
     */
    public void notifyItemMoved(int old, int newPos, MemberDTO newPosMember);
}
