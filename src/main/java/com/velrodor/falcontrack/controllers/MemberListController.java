/*
 * Runs a member list screen whose behaviour depends on a launch mode: it marks preselected
 * members, filters by search text, expands one row at a time or toggles selection, and on save
 * publishes the chosen members as a MemberListResultEvent before returning to the caller. loadWith
 * supplies the mode, the list and the preselected uuids before onDependenciesResolved subscribes
 * to the bus and draws the list. onEvent keeps the list current: it swaps in downloaded profile
 * pictures, applies follow-list changes either row by row or by a full redraw, and in non-default
 * modes adds locally created members. Back press and destroy cancel the subscriptions, and destroy
 * also drops the list so that later events are ignored.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.events.AddLocalMemberEvent;
import com.velrodor.falcontrack.domain.events.MemberListResultEvent;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.views.IMemberListView;
import com.velrodor.messenger.domain.ProfileConfig;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberListController extends AbstractMemberEventController<IMemberListView> {

    /**
     * Default mode: a row tap expands or collapses the row, the add button is shown, and
     * follow-list changes are applied by position.
     */
    public static final int LAUNCH_MODE_DEFAULT = 0x00;
    /**
     * Group-list and SOS modes turn a row tap into a selection toggle; group-list and read-only
     * modes hide the add button.
     */
    public static final int LAUNCH_MODE_FOLLOWER_GROUP_LIST = 0x01;
    public static final int LAUNCH_MODE_SOS = 0x02;
    /**
     * Awaiting-list mode has no branch of its own; its taps fall through to expand/collapse as in
     * the default mode.
     */
    public static final int LAUNCH_MODE_AWAITING_LIST = 0x03;
    /**
     * Read-only mode opens the member view on tap.
     */
    public static final int LAUNCH_MODE_READ_ONLY = 0x04;


    /**
     * Compared with the constants above in onDependenciesResolved, onMemberCheckClick, onEvent and
     * unsubscribeEvents.
     */
    private int launchMode;

    /**
     * List being shown; the isSelected and isExpanded flags are set directly on these DTO objects,
     * so anything else holding them sees the changes.
     */
    private IGenericList<MemberDTO> memberList;
    /**
     * Uuids to mark as selected on each redraw; onSaveItemClick clears and refills this same list
     * instance.
     */
    private IGenericList<String> selectedUuids;
    private IGenericList<MemberDTO> selectedMembers;
    private IGenericList<MemberDTO> filteredMembers;
    /**
     * The only row that may be expanded; opening another row collapses this one.
     */
    private MemberDTO expandedMember;

    public MemberListController(IMemberListView iView) {
        super(iView);
    }

    public void loadWith(int launchMode, IGenericList<MemberDTO> memberList, IGenericList<String> selectedUuids){
        this.launchMode = launchMode;
        this.memberList = memberList;
        this.selectedUuids = selectedUuids;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because filterMemberListBySearch clears and reuses it on every query.
        filteredMembers = mMobilePlatformFactory.newList();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.subscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.subscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.subscribe(InAppNotification.CLASS_NAME, this);

        // Only non-default modes react to locally added members; unsubscribeEvents uses the same
        // condition, so the subscribe and unsubscribe calls stay paired.
        if(launchMode != LAUNCH_MODE_DEFAULT){
            mEventBus.subscribe(AddLocalMemberEvent.CLASS_NAME, this);
        }

        refreshList();
        getView().setMemberListTitle("Users");

        if(launchMode == LAUNCH_MODE_FOLLOWER_GROUP_LIST || launchMode == LAUNCH_MODE_READ_ONLY){
            getView().hideAddMemberButton();
        }else {
            getView().showAddMemberRowView();
        }
    }

    public void onExternalModelChange(IGenericList<MemberDTO> memberList){
        this.memberList = memberList;
        refreshList();
    }

    private void refreshList(){

        // A null or empty list shows the no-data label and hides the list, leaving the selection
        // flags untouched.
        if(memberList == null || memberList.isEmpty()){
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No Members to display.. click + to add");
            return;
        }

        // Each member's flag is overwritten from the uuid list; a null or empty uuid list leaves
        // the existing flags as they are, so with no preselection, toggles made by tapping survive
        // a redraw.
        if(selectedUuids != null && selectedUuids.size() > 0){
            for(MemberDTO member : memberList ){
                member.isSelected = selectedUuids.contains(member.member_uuid);
            }
        }

        getView().hideNoDataLabelAndShowList();
        getView().setDataModel(memberList);
    }

    /**
     * Matches case-insensitively against the display name, then the mobile number; the else-if
     * adds each member at most once. For the query "AN", a member named "Daniel" matches on its
     * name, and a member with no name is tested on its mobile number alone. An empty query shows
     * the whole list.
     */
    public void filterMemberListBySearch(String query) {
        filteredMembers.clear();

        if(mStringUtils.isNullOrEmpty(query)){
            filteredMembers.addAll(memberList);
        }else{
            query = mStringUtils.toLowerCaseOfX(query);

            for(MemberDTO eachMember : memberList){
                if(eachMember.member_display_name !=null
                        && mStringUtils.isXContainsY(mStringUtils.toLowerCaseOfX(eachMember.member_display_name), query)){
                    filteredMembers.add(eachMember);
                }else if(eachMember.member_mobile !=null
                        && mStringUtils.isXContainsY(mStringUtils.toLowerCaseOfX(eachMember.member_mobile), query)){
                    filteredMembers.add(eachMember);
                }
            }
        }
        getView().setDataModel(filteredMembers);
    }

    //View Events
    //Events from view
    public void onAddMemberClick() {
        // Adding requires room under the following-topic limit and then contacts permission; with
        // permission already granted, the native contact list opens at once, otherwise the view
        // asks for permission first.
        if(ProfileConfig.getInstance().isWithinAddingLimit(ChannelModel.TOPIC_TYPE_FOLLOWING)){
            if(getView().isContactsPermissionGranted()){
                onPostContactsPermissionGranted();
            }else {
                getView().checkForContactsPermission();
            }
        }else{
            getView().showInfoMessage
                ("You have exceeded adding limit, please contact support@example.com");
        }
    }

    public void onPostContactsPermissionGranted() {
        getView().showNativeContactListView();
    }

    //Events from viewBinder
    public void onMemberCheckClick(MemberDTO member) {
        if(launchMode == LAUNCH_MODE_READ_ONLY) {
            getView().showMemberView(member);
        }else if(launchMode == LAUNCH_MODE_SOS || launchMode == LAUNCH_MODE_FOLLOWER_GROUP_LIST) {
            // Toggles only the flag on the shared DTO and refreshes its row; nothing is saved
            // until onSaveItemClick.
            member.isSelected = !member.isSelected;
            BinderUtil.refreshItemViews(member);
        }else{
            onMemberExpandOrCollapseClick(member);
        }
    }

    public void onMemberExpandOrCollapseClick(MemberDTO member) {
        // Tapping the same member twice collapses it again, and it stays recorded as
        // expandedMember; tapping a different member collapses the previous one, so at most one
        // row is open.
        member.isExpanded = !member.isExpanded;
        BinderUtil.refreshItemViews(member);

        if(expandedMember != null && !expandedMember.equals(member)){
            expandedMember.isExpanded = false;
            BinderUtil.refreshItemViews(expandedMember);
        }
        expandedMember = member;
    }

    public void onSaveItemClick() {
        // The uuid list from loadWith is cleared and refilled in place, so a caller holding it
        // also sees the new selection.
        if(selectedUuids == null ){
            selectedUuids = mMobilePlatformFactory.newList();
        }
        selectedUuids.clear();
        selectedMembers = mMobilePlatformFactory.newList();

        for(MemberDTO member : memberList){
            if(member.isSelected){
                selectedUuids.add(member.member_uuid);
                selectedMembers.add(member);
            }
            // Every member's selection flag is reset, selected or not, so the shared DTOs carry no
            // selection out of this screen.
            member.isSelected = false;
        }

        MemberListResultEvent memberListResultEvent = new MemberListResultEvent();
        memberListResultEvent.memberUuidList = selectedUuids;
        memberListResultEvent.memberList = selectedMembers;
        // Publishes the uuids and the member objects together, then returns to the caller view.
        mEventBus.publish(memberListResultEvent);
        getView().showCallerView();
    }


    //Global events
    @Override
    protected void onMemberEventComplete(MemberDTO member){
        // Closes any open in-app notification once a member event finishes.
        getView().hideInAppNotificationViewIfOpen();
    }

    @Override
    public void onEvent(IEvent event) {

        // Also ignores events after onDestroy, which sets memberList to null.
        if (mIsDestroying  || memberList == null || getView() == null ){
            return;
        }

        super.onEvent(event);

        if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent processingCompletedEvent = (NetResponseProcessingCompletedEvent) event;
            // Picture downloads are matched by attachment uuid; the first member carrying that
            // attachment gets the downloaded DTO and its row is redrawn, and then the handler
            // stops.
            if (mStringUtils.areXAndYEqual(processingCompletedEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO profilePictureAttachmentDTO = (AttachmentDTO) processingCompletedEvent.mProcessedResultDTO;
                for (MemberDTO member : memberList) {
                    if(member.member_image_attachment !=null && mStringUtils.areXAndYEqual(member.member_image_attachment.attachment_uuid, profilePictureAttachmentDTO.attachment_uuid)){
                        member.member_image_attachment = profilePictureAttachmentDTO;
                        BinderUtil.refreshItemViews(member);
                        return;
                    }
                }
            }
        }else if (event.isInstanceOf(FollowListChangedEvent.class)) {
            FollowListChangedEvent followListChangedEvent = (FollowListChangedEvent)event;
            IGenericList<MemberDTO> newMemberList = followListChangedEvent.memberList;

            // Non-default modes keep only those of their own members that are still in the new
            // follow list (found through indexOf, so by equals), without adding newcomers; e.g. a
            // group of 3 with one member unfollowed becomes 2.
            if(launchMode != LAUNCH_MODE_DEFAULT){
                IGenericList<MemberDTO> changedList =  mMobilePlatformFactory.newList();

                for(MemberDTO eachMember : memberList){
                    if(newMemberList.indexOf(eachMember) >= 0 ){
                        changedList.add(eachMember);
                    }
                }

                memberList = changedList;
                refreshList();
                return;
            }

            // Default mode applies a single change by position when the event names an index and
            // the list is non-empty; otherwise it falls through to replacing the list and a full
            // redraw.
            if(followListChangedEvent.indexOfMember != -1 && memberList.size() > 0){
                // A non-negative previous index means the member changed position; the view moves
                // the row and nothing else is redrawn.
                if(followListChangedEvent.wasAtIndexOfMember >= 0){
                    //replace with new object instance
                    if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                        System.out.println("ListDebug : more : refreshed by item case replace");
                    }
                    getView().notifyItemMoved(followListChangedEvent.wasAtIndexOfMember,
                                            followListChangedEvent.indexOfMember, followListChangedEvent.member);
                    return;
                }else if(!mStringUtils.areXAndYEqual(followListChangedEvent.memberCrudOperation, "C")){
                    if(mStringUtils.areXAndYEqual(followListChangedEvent.memberCrudOperation, "U")){
                        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                            System.out.println("ListDebug : more : refreshed by item case 1");
                        }
                        BinderUtil.refreshItemViews(followListChangedEvent.member);
                        getView().notifyItemChanged(followListChangedEvent.indexOfMember, followListChangedEvent.member);
                    }else {
                        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                            System.out.println("ListDebug : more : refreshed by item case 2");
                        }
                        getView().notifyItemRemoved(followListChangedEvent.indexOfMember, followListChangedEvent.member);
                    }
                    return;
                }else {
                    //added to the list
                    if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                        System.out.println("ListDebug : more : refreshed by item case 0");
                    }
                    // With a single member, the insertion falls through to the full redraw, whose
                    // refreshList calls hideNoDataLabelAndShowList and so replaces the no-data
                    // label.
                    if (memberList.size() != 1) {
                        getView().notifyItemInserted(followListChangedEvent.indexOfMember,
                                                        followListChangedEvent.member);
                        return;
                    }
                }
            }else{
                if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                    System.out.println("ListDebug : more : refreshed all items");
                }
            }



            // A full redraw adopts the event's list as this screen's list.
            memberList = followListChangedEvent.memberList;
            refreshList();
        } else if(event.isInstanceOf(AddLocalMemberEvent.class)){
            AddLocalMemberEvent addLocalMemberEvent = (AddLocalMemberEvent) event;
            // Share and follow are independent; both may be set, and each registers state in its
            // own topic before the duplicate check below.
            if(addLocalMemberEvent.share ){
                MessengerFactory.getInstance().getFollowTypeModel().addMemberState(ChannelModel.TOPIC_TYPE_FOLLOWERS, 1, addLocalMemberEvent.member);
            }if(addLocalMemberEvent.follow){
                MessengerFactory.getInstance().getFollowTypeModel().addMemberState(ChannelModel.TOPIC_TYPE_FOLLOWING, 1, addLocalMemberEvent.member);
            }

            IGenericList<MemberDTO> existingList = this.memberList;

           // A member that is already listed and already in the requested topic only triggers a
           // message; otherwise the member is appended, the list is re-sorted by natural order and
           // redrawn.
           if(addLocalMemberEvent.member != null && existingList != null) {
               if (existingList.contains(addLocalMemberEvent.member)) {
                   MemberDTO existingMember = existingList.get(existingList.indexOf(addLocalMemberEvent.member));

                   if (addLocalMemberEvent.share && MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(existingMember)) {
                       getView().showInfoMessage(addLocalMemberEvent.member.member_display_name + " is already added. 2");
                       return;
                   } else if (addLocalMemberEvent.follow && MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(existingMember)) {
                       getView().showInfoMessage(addLocalMemberEvent.member.member_display_name + " is already added. 2");
                       return;
                   }
               }

               existingList.add(addLocalMemberEvent.member);
               existingList.sortByNaturalOrder();
               refreshList();
           }
        }else if(event.isInstanceOf(InAppNotification.class)){
            InAppNotification inAppNotification = (InAppNotification)event;
            // The notification view also receives the count of members awaiting a response.
            int awaitingMembers = MessengerFactory.getInstance().getFollowTypeModel().getAwaitingOnReceiveMemberCount();
            getView().showInAppNotificationView(inAppNotification, awaitingMembers);
        }
    }

    private void unsubscribeEvents(){
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(InAppNotification.CLASS_NAME, this);
        if(launchMode != LAUNCH_MODE_DEFAULT){
            mEventBus.unsubscribe(AddLocalMemberEvent.CLASS_NAME, this);
        }
    }

    @Override
    public void onBackPressed() {
        if(getView() == null ){
            return;
        }

        // The expansion flags live on the DTOs, so they are cleared before leaving rather than
        // carried on the member objects.
        if(memberList != null ) {
            for (MemberDTO member : memberList) {
                member.isExpanded = false;
            }
        }

        unsubscribeEvents();
        // Returns to the caller view before the base back handling runs.
        getView().showCallerView();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        unsubscribeEvents();
        super.onDestroy();
        // Nulling the list after super makes onEvent drop any event that is still delivered.
        memberList = null;
    }

    /**
     * Removing a single member needs no action on this screen.
     */
    @Override
    protected void onMemberRemoved(MemberDTO member) {

    }
}
