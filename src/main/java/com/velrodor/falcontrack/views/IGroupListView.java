/*
 * Fragment contract for the group list screen: a presenter sets the title, a GroupDTO list with
 * launch and interest modes, and an empty-state label. It drives an add-group field, a bottom
 * sheet, a done button with its floating action button, and the keyboard. It also handles client
 * selection, follower and following topic choices, member selection, and the delete and no-member
 * dialogs. It dispatches label changes, deletes and follower or following additions for twin
 * groups by uuid, while the query methods let the presenter check bottom sheet, field, done button
 * and readiness state first.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

public interface IGroupListView extends IFragmentView {

    public void setTitleWith(String title);

    public void setGroupDeleteDialogInfoLabel(ISpannableStringBuilder groupDeleteDialogInfoLabel);

    public void hideDoneButton();

    public void showDoneButton();

    public void showAddGroupView();

    public void hideAddGroupView();

    public void showBottomSheetByExpanding();

    public void hideBottomSheet();

    /**
     * Takes an int delay, while the no-argument hideBottomSheet has none.
     */
    public void hideBottomSheetWithDelay(int delay);

    public boolean isBottomSheetExpanded();

    public boolean isAddGeoFieldShown();

    public void resetAddGeoField();

    public boolean isDoneButtonVisible();

    /**
     * Shows the done button with animation after an int delay, while hideDoneFabButton takes no
     * delay.
     */
    public void showDoneFabWithAnimation(int delay);

    public void hideDoneFabButton();

    /**
     * Takes a Resource rather than a raw id for the add button icon.
     */
    public void setAddFabIcon(Resource resource);

    public void hideNoDataLabelAndShowList();

    public void showNoDataLabelAndHideList();

    public void setNoDataLabel(String label);

    /**
     * launchMode and interestMode are passed together with the full groups list.
     */
    public void setDataModel(IGenericList<GroupDTO> groups, int launchMode, int interestMode);

    public void showInfoMessage(String message);

    public void showSoftKeyboard();

    public void hideSoftKeyboard();

    /**
     * The member list and the selected member uuids are passed together with a launch mode.
     */
    public void showMemberListView(int launchMode, IGenericList<MemberDTO> list, IGenericList<String> selectedMemberUuids);

    /**
     * The client list and the showClientSelection flag are always handed over together in one call.
     */
    public void setAndShowClientDropDownModel(IGenericList<MultiTenantClientDTO> list, boolean showClientSelection);

    public void setClientSelection(String client);

    public void showAddGeoView(GroupDTO group);

    /**
     * These dispatch calls identify groups by uuid.
     */
    public void dispatchTwinTypeLabelChange(String label, String twinGroupUuid);

    public void dispatchTwinTypeDelete(String groupId);

    public void dispatchAddInFollowers(String groupLabel, String groupUuid, String twinGroupUuid);

    public void dispatchAddInFollowing(String groupLabel, String groupUuid, String twinGroupUuid);

    public void showTopicTypeChoicesRow(boolean showFollowers, boolean showFollowing);

    public void hideTopicTypeChoicesRow();

    public void setFollowerChoice(boolean toSelect);

    public void setFollowingChoice(boolean toSelect);

    public void showGroupView(GroupDTO group);

    public void showGroupDeleteConfirmationDialog(GroupDTO group);

    public void showNoMemberAddedInfoDialog(GroupDTO group);

    /**
     * Takes four visibility flags, where IGeoListView passes three to its own version.
     */
    public void showMenuWithItemVisibilities(boolean firstItem, boolean secondItem, boolean thirdItem, boolean fourthItem);

    public void showNativeContactListView();

    public void showCallerView();

    /**
     * Returns a boolean the presenter can test before acting on the fragment.
     */
    boolean isNotReady();
}
