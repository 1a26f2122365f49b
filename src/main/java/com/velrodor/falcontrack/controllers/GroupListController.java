/*
 * Runs a group list screen where the user picks which groups location is shared to (followers) or
 * viewed from (following), and can create, rename and delete groups and add members to them.
 * loadWith sets the modes, onCreate seeds selectedGroupUuids from the saved location sharing
 * configuration, and onDependenciesResolved builds groupList from GeoConfigCache and marks the
 * saved groups selected. Selection clicks keep selectedGroups, selectedGroupUuids and
 * preselectedGroups in step, and onDoneButtonClick writes the uuid list back to the configuration
 * and prunes member states. Twin groups pair a followers group with a following group. Their
 * creation, renaming and deletion go out through the view and arrive at the other screen's
 * presenter through the onHandle methods. GroupChangedEvent is subscribed for the presenter's
 * whole life, while MemberListResultEvent is subscribed only while a member pick is open.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.events.MemberListResultEvent;
import com.velrodor.falcontrack.domain.events.TrackConfigChangeEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.views.IGroupListView;
import com.velrodor.messenger.domain.MqttAutoConnectHelper;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

/**
 * Three selection collections run side by side: selectedGroups holds groups picked in this
 * session, preselectedGroups holds groups already saved in the configuration, and
 * selectedGroupUuids holds the uuids of both, which is what gets saved.
 */
public class GroupListController extends Presenter<IGroupListView>
{
    /**
     * In LAUNCH_MODE_ALL the add panel shows the type choice row and starts with both types
     * chosen. The followers and following modes set their own titles and enable the Done handling
     * in onDoneButtonClick.
     */
    public static final int LAUNCH_MODE_ALL = 0;
    public static final int LAUNCH_MODE_FOLLOWERS = 1;
    public static final int LAUNCH_MODE_FOLLOWING = 2;
    /**
     * Used as the duration or delay for the Done fab animation and for hiding the bottom sheet.
     */
    public static final int ANIMATION_INTERVAL = 300;

    /**
     * The master list that is shown. createGroup inserts at index 0 and GroupChangedEvent appends
     * at the end. filteredGroupList is rebuilt on every search and only ever handed to the view.
     */
    private IGenericList<GroupDTO> groupList;
    private IGenericList<GroupDTO> filteredGroupList;
    /**
     * Set by loadWith. It picks the title, whether the type choice row appears, and which
     * post-save cleanup runs.
     */
    private int launchMode;
    // TOPIC_TYPE_FOLLOWERS: follower groups, TOPIC_TYPE_FOLLOWING: following groups
    private int interestMode;
    /**
     * The group that the no-member dialog and the member picker act on. It is set by
     * onGroupItemClick, by selecting a group that has no members, and by onAddMemberClick.
     */
    private GroupDTO currentGroup;
    /**
     * Set when the user accepts the no-member dialog. The MemberListResultEvent handler reads it
     * to auto-select the group once members have been chosen.
     */
    private boolean pendingMemberAdd;
    /**
     * Reset each time showAddGroupPanel runs and read by onAddGroupClick to decide whether a twin
     * group is created on the other screen.
     */
    private boolean followerTypeChosen;
    private boolean followingTypeChosen;
    /**
     * Only ever OR-ed to true in the code shown, so once a saved group is deselected it stays true
     * for the presenter's life.
     */
    private boolean deselectedWasPreselected;
    private LocationSharingConfigDTO locationSharingConfig;
    /**
     * Starts as a copy of the saved uuid list, so it can hold uuids of groups that never appear in
     * groupList. onDoneButtonClick assigns it to the configuration as it is.
     */
    private IGenericList<String> selectedGroupUuids;
    private IGenericList<GroupDTO> selectedGroups;
    private IGenericList<GroupDTO> preselectedGroups;

    /**
     * Built lazily by showAddGroupPanel with a "Personal" entry at index 0. selectedClient starts
     * on that entry, which has no client_uuid, so createGroup sets no owner for it.
     */
    private IGenericList<MultiTenantClientDTO> clientList;
    private MultiTenantClientDTO selectedClient;

    public GroupListController(IGroupListView mView) {
        super(mView);
    }

    /**
     * onCreate reads interestMode, so this must be called before onCreate.
     */
    public void loadWith(int launchMode, int interestMode) {
        this.launchMode = launchMode;
        this.interestMode = interestMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh list, so toggling selections leaves the configuration's own list untouched until
        // Done is pressed.
        this.selectedGroupUuids = mMobilePlatformFactory.newList();
        this.locationSharingConfig = ((FTUserModel)MessengerFactory.getInstance().getUserModel()).getLocationSharingConfiguration();
        IGenericList<String> selectedUUIDCache = null;

        // Any interestMode other than followers or following leaves the cache null, so the
        // selection starts empty.
        if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            selectedUUIDCache = locationSharingConfig.followerGroupUuidList;
        } else if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            selectedUUIDCache = locationSharingConfig.followingGroupUuidList;
        }

        if(selectedUUIDCache != null && selectedUUIDCache.size() > 0) {
            this.selectedGroupUuids.addAll(selectedUUIDCache);
        }

        // These lists exist only after onCreate, so onDependenciesResolved and every click handler
        // depend on onCreate having run first.
        this.groupList = mMobilePlatformFactory.newList();
        this.filteredGroupList = mMobilePlatformFactory.newList();
        this.selectedGroups = mMobilePlatformFactory.newList();
        this.preselectedGroups = mMobilePlatformFactory.newList();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        if(launchMode == LAUNCH_MODE_FOLLOWERS) {
            getView().setTitleWith("Share location to");
        } else if(launchMode == LAUNCH_MODE_FOLLOWING) {
            getView().setTitleWith("View location of");
        } else {
            getView().setTitleWith("Groups");
        }

        // Unsubscribed in onDestroy.
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);

        GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
        GroupModel groupModel = GroupModel.getInstance();
        IGenericList<GroupDTO> groupsFromModel = null;

        if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            // The cache queries receive the current selected uuids.
            groupsFromModel = geoConfigCache.getInterestedOnMeGeoGroupList(this.selectedGroupUuids);
        } else if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            groupsFromModel = geoConfigCache.getInterestedByMeGeoGroupList(this.selectedGroupUuids);
        }

        if(groupsFromModel != null) {
            for (GroupDTO groupDTO : groupsFromModel) {
                // Geo groups are left off this screen.
                if(groupModel.isGeoGroup(groupDTO)) {
                    continue;
                }

                // Skips duplicates in the cache result, matched through GroupDTO equality.
                if(groupList.contains(groupDTO)) {
                    continue;
                }

                // The cleaned DTO, not the cached one, is what gets listed and flagged.
                GroupDTO cleanedGroup = groupModel.removeUnknownMembers(groupDTO);
                this.groupList.add(cleanedGroup);

                if (this.selectedGroupUuids.contains(cleanedGroup.group_uuid)) {
                    // Saved groups are flagged and tracked as preselected but not added to
                    // selectedGroups. Opening with two saved groups therefore leaves
                    // selectedGroups empty, and updateDoneFabState hides the Done fab until the
                    // user changes something.
                    this.preselectedGroups.add(cleanedGroup);
                    cleanedGroup.isSelected = true;
                }
            }
        }

        // If currentGroup is set and has no members, the dialog-cancel path toggles its selection
        // again, through onGroupItemSelectionClick.
        if(launchMode == LAUNCH_MODE_FOLLOWERS || launchMode == LAUNCH_MODE_FOLLOWING) {
            if(currentGroup != null && ((currentGroup.enriched_member_list == null) || (currentGroup.enriched_member_list.size() == 0))) {
                onShowNoMemberAddedDialogCancelClick();
            }
        }

        // A null saved list, meaning nothing was ever saved, selects the default group. An empty
        // saved list selects nothing.
        if(launchMode == LAUNCH_MODE_FOLLOWERS && locationSharingConfig.followerGroupUuidList == null) {
            selectDefaultGroup();
        } else if (launchMode == LAUNCH_MODE_FOLLOWING && locationSharingConfig.followingGroupUuidList == null) {
            selectDefaultGroup();
        }

        updateGroupListView();
        updateDoneFabState();
    }

    /**
     * Sets isSelected on the first default group in groupList and returns it, or returns null when
     * there is none. It leaves selectedGroups and selectedGroupUuids unchanged.
     */
    private GroupDTO selectDefaultGroup() {
        for (GroupDTO dto : this.groupList) {
            if(GroupModel.getInstance().isDefaultGroup(dto)) {
                dto.isSelected = true;
                return dto;
            }
        }

        return null;
    }

    private void updateGroupListView() {
        // A null or empty list shows the no-data label instead of the list.
        if(this.groupList == null || this.groupList.isEmpty()) {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No Groups to display...");
            return;
        }

        getView().hideNoDataLabelAndShowList();
        // The view receives groupList itself, with both modes so it can render each row.
        getView().setDataModel(this.groupList, this.launchMode, this.interestMode);
    }

    public void onAddGroupClick(String groupLabel) {
        // A null or empty label is ignored without any message. A label that matches the default
        // group name, ignoring case, is rejected.
        if(mStringUtils.isNullOrEmpty(groupLabel)) {
            return;
        }

        if(GroupModel.getInstance().isDefaultGroupByLabelIgnoreCase(groupLabel)) {
            getView().showInfoMessage("Default group name not allowed.");
            return;
        }

        getView().resetAddGeoField();
        getView().hideSoftKeyboard();

        // Twin case: the followers screen with following also chosen. With uuids A and B generated
        // here, this screen creates its group as A linked to B. The dispatch then makes the
        // following screen run onHandleAddInFollowing, which creates B linked to A.
        if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS && followingTypeChosen) {
            String twinUUIDForFollowers = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
            String twinUUIDForFollowing = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();

            createGroup(groupLabel, interestMode, twinUUIDForFollowers, twinUUIDForFollowing);
            getView().dispatchAddInFollowing(groupLabel, twinUUIDForFollowing, twinUUIDForFollowers);

        } else if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING && followerTypeChosen) {
            String twinUUIDForFollowing = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
            String twinUUIDForFollowers = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();

            createGroup(groupLabel, interestMode, twinUUIDForFollowing, twinUUIDForFollowers);
            getView().dispatchAddInFollowers(groupLabel, twinUUIDForFollowers, twinUUIDForFollowing);

        } else {
            // No other type chosen, so a single group with no twin is created.
            String groupUuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
            createGroup(groupLabel, interestMode, groupUuid, null);
        }

        // createGroup inserted the new group at the top, so the view is rebound.
        updateGroupListView();
    }

    public void onHandleAddInFollowing(String groupLabel, String twinUUIDForFollowing, String twinUUIDForFollowers) {
        // Dispatches meant for the other type's screen are ignored. Only the following screen
        // creates this twin.
        if(interestMode != ChannelModel.TOPIC_TYPE_FOLLOWING) {
            return;
        }

        // Reuses the uuids generated by the sender, so both twins refer to each other.
        createGroup(groupLabel, interestMode, twinUUIDForFollowing, twinUUIDForFollowers);
    }

    public void onHandleAddInFollowers(String groupLabel, String twinUUIDForFollowers, String twinUUIDForFollowing) {
        // Only the followers screen creates this twin.
        if(interestMode != ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            return;
        }

        // Reuses the uuids generated by the sender, so both twins refer to each other.
        createGroup(groupLabel, interestMode, twinUUIDForFollowers, twinUUIDForFollowing);
    }

    /**
     * groupUuid becomes this group's own uuid. twinGroupUuid, when non-empty, links it to its twin
     * through group_type. A groupType other than TOPIC_TYPE_FOLLOWERS or
     * TOPIC_TYPE_FOLLOWING leaves group_type unset.
     */
    private void createGroup(String groupLabel, int groupType, String groupUuid, String twinGroupUuid) {
        // Builds the DTO, adds it to the list, invalidates the cache, saves it asynchronously and
        // broadcasts it, in that order.
        GroupModel groupModel = GroupModel.getInstance();

        GroupDTO newGroupModel = groupModel.newGroup(groupLabel);
        newGroupModel.group_uuid = groupUuid;

        // The owner becomes the client only when the chosen client has a uuid. The "Personal"
        // entry has none, so the group keeps whatever owner newGroup gave it.
        if(this.selectedClient != null && this.selectedClient.client_uuid != null) {
            newGroupModel.owner_type = "client";
            newGroupModel.owner_uuid = this.selectedClient.client_uuid;
        }

        if(groupType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            newGroupModel.group_type = "followers";
            if(!mStringUtils.isNullOrEmpty(twinGroupUuid)) {
                // Folds the twin uuid into group_type. isTwinGroup and getTwinUuid later read it
                // back from there for renames and deletes.
                newGroupModel.group_type = groupModel.toTwinGroupType(newGroupModel.group_type, twinGroupUuid);
            }

            // Each type gets its own default interest configuration.
            GeoConfigModel.getInstance().fillDefaultInterestedOnMeConfiguration(newGroupModel);
        } else if(groupType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            newGroupModel.group_type = "following";
            if(!mStringUtils.isNullOrEmpty(twinGroupUuid)) {
                newGroupModel.group_type = groupModel.toTwinGroupType(newGroupModel.group_type, twinGroupUuid);
            }

            GeoConfigModel.getInstance().fillDefaultInterestedByMeConfiguration(newGroupModel);
        }

        // A new group starts with no members, so selecting it opens the no-member dialog.
        newGroupModel.member_uuid_list = null;
        newGroupModel.enriched_member_list = null;

        // Index 0 puts the new group first in the list.
        groupList.add(0, newGroupModel);

        // The cache is invalidated before the DAO write and the broadcast are started.
        GeoConfigCache.getInstance().inValidateByAdd(newGroupModel);

        ((FalconTrackDAOFactory)(mMobilePlatformFactory.getDAOFactory())).getGroupDAO().createRecordAsync(newGroupModel);

        TrackMessageModel.getInstance().sendGeoGroupCreateUpdateDelete(newGroupModel, null);
    }

    public void onGroupItemClick(GroupDTO groupDTO) {
        // Remembered so that the dialog callbacks act on this group.
        this.currentGroup = groupDTO;
        getView().showGroupView(groupDTO);
    }

    public void onShowNoMemberAddedDialogCancelClick() {
        // Undoes the toggle that opened the dialog. The group's isSelected went true on the first
        // click, this second call flips it back to false, and the deselect branch then removes it
        // from the lists, which is a no-op since it was never added.
        onGroupItemSelectionClick(currentGroup);
    }

    public void onShowNoMemberAddedDialogOkClick() {
        // isSelected is already true from the click that opened the dialog. Only the bookkeeping
        // in selectedGroups waits for the member pick result.
        pendingMemberAdd = true;
        onAddMemberClick(currentGroup);
    }

    public void onGroupItemSelectionClick(GroupDTO groupDTO) {
        // Toggles the flag first, and the branches below act on the new value.
        groupDTO.isSelected = !groupDTO.isSelected;

        if(groupDTO.isSelected) {
            getView().hideSoftKeyboard();

            // An empty group is not added to the selection. The user must add members first or
            // cancel, which toggles the selection back.
            if(groupDTO.enriched_member_list == null || groupDTO.enriched_member_list.isEmpty()) {
                this.currentGroup = groupDTO;
                getView().showNoMemberAddedInfoDialog(groupDTO);
            } else {
                // Guards against adding the same group twice, for example when the
                // MemberListResultEvent handler already added it.
                if(!selectedGroups.contains(groupDTO)) {
                    selectedGroups.add(groupDTO);
                    selectedGroupUuids.add(groupDTO.group_uuid);
                }
            }
        } else {
            // Remembers whether any deselection removed a saved group. In that case Done stays
            // visible even with nothing newly selected, so the removal can be saved.
            deselectedWasPreselected = deselectedWasPreselected || preselectedGroups.contains(groupDTO);

            selectedGroups.remove(groupDTO);
            preselectedGroups.remove(groupDTO);
            selectedGroupUuids.remove(groupDTO.group_uuid);
        }

        // Redraws the toggled row before the default group is adjusted.
        BinderUtil.refreshItemViews(groupDTO);

        // The default group acts as the fallback selection: it is flagged when nothing is selected
        // in this session and cleared once anything is. Preselected groups are not counted here.
        // Deselecting one of two saved groups leaves selectedGroups at 0, so the default group
        // gets flagged as well.
        if(selectedGroups.size() == 0) {
            GroupDTO defaultGroup = selectDefaultGroup();
            if(defaultGroup != null) {
                BinderUtil.refreshItemViews(defaultGroup);
            }
        } else {
            GroupDTO defaultGroup = null;
            for (GroupDTO group : groupList) {
                if(GroupModel.getInstance().isDefaultGroup(group)) {
                    group.isSelected = false;
                    defaultGroup = group;
                    break;
                }
            }

            if(defaultGroup != null) {
                BinderUtil.refreshItemViews(defaultGroup);
            }
        }

        updateDoneFabState();
    }

    private void updateDoneFabState() {
        // Three states. A new selection with no removed saved group shows Done, either inside the
        // expanded sheet or as the fab. Any removed saved group always shows the Done fab, even
        // alongside new selections. Otherwise Done is hidden, and an open sheet falls back to the
        // add-group panel.
        if(selectedGroups.size() > 0 && !deselectedWasPreselected) {
            Resource res = new Resource(R.drawable.ic_add_white_24dp, "ic_add_white_24dp", "drawable");
            getView().setAddFabIcon(res);

            if(getView().isBottomSheetExpanded()) {
                getView().hideDoneFabButton();
                getView().hideAddGroupView();
                getView().showDoneButton();

            } else {
                getView().showDoneFabWithAnimation(ANIMATION_INTERVAL);
            }
        } else if(deselectedWasPreselected) {
            getView().showDoneFabWithAnimation(ANIMATION_INTERVAL);
        } else {
            getView().hideDoneFabButton();

            if(getView().isBottomSheetExpanded()) {
                getView().hideDoneButton();

                // The add fab is given the done-style icon because the sheet now shows the
                // add-group input.
                Resource res = new Resource(R.drawable.ic_add_done_white_24dp, "ic_add_done_white_24dp", "drawable");
                getView().setAddFabIcon(res);
                showAddGroupPanel();
            }
        }
    }

    public void onBottomSheetHiding() {
        // The closed sheet returns the add fab to its plain add icon and shows the Done fab again
        // if there is a selection to save.
        Resource res = new Resource(R.drawable.ic_add_white_24dp, "ic_add_white_24dp", "drawable");
        getView().setAddFabIcon(res);

        if((launchMode == LAUNCH_MODE_FOLLOWERS || launchMode == LAUNCH_MODE_FOLLOWING) && selectedGroups.size() > 0) {
            getView().showDoneFabWithAnimation(ANIMATION_INTERVAL);
        }
    }

    public void onAddFabClick(String groupLabel) {
        // The add fab works in two steps. The first press opens the sheet on the add panel. A
        // later press with the input field shown submits the label and closes the sheet after
        // ANIMATION_INTERVAL.
        if(!getView().isBottomSheetExpanded()) {
            Resource res = new Resource(R.drawable.ic_add_done_white_24dp, "ic_add_done_white_24dp", "drawable");
            getView().setAddFabIcon(res);

            showAddGroupPanel();

            getView().hideDoneButton();
            if((launchMode == LAUNCH_MODE_FOLLOWERS || launchMode == LAUNCH_MODE_FOLLOWING) && selectedGroups.size() > 0) {
                getView().showDoneFabWithAnimation(ANIMATION_INTERVAL);
            }

            getView().showBottomSheetByExpanding();
        } else {
            // Sheet is open but showing something other than the input, so it is switched back to
            // the add panel without submitting.
            if(getView().isAddGeoFieldShown()) {
                onAddGroupClick(groupLabel);

                Resource res = new Resource(R.drawable.ic_add_white_24dp, "ic_add_white_24dp", "drawable");
                getView().setAddFabIcon(res);

                getView().hideBottomSheetWithDelay(ANIMATION_INTERVAL);
            } else {
                Resource res = new Resource(R.drawable.ic_add_done_white_24dp, "ic_add_done_white_24dp", "drawable");
                getView().setAddFabIcon(res);

                showAddGroupPanel();

                getView().hideDoneButton();
                if((launchMode == LAUNCH_MODE_FOLLOWERS || launchMode == LAUNCH_MODE_FOLLOWING) && selectedGroups.size() > 0) {
                    getView().showDoneFabWithAnimation(ANIMATION_INTERVAL);
                }
            }
        }
    }

    private void showAddGroupPanel() {
        getView().showAddGroupView();

        // The type choices are reset on every opening, so toggles from a previous opening do not
        // carry over. ALL mode starts with both types chosen, and the other modes start with only
        // the screen's own type, with the row hidden.
        if(this.launchMode == LAUNCH_MODE_ALL) {
            this.followerTypeChosen = true;
            this.followingTypeChosen = true;
        } else {
            this.followerTypeChosen = interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS;
            this.followingTypeChosen = interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING;
        }

        if(this.launchMode == LAUNCH_MODE_ALL) {
            // Each flag is false for the type that matches interestMode.
            getView().showTopicTypeChoicesRow(interestMode != ChannelModel.TOPIC_TYPE_FOLLOWERS, interestMode != ChannelModel.TOPIC_TYPE_FOLLOWING);
        } else {
            getView().hideTopicTypeChoicesRow();
        }

        // Built once per presenter. A null result from the database becomes an empty list before
        // "Personal" is put in front, so the list always has at least one entry.
        if(clientList == null) {
            IGenericList<MultiTenantClientDTO> clientsFromDB = FTEntityStore.loadMultiTenantClientList(true);

            MultiTenantClientDTO personalDummyDTO = new MultiTenantClientDTO();
            personalDummyDTO.client_name = "Personal";

            if(clientsFromDB == null) {
                clientsFromDB = mMobilePlatformFactory.newList();
            }

            this.selectedClient = personalDummyDTO;
            clientsFromDB.add(0, personalDummyDTO);
            clientList = clientsFromDB;
        }

        // The dropdown is shown only when at least one real client exists next to "Personal".
        boolean showClientSelection = clientList.size() > 1;
        getView().setAndShowClientDropDownModel(clientList, showClientSelection);

        getView().setFollowerChoice(this.followerTypeChosen);
        getView().setFollowingChoice(this.followingTypeChosen);
    }

    public void onSaveGroupLabelChangeClick(String groupLabel, GroupDTO groupDTO) {
        // The twin rename is dispatched before the local save, using the twin uuid stored in
        // group_type.
        if(GroupModel.getInstance().isTwinGroup(groupDTO)) {
            getView().dispatchTwinTypeLabelChange(groupLabel, GroupModel.getInstance().getTwinUuid(groupDTO));
        }

        // Flips the edit tick that onGroupEditItemClick turned on, which ends edit mode for the
        // row.
        groupDTO.isEditTickSelected = !groupDTO.isEditTickSelected;
        updateGroupLabel(groupLabel, groupDTO);
    }

    public void onHandleTwinGroupLabelChange(String groupLabel, String twinTypeGroupUuid) {
        // The probe DTO carries only the uuid and is used to find the real list entry. Twins that
        // this screen does not list are ignored.
        GroupDTO groupDTO = new GroupDTO();
        groupDTO.group_uuid = twinTypeGroupUuid;

        int groupIndex = groupList.indexOf(groupDTO);
        if(groupIndex >= 0) {
            updateGroupLabel(groupLabel, groupList.get(groupIndex));
        }
    }

    private void updateGroupLabel(String groupLabel, GroupDTO groupDTO) {
        // "U" marks the record as updated before the shallow asynchronous DAO update and the
        // broadcast.
        groupDTO.CRUDOperation = "U";
        groupDTO.group_label = groupLabel;

        BinderUtil.refreshItemViews(groupDTO);

        ((FalconTrackDAOFactory)(mMobilePlatformFactory.getDAOFactory())).getGroupDAO().updateRecordShallowAsync(groupDTO);

        TrackMessageModel.getInstance().sendGeoGroupCreateUpdateDelete(groupDTO, null);
    }

    public void onAddInFollowerTypeSelect(boolean value) {
        this.followerTypeChosen = value;
        getView().setFollowerChoice(this.followerTypeChosen);
    }

    public void onAddInFollowingTypeSelect(boolean value) {
        this.followingTypeChosen = value;
        getView().setFollowingChoice(this.followingTypeChosen);
    }

    public void onAddInClientSelect(MultiTenantClientDTO multiTenantClientDTO) {
        this.selectedClient = multiTenantClientDTO;
        getView().setClientSelection(this.selectedClient.client_name);
    }

    public void onAddMemberClick(GroupDTO group) {
        // Subscribed for a single result. onEvent unsubscribes when the first
        // MemberListResultEvent arrives.
        mEventBus.subscribe(MemberListResultEvent.CLASS_NAME, this);

        this.currentGroup = group;
        // The group's current members are passed as the preselected uuids. A group with no members
        // passes an empty list.
        IGenericList<String> selectedUuidListCache = mMobilePlatformFactory.newList();
        if(group.enriched_member_list != null && group.enriched_member_list.size() > 0) {
            for (MemberDTO dto : group.enriched_member_list) {
                selectedUuidListCache.add(dto.member_uuid);
            }
        }

        IGroupListView view = getView();
        TopicDTO topic = MessengerFactory.getInstance().getChannelModel().getUserTopic(this.interestMode);

        // Copies each subscribed member's color from the matching follow-type entry, changing the
        // topic's member DTOs in place before the view shows them.
        for (MemberDTO member : topic.subscribed_member_list) {
            int followTypeCacheIndex = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList().indexOf(member);
            if(followTypeCacheIndex >= 0) {
                MemberDTO cachedFollowType = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList().get(followTypeCacheIndex);
                member.currentColor = cachedFollowType.currentColor;
            }
        }

        view.showMemberListView(MemberListController.LAUNCH_MODE_FOLLOWER_GROUP_LIST,
                topic.subscribed_member_list,
                selectedUuidListCache);
    }

    public void onAddGeoClick(GroupDTO groupDTO) {
        getView().showAddGeoView(groupDTO);
    }

    public void onGroupItemMoreButtonClick(GroupDTO groupDTO) {
        GroupModel groupModel = GroupModel.getInstance();

        boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(groupDTO);
        boolean isMemberActiveInTopic = groupModel.isMemberActiveInTopic(groupDTO);

        // User-created, non-system groups and groups the user belongs to through interest (other
        // than default member groups) get the first three items tied to isMemberActiveInTopic and
        // the last item shown. System groups get only the third item, again tied to
        // isMemberActiveInTopic. Any other group gets no items.
        if(groupModel.isUserCreatedGroup(groupDTO) && !groupModel.isSystemGroup(groupDTO)) {
            getView().showMenuWithItemVisibilities(isMemberActiveInTopic, isMemberActiveInTopic, isMemberActiveInTopic, true);
        } else if(groupModel.isSystemGroup(groupDTO)) {
            getView().showMenuWithItemVisibilities(false, false, isMemberActiveInTopic, false);
        } else if((groupModel.isUserInInterestedByGroup(groupDTO) || groupModel.isUserInInterestedOnGroup(groupDTO)) && !isDefaultMemberGroup) {
            getView().showMenuWithItemVisibilities(isMemberActiveInTopic, isMemberActiveInTopic, isMemberActiveInTopic, true);
        } else {
            getView().showMenuWithItemVisibilities(false, false, false, false);
        }
    }

    public void onGroupEditItemClick(GroupDTO groupDTO) {
        // Only toggles the row's edit tick. The label is saved through
        // onSaveGroupLabelChangeClick.
        groupDTO.isEditTickSelected = !groupDTO.isEditTickSelected;
        BinderUtil.refreshItemViews(groupDTO);
    }

    public void onGroupDeleteItemClick(GroupDTO groupDTO) {
        getView().showGroupDeleteConfirmationDialog(groupDTO);

        // Builds "Are you sure, you want to delete <label>?" and styles the label part before
        // handing it to the dialog that was just shown.
        ISpannableStringBuilder confirmationText = SpannableStringUtil.getNewSpannableStringBuilder("Are you sure, you want to delete ")
                .appendString(groupDTO.group_label)
                .appendString("?");

        SpannableStringUtil.spanText("#3F3B40", 1, confirmationText, groupDTO.group_label);

        getView().setGroupDeleteDialogInfoLabel(confirmationText);
    }

    public void onGroupDeleteDialogConfirmClick(GroupDTO groupDTO) {
        // Twin groups are deleted on the other screen too, using the twin uuid stored in
        // group_type.
        if(GroupModel.getInstance().isTwinGroup(groupDTO)) {
            getView().dispatchTwinTypeDelete(GroupModel.getInstance().getTwinUuid(groupDTO));
        }

        deleteGroup(groupDTO);
    }

    public void onHandleTwinGroupDelete(String twinUUID) {
        GroupDTO twin = new GroupDTO();
        twin.group_uuid = twinUUID;

        // Only removes the twin when this screen lists it.
        int index = groupList.indexOf(twin);

        if(index >= 0) {
            GroupDTO actualInstance = groupList.get(index);
            deleteGroup(actualInstance);
        }
    }

    private void deleteGroup(GroupDTO groupDTO) {
        // "D" marks the record as deleted before removeGroupAsync. The same flag is what the
        // GroupChangedEvent handler checks for removals.
        groupDTO.CRUDOperation = "D";

        groupList.remove(groupDTO);
        selectedGroups.remove(groupDTO);
        selectedGroupUuids.remove(groupDTO.group_uuid);

        GroupModel.getInstance().removeGroupAsync(groupDTO, true, false);

        updateGroupListView();
    }

    public void onDoneButtonClick() {
        if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            // The whole uuid list is saved, including uuids of saved groups this screen never
            // listed.
            locationSharingConfig.followerGroupUuidList = this.selectedGroupUuids;
            ((FTUserModel)MessengerFactory.getInstance().getUserModel()).saveLocationSharingConfiguration();

            if(launchMode == LAUNCH_MODE_FOLLOWERS) {
                //Clean states of subscribed members that are in none of the selected follower groups.
                TopicDTO topicModel = MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
                // Every member currently subscribed to the followers topic who is in none of the
                // selected follower groups has two kinds of member state rows deleted.
                IGenericList<String> currentlyFollowingNow = topicModel.subscribed_member_uuid_list;
                IGenericList<String> followerMembersInSelectedGroups = GroupModel.getInstance().getFollowerMemberUuids(this.selectedGroupUuids);

                MemberStateDAO memberStateDao = ((FalconTrackDAOFactory)mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();

                for (String memberUuid : currentlyFollowingNow) {
                    if(!followerMembersInSelectedGroups.contains(memberUuid)) {
                        memberStateDao.deleteMemberStateByState(memberUuid, 0, 103);
                        memberStateDao.deleteMemberStateByState(memberUuid, 0, 104);
                    }
                }

                // Published only on the followers launch path, after the state rows are pruned.
                mEventBus.publish(new TrackConfigChangeEvent());
            }
        } else if (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            locationSharingConfig.followingGroupUuidList = this.selectedGroupUuids;
            ((FTUserModel)MessengerFactory.getInstance().getUserModel()).saveLocationSharingConfiguration();

            if(launchMode == LAUNCH_MODE_FOLLOWING) {
                /*Clean topic memberStates that are not present in subscriptions related to selected groups.*/
                IGenericList<String> selectedGroupUuids = getUserModel().getLocationSharingConfiguration().followingGroupUuidList;

                GroupModel groupModel = GroupModel.getInstance();
                IGenericList<String> selectedGroupTopicPaths = groupModel.getTopicPathsFor(selectedGroupUuids);

                // When the selected groups map to no topic paths, nothing is trimmed and no event
                // is published.
                if(selectedGroupTopicPaths != null && selectedGroupTopicPaths.size() != 0) {
                    MqttAutoConnectHelper autoConnectHelper = MqttAutoConnectHelper.getInstance();
                    // Returns the ongoing following subscriptions that were dropped. Each one's
                    // topic uuid then loses two kinds of member state rows.
                    IGenericList<String> topicPathsToTrim = autoConnectHelper.trimOngoingFollowingSubscriptionsTo(selectedGroupTopicPaths);
                    if(topicPathsToTrim != null && topicPathsToTrim.size() != 0) {
                        MemberStateDAO memberStateDao = ((FalconTrackDAOFactory)mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
                        for (String topicPathToTrim : topicPathsToTrim) {
                            String toTrimTopicUuid = TopicModel.getInstance().getTopicUuidFromTopicPath(topicPathToTrim);
                            memberStateDao.deleteMemberStateByState(toTrimTopicUuid, 0, 101);
                            memberStateDao.deleteMemberStateByState(toTrimTopicUuid, 0, 102);
                        }

                        mEventBus.publish(new TrackConfigChangeEvent());
                    }
                }
            }
        }

        // Returns to the caller whatever interestMode is, and even when nothing was saved.
        getView().showCallerView();
    }

    public FTUserModel getUserModel() {
        return (FTUserModel)MessengerFactory.getInstance().getUserModel();
    }

    public void filterGroupListBySearch(String labelQuery) {
        // Cleared and refilled on every call. An empty query shows every group.
        filteredGroupList.clear();

        if (mStringUtils.isNullOrEmpty(labelQuery)) {
            filteredGroupList.addAll(groupList);
        } else {
            // Case-insensitive substring match on both sides. A query of "fam" matches "Family"
            // and "My Fam", and groups with an empty label are skipped.
            labelQuery = mStringUtils.toLowerCaseOfX(labelQuery);
            for (GroupDTO groupDTO : groupList) {
                if(mStringUtils.isNullOrEmpty(groupDTO.group_label)) {
                    continue;
                }

                String groupLabel = mStringUtils.toLowerCaseOfX(groupDTO.group_label);
                if (mStringUtils.isXContainsY(groupLabel, labelQuery)) {
                    filteredGroupList.add(groupDTO);
                }
            }
        }

        getView().setDataModel(filteredGroupList, launchMode, interestMode);
    }

    @Override
    public void onEvent(IEvent event) {
        // Events that arrive while the presenter is being destroyed, or after the view is gone,
        // are dropped.
        if(this.mIsDestroying || getView() == null) {
            return;
        }

        super.onEvent(event);

        if(event.isInstanceOf(MemberListResultEvent.class)) {
            MemberListResultEvent memberListResultEvent = (MemberListResultEvent)event;
            // Unsubscribed at once, so each onAddMemberClick handles exactly one result.
            mEventBus.unsubscribe(MemberListResultEvent.CLASS_NAME, this);

            GroupModel.getInstance().handleMemberAddRemoveSync(this.currentGroup, memberListResultEvent.memberUuidList, memberListResultEvent.memberList);

            boolean isFollowersView = (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS && launchMode == LAUNCH_MODE_FOLLOWERS);
            boolean isFollowingView = (interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING && launchMode == LAUNCH_MODE_FOLLOWING);

            // Auto-selects only on the screen where interest and launch modes match, only when the
            // group is not already selected, and only after the no-member dialog was accepted.
            // pendingMemberAdd is cleared only when this branch runs.
            if((isFollowersView || isFollowingView) && !selectedGroups.contains(this.currentGroup) && pendingMemberAdd) {
                pendingMemberAdd = false;

                this.currentGroup.isSelected = true;
                selectedGroups.add(this.currentGroup);
                selectedGroupUuids.add(this.currentGroup.group_uuid);
            }
        } else if(event.isInstanceOf(GroupChangedEvent.class)) {
            GroupChangedEvent groupChangedEvent = (GroupChangedEvent)event;

            if(groupList != null) {
                if(groupList.contains(groupChangedEvent.group)) {
                    // A known group marked "D" is removed from the list and both selection lists,
                    // and the view is rebound.
                    if(mStringUtils.areXAndYEqual(groupChangedEvent.group.CRUDOperation, "D")) {
                        if(groupList.contains(groupChangedEvent.group)) {
                            groupList.remove(groupChangedEvent.group);
                            selectedGroups.remove(groupChangedEvent.group);
                            selectedGroupUuids.remove(groupChangedEvent.group.group_uuid);
                            updateGroupListView();
                        }
                    } else {
                        // A known, updated group is enriched, its view tags move from the listed
                        // instance to the incoming one, and its rows are redrawn.
                        GroupModel.getInstance().enrich(groupChangedEvent.group);

                        int index = groupList.indexOf(groupChangedEvent.group);
                        if(index >= 0) {
                            GroupDTO existingGroup = groupList.get(index);
                            BinderUtil.swapTagsInItemViews(existingGroup, groupChangedEvent.group);

                            BinderUtil.refreshItemViews(groupChangedEvent.group);
                        }
                    }
                } else {
                    // An unknown group is appended only when its type matches this screen's
                    // interestMode.
                    if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWERS && GroupModel.getInstance().isFollowerGroup(groupChangedEvent.group)) {
                        groupList.add(groupChangedEvent.group);
                        updateGroupListView();
                    } else if(interestMode == ChannelModel.TOPIC_TYPE_FOLLOWING && GroupModel.getInstance().isFollowingGroup(groupChangedEvent.group)) {
                        groupList.add(groupChangedEvent.group);
                        updateGroupListView();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing once the view is gone.
        if(getView() == null) {
            return;
        }

        getView().showCallerView();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Clears isSelected only on groups selected in this session and redraws them. Preselected
        // and default groups keep their flag.
        if(this.selectedGroups != null) {
            for (GroupDTO groupDTO : this.selectedGroups) {
                groupDTO.isSelected = false;

                BinderUtil.refreshItemViews(groupDTO);
            }

            selectedGroups.clear();
        }

        // Both subscriptions are dropped before the base teardown. The member result subscription
        // may already be gone.
        mEventBus.unsubscribe(MemberListResultEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
        super.onDestroy();
    }
}
