/*
 * Drives a group detail screen: it holds one GroupDTO, decides which menu items and add button the
 * view shows, and pushes the group's title, members and places to the view. loadWith must run
 * before onDependenciesResolved, because that method and everything it calls read the group
 * without a null check. Event bus subscriptions keep the screen current. A member picker result is
 * merged into the group, a changed copy of the same group replaces the held one, and a finished
 * attachment download refreshes the matching place item. The onDestroy method removes all of these
 * subscriptions.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.events.MemberListResultEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.views.IGroupView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class GroupController extends Presenter<IGroupView> {

    /**
     * Current pager position, reset to 0 in onCreate. Position 1 gets extra add button handling in
     * updateAddFabIcon.
     */
    private int pageIndex;
    /**
     * Set by loadWith and later replaced by GroupChangedEvent handling.
     */
    private GroupDTO group;

    public GroupController(IGroupView view) {
        super(view);
    }

    public void loadWith(GroupDTO group) {
        this.group = group;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Resets the page so the first add button check, in onDependenciesResolved, applies to the
        // first page.
        pageIndex = 0;

    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        // Both subscriptions stay active until onDestroy.
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);

        updateAddFabIcon(pageIndex);

        GroupModel groupModel = GroupModel.getInstance();
        // Delete is offered in two cases: a user created, non-system group, or a non-system group
        // the user is interested-by that is not the default member group. For example, a
        // non-system group the user did not create and is not interested-by hides the item.
        boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(group);
        if (groupModel.isUserCreatedGroup(group) && !groupModel.isSystemGroup(group)) {
            getView().showDeleteMenuItem();
        } else if (!groupModel.isSystemGroup(group) && groupModel.isUserInInterestedByGroup(group)
                && !isDefaultMemberGroup) {
            getView().showDeleteMenuItem();
        } else {
            getView().hideDeleteMenuItem();
        }

        refreshGroupView();
    }

    /**
     * Sets the title, refreshes members, then builds the place model. That model maps each GeoDTO
     * to a list of groups, which here only ever gets this group added, plus a map from geo uuid to
     * its attachment.
     */
    private void refreshGroupView() {
        getView().setTitleWith(group.group_label);

        refreshMemberData();

        IGenericMap<GeoDTO, IGenericList<GroupDTO>> onGeoGroupListMap = mMobilePlatformFactory.newMap();

        // With no enriched geo list, setPlaceDataModel is not called, so the view keeps whatever
        // place data it had.
        if (group.enriched_geo_list != null) {
            IGenericMap<String, AttachmentDTO> geoAttachmentMap = mMobilePlatformFactory.newMap();
            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();

            for (GeoDTO geoDTO : group.enriched_geo_list) {
                IGenericList<GroupDTO> onGeoGroups = onGeoGroupListMap.get(geoDTO);

                if (onGeoGroups == null) {
                    onGeoGroups = mMobilePlatformFactory.newList();
                    onGeoGroupListMap.put(geoDTO, onGeoGroups);
                }

                onGeoGroups.add(group);

                // Prefers a stored attachment for the geo. If none is stored, a new download
                // attachment is built, so every geo uuid in the list gets an entry in the map.
                AttachmentDTO geoAttachment = daoFactory.getAttachmentDAO()
                        .getRecordByRelatedEntityUuid(geoDTO.geo_uuid);
                if (geoAttachment == null) {
                    geoAttachment = GeoModel.getInstance().newGeoAttachmentForDownload(geoDTO);
                }

                geoAttachmentMap.put(geoDTO.geo_uuid, geoAttachment);
            }

            getView().setPlaceDataModel(group.enriched_geo_list, onGeoGroupListMap, geoAttachmentMap);
        }
    }

    private void refreshMemberData() {
        // Copies each member's colour from the matching entry, by indexOf equality, in the follow
        // type list. Members not found keep their colour. An empty or null list skips
        // setMemberDataModel entirely.
        if (group.enriched_member_list != null && group.enriched_member_list.size() > 0) {
            for (MemberDTO member : group.enriched_member_list) {
                int memberIndex = MessengerFactory.getInstance().getFollowTypeModel()
                        .getFollowTypeList().indexOf(member);
                if (memberIndex >= 0) {
                    member.currentColor = MessengerFactory.getInstance().getFollowTypeModel()
                            .getFollowTypeList().get(memberIndex).currentColor;
                }
            }
            getView().setMemberDataModel(group);
        }
    }

    public void onPageChange(int position) {
        pageIndex = position;
        updateAddFabIcon(position);
    }

    /**
     * The button starts visible only for a non-default group created by the user. For follower or
     * following groups, interest in the matching direction also shows it, unless it is a default
     * member or default group. On page 1 a default group also shows it. The final AND with
     * isActiveGroup hides it whenever the member is inactive. The non-short-circuit | and &
     * evaluate both sides.
     */
    private void updateAddFabIcon(int position) {
        final GroupModel groupModel = GroupModel.getInstance();

        boolean isDefaultGroup = groupModel.isDefaultGroup(group);
        boolean isCreatedByCurrentUser = groupModel.isUserCreatedGroup(group);
        boolean showFabIcon = isCreatedByCurrentUser && !isDefaultGroup;
        boolean isActiveGroup = groupModel.isMemberActiveInTopic(group);
        boolean isDefaultMemberGroup = groupModel.isDefaultMemberGroup(group);

        // Example: a follower group not created by the user, user interested-on, neither default
        // kind, active member, shows the button on any page.
        if (groupModel.isFollowerGroup(group)) {
            showFabIcon = (showFabIcon
                    | (groupModel.isUserInInterestedOnGroup(group)
                    && !isDefaultMemberGroup && !isDefaultGroup));
        } else if (groupModel.isFollowingGroup(group)) {
            showFabIcon = (showFabIcon
                    | (groupModel.isUserInInterestedByGroup(group)
                    && !isDefaultMemberGroup && !isDefaultGroup));
        }

        if (position == 1) {
            showFabIcon = showFabIcon | GroupModel.getInstance().isDefaultGroup(group);
        }

        showFabIcon = showFabIcon & isActiveGroup;

        getView().showAddFabIcon(showFabIcon);
    }

    public void onAddGeoFabClick() {
        getView().showAddGeoView(null, group);
    }

    public void onAddMemberFabClick() {
        // Subscribed just before opening the picker. onEvent unsubscribes on the first result, so
        // each click handles at most one result.
        mEventBus.subscribe(MemberListResultEvent.CLASS_NAME, this);
        IGenericList<String> existingSubscribedMembers = mMobilePlatformFactory.newList();
        if (group.enriched_member_list != null
                && group.enriched_member_list.size() > 0) {
            for (MemberDTO member : group.enriched_member_list) {
                existingSubscribedMembers.add(member.member_uuid);
            }
        }

        ChannelModel callerChannelModel = MessengerFactory.getInstance().getChannelModel();
        // Stays null when the group is neither a follower nor a following group. The picker then
        // gets no candidate list.
        IGenericList<MemberDTO> membersToChooseFrom = null;

        // TOPIC_TYPE_FOLLOWERS holds followers, TOPIC_TYPE_FOLLOWING holds followed members
        if (GroupModel.getInstance().isFollowerGroup(group)) {
            membersToChooseFrom = callerChannelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS).subscribed_member_list;
        } else if (GroupModel.getInstance().isFollowingGroup(group)) {
            membersToChooseFrom = callerChannelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING).subscribed_member_list;
        }

        getView().showMemberListView(MemberListController.LAUNCH_MODE_FOLLOWER_GROUP_LIST, membersToChooseFrom,
                group.member_uuid_list);

    }

    public void onGroupDeleteDialogConfirmClick() {
        // For a twin group, the view is told the twin's uuid before this group is marked and
        // removed.
        if (GroupModel.getInstance().isTwinGroup(group)) {
            GroupModel groupModel = GroupModel.getInstance();
            String twinGroupUuid = groupModel.getTwinUuid(this.group);
            getView().dispatchTwinTypeDelete(twinGroupUuid);
        }

        // Marks the DTO as a delete operation before handing it to removeGroupAsync. The view then
        // returns to the caller screen without waiting for the async removal.
        this.group.CRUDOperation = "D";
        GroupModel.getInstance().removeGroupAsync(this.group, true, true);
        getView().showCallerView();
    }

    public void onHandleTwinGroupDelete(String twinGroupUuid) {
        GroupDTO group = new GroupDTO();
        group.group_uuid = twinGroupUuid;
    }

    public void onDeleteButtonClick() {
        // Shows the dialog first, then fills its label.
        getView().showGroupDeleteConfirmationDialog();

        // Builds, for a group labelled Family, the text "Are you sure, you want to delete Family
        // group ? ".
        ISpannableStringBuilder infoText = SpannableStringUtil.getNewSpannableStringBuilder(
                "Are you sure, you want to delete ").appendString(this.group.group_label)
                .appendString(" group ? ");

        // style 1 renders the group label in bold
        SpannableStringUtil.spanText("#3F3B40", 1, infoText, this.group.group_label);

        getView().setGroupDeleteDialogInfoLabel(infoText);
    }

    @Override
    public void onEvent(IEvent event) {
        super.onEvent(event);
        if (event.isInstanceOf(MemberListResultEvent.class)) {
            // A picker result is merged into the group through handleMemberAddRemoveSync, then
            // only the member section is redrawn.
            MemberListResultEvent msEvent = (MemberListResultEvent) event;
            mEventBus.unsubscribe(MemberListResultEvent.CLASS_NAME, this);

            GroupModel.getInstance().handleMemberAddRemoveSync(group, msEvent.memberUuidList,
                    msEvent.memberList);
            refreshMemberData();
        } else if (event.isInstanceOf(GroupChangedEvent.class)) {
            GroupChangedEvent gcEvent = (GroupChangedEvent) event;
            // Ignores an event carrying an equal group object or a different group uuid. Only a
            // differing copy of the same group is enriched, adopted and fully redrawn. Enrichment
            // runs before the assignment so refreshGroupView reads the enriched lists.
            if (group != null && !group.equals(gcEvent.group)) {
                if (mStringUtils.areXAndYEqual(group.group_uuid, gcEvent.group.group_uuid)) {
                    GroupModel.getInstance().enrich(gcEvent.group);
                    group = gcEvent.group;
                    refreshGroupView();
                }
            }
        } else if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent rpcEvent = (NetResponseProcessingCompletedEvent) event;
            // Reacts only to processed attachment responses whose owning entity is a GeoDTO. It
            // refreshes the item views of the first geo in this group with the same uuid.
            if (mStringUtils.areXAndYEqual(rpcEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO attachment = (AttachmentDTO) rpcEvent.mProcessedResultDTO;
                if (attachment.attachmentOfEntity != null) {
                    if (attachment.attachmentOfEntity.isInstanceOf(GeoDTO.class)) {
                        if (group.enriched_geo_list != null) {
                            for (GeoDTO geoDTO : group.enriched_geo_list) {
                                if (mStringUtils.areXAndYEqual(geoDTO.geo_uuid, attachment.entity_uuid)) {
                                    BinderUtil.refreshItemViews(geoDTO);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Without a view there is nothing to navigate, so the base handler is skipped too.
        if (getView() == null) {
            return;
        }
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes from member list results even when no picker was opened, since a pending
        // picker may still hold that subscription.
        mEventBus.unsubscribe(MemberListResultEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);

        super.onDestroy();
    }
}
