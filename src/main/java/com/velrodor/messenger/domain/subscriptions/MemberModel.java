/*
 * Keeps each member's subscription states as rows keyed by member uuid, domain topic type and
 * state in the local member-state store, and mirrors changes to the server through the
 * member-state sync gateway. Every new state goes through createMemberState, which stores the row
 * or hands it to the subclass, then may fire a create request. Removals delete rows through the
 * DAO and, when a row came back, send a delete request. Some queries read the stored rows and
 * others read the member's cached member_state_list, so loadMemberStateList must run after store
 * changes for the cache to agree. Topic membership lists are updated alongside, and peers are told
 * through the member's API channel.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.MemberStateListSyncIODTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.gateways.MemberStateSyncGateway;

public abstract class MemberModel {

    /**
     * Captured once in the constructor; every DAO, list, date, string helper and sync gateway
     * lookup below goes through this same reference.
     */
    protected IMobilePlatformFactory mMobilePlatformFactory;
    /**
     * The locator is read at construction, so each subclass instance keeps the factory that was
     * current when it was created.
     */
    public MemberModel() {
        mMobilePlatformFactory= MobilePlatformFactoryLocator.getMobilePlatformFactory();
    }

    /**
     * The BLOCKED record is written before the purge, and deleteNonBlockedMemberStates skips
     * BLOCKED, so the new record survives. The other NONE-type states are not sent as deletes.
     */
    final void blockMember(MemberDTO memberDTO, String from_uuid){
        // The sender is the passed from_uuid rather than the current user, though user_uuid is
        // still set to the current user inside createMemberState. Because the state is BLOCKED,
        // the record is also sent to the server even though the type is NONE.
        addMemberStateFrom(memberDTO.member_uuid, ChannelModel.TOPIC_TYPE_NONE,
                MemberStateDTO.STATE_BLOCKED, from_uuid);
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        deleteNonBlockedMemberStates(memberDTO.member_uuid, daoFactory);
    }

    /**
     * A delete request goes out only when a BLOCKED record was actually removed. The in-memory
     * state list is reloaded last, so it matches the store after both deletions.
     */
    final void unblockMember(MemberDTO memberDTO){
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        // The DAO returns the removed record, or null when the member had no NONE-type BLOCKED
        // row, and that record is reused as the body of the delete request.
        MemberStateDTO memberStateDTO =
                daoFactory.getMemberStateDAO().deleteMemberStateByState(
                memberDTO.member_uuid, ChannelModel.TOPIC_TYPE_NONE, MemberStateDTO.STATE_BLOCKED
        );
        if(memberStateDTO != null){
            sendDeleteMemberStateRequest(memberStateDTO);
        }
        // This purge is local only, so no delete requests are sent for the other NONE-type states.
        deleteNonBlockedMemberStates(memberDTO.member_uuid, daoFactory);
        loadMemberStateList(memberDTO);
    }

    /**
     * The UNSUBSCRIBED record is stored and synced first. Then the subclass clears its
     * domain-specific NONE-type states.
     */
    final void unsubscribeMember(MemberDTO memberDTO, int domain_topic_type){
        // The sender is the current user, and for the following type the followers topic path and
        // uuid are attached inside createMemberState.
        addMemberState(memberDTO, domain_topic_type, MemberStateDTO.STATE_UNSUBSCRIBED);
        // The hook runs after the new row is stored and synced, so the subclass sees the
        // UNSUBSCRIBED record already in the store.
        onUnsubscribeDeleteDomainSpecificNoneTypeStates(
                domain_topic_type,
                (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory(),
                memberDTO.member_uuid
        );
    }

    /**
     * Shorthand that always records the current user as the sender.
     */
    final MemberStateDTO addMemberState(MemberDTO memberDTO, int domain_topic_type,
                                          int member_state){
        return addMemberStateFrom(memberDTO.member_uuid, domain_topic_type,
                member_state, getCurrentUserUuid());
    }

    /**
     * Passes null topic path and uuid, so a following-type SUBSCRIBED or UNSUBSCRIBED state gets a
     * path only when the member's followers topic is found.
     */
    public MemberStateDTO addMemberStateFrom(String member_uuid, int domain_topic_type,
                                               int member_state, String from_uuid) {
        return createMemberState(
                member_uuid,
                domain_topic_type,
                member_state,
                from_uuid,
                null, null);
    }

    final MemberStateDTO createMemberState(
            String member_uuid,
            int domain_topic_type,
            int member_state,
            String from_uuid,
            String domain_topic_path,
            String domain_topic_uuid){

        // The DAO is fetched once and used both for the direct write and for the subclass hook.
        MemberStateDAO memberStateDAO = ((MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
        MemberStateDTO memberStateDTO = new MemberStateDTO();
        memberStateDTO.member_uuid = member_uuid;
        memberStateDTO.from_uuid = from_uuid;
        // user_uuid is always the current user, while from_uuid may name someone else, as
        // blockMember shows.
        memberStateDTO.user_uuid = getCurrentUserUuid();
        memberStateDTO.domain_topic_type = domain_topic_type;
        memberStateDTO.member_state = member_state;
        // The timestamp is taken at creation in milliseconds, so a record sent to the server
        // carries the local creation time.
        memberStateDTO.state_datetime = mMobilePlatformFactory.newDateTime()
                .getTimeInMilliseconds();
        // Operation "U" is set for every new state, including ones passed to the subclass, and
        // sendDeleteMemberStateRequest later switches a record to "D".
        memberStateDTO.CRUDOperation = "U";
        // The followers topic path and uuid are filled in only for the following type with
        // SUBSCRIBED or UNSUBSCRIBED. Otherwise the passed path and uuid are used, and these are
        // null when called through addMemberStateFrom.
        if(domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING){
            if(member_state == MemberStateDTO.STATE_SUBSCRIBED ||
                    member_state == MemberStateDTO.STATE_UNSUBSCRIBED){
                // The followers topic is looked up through the shared channel model by the
                // member's uuid, not by the topic type passed in.
                TopicDTO followersTopic = MessengerFactory.getInstance()
                        .getChannelModel().getMemberFollowersTopic(member_uuid);
                if(followersTopic != null){
                    memberStateDTO.domain_topic_path = followersTopic.topic_path;
                    memberStateDTO.domain_topic_uuid = followersTopic.topic_uuid;
                }else{
                    // With no followers topic found, the caller's path and uuid are kept as given.
                    memberStateDTO.domain_topic_path = domain_topic_path;
                    memberStateDTO.domain_topic_uuid = domain_topic_uuid;
                }
            }
        }
        // states above 10 are handled by the subclass
        if(memberStateDTO.member_state <= 10){
            // The whole record is written through updateRecord, with operation "U".
            memberStateDAO.updateRecord(memberStateDTO);
        }else{
            // The subclass receives the DAO and the built record and decides how to store or
            // toggle it, and the record is still sent below if the type or state qualifies.
            onAddStateToggleDomainSpecificStates(memberStateDAO, memberStateDTO);
        }
        // Only domain types other than NONE and states SUBSCRIBED to UNBLOCKED are sent to the
        // server. For example, a NONE-type AWAITING_ON_RECEIVE is stored locally only, while the
        // NONE-type BLOCKED written by blockMember is also sent.
        if(domain_topic_type != ChannelModel.TOPIC_TYPE_NONE ||
                member_state == MemberStateDTO.STATE_SUBSCRIBED
                || member_state == MemberStateDTO.STATE_UNSUBSCRIBED
                || member_state == MemberStateDTO.STATE_BLOCKED
                || member_state == MemberStateDTO.STATE_UNBLOCKED){
            // The gateway takes a list, so the single record is wrapped in a one-item list built
            // from the platform factory.
            MemberStateListSyncIODTO memberStateListSyncIODTO =
                    new MemberStateListSyncIODTO();
            memberStateListSyncIODTO.member_state_list = mMobilePlatformFactory.newList();
            memberStateListSyncIODTO.member_state_list.add(memberStateDTO);
            MemberStateSyncGateway syncGateway = (MemberStateSyncGateway) mMobilePlatformFactory
                    .getSyncAdapter().getSyncGateway(MemberStateSyncGateway.CLASS_NAME);
            // The request is fired only after the local write or subclass hook has run.
            syncGateway.fireCreateMemberStateRequest(memberStateListSyncIODTO);
        }
        // The same instance that was stored and sent is returned, and subscribeMemberToTopic
        // places it straight into the member's cached list.
        return memberStateDTO;
    }

    /**
     * The subclass clears its NONE-type states first, then the row for this member and type is
     * deleted, and a delete request goes out only when a row was actually removed.
     */
    final void removeMemberState(String member_uuid, int domain_topic_type){
        MessagingDAOFactory daoFactory = (MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory();
        onUnsubscribeDeleteDomainSpecificNoneTypeStates(domain_topic_type,
                daoFactory, member_uuid);
        // Deletes by member uuid and domain type together, which hasPendingState and
        // isMemberActiveState also treat as selecting a single row.
        MemberStateDTO memberStateDTO = daoFactory.getMemberStateDAO().deleteMemberStateById(
                member_uuid,
                domain_topic_type
        );
        if(memberStateDTO != null) {
            sendDeleteMemberStateRequest(memberStateDTO);
        }
    }

    /**
     * This changes the passed record in place. The caller's object ends up with operation "D",
     * state DELETED, and the current user as both from and user.
     */
    private void sendDeleteMemberStateRequest(MemberStateDTO memberStateDTO) {
        memberStateDTO.CRUDOperation = "D";
        memberStateDTO.member_state = MemberStateDTO.STATE_DELETED;
        memberStateDTO.from_uuid = getCurrentUserUuid();
        memberStateDTO.user_uuid = getCurrentUserUuid();
        MemberStateListSyncIODTO memberStateListSyncIODTO = new MemberStateListSyncIODTO();
        memberStateListSyncIODTO.member_state_list = mMobilePlatformFactory.newList();
        memberStateListSyncIODTO.member_state_list.add(memberStateDTO);
        MemberStateSyncGateway syncGateway = (MemberStateSyncGateway) mMobilePlatformFactory
                .getSyncAdapter().getSyncGateway(MemberStateSyncGateway.CLASS_NAME);
        // Mirrors the create path: a one-item list sent through the same gateway, here as a delete
        // request.
        syncGateway.fireDeleteMemberStateRequest(memberStateListSyncIODTO);
    }

    /**
     * Every NONE-type state except BLOCKED is deleted by its state value, so duplicate rows with
     * the same state are all removed. A null list means there is nothing to delete.
     */
    static void deleteNonBlockedMemberStates(String member_uuid,
                                             MessagingDAOFactory daoFactory){
        // Only NONE-type rows for this member are fetched, so states in other domain types are
        // never touched.
        IGenericList<MemberStateDTO> memberStateList = daoFactory.getMemberStateDAO()
                .getRecordList(member_uuid, ChannelModel.TOPIC_TYPE_NONE);
        if(memberStateList == null){
            return;
        }
        for(MemberStateDTO memberStateDTO : memberStateList){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED){
                continue;
            }
            // Deleting by state value means a state repeated in the fetched list is passed to the
            // DAO once per occurrence. For example, NONE rows AWAITING_ON_SENT, BLOCKED,
            // AWAITING_ON_SENT give two delete calls for AWAITING_ON_SENT and none for BLOCKED.
            daoFactory.getMemberStateDAO().deleteMemberStateByState(
                    member_uuid, ChannelModel.TOPIC_TYPE_NONE,
                    memberStateDTO.member_state
            );
        }
    }

    /**
     * If the member has no SUBSCRIBED state in the authenticating domain, all non-BLOCKED
     * NONE-type states are purged. Otherwise only the two given NONE-type states are deleted.
     */
    public void deleteContextualNoneTypeStates(MessagingDAOFactory daoFactory,
                                               String member_uuid, int authenticating_domain,
                                               int active_state, int active_state2) {
        // Activity is judged from the stored rows of every type, not from a cached member list.
        boolean member_active = isMemberActiveInTopic(member_uuid, authenticating_domain,
                daoFactory);
        if(!member_active){
            deleteNonBlockedMemberStates(member_uuid, daoFactory);
            return;
        }
        // Both deletes run even when the two states are equal, and nothing is sent to the server.
        daoFactory.getMemberStateDAO().deleteMemberStateByState(
                member_uuid,
                ChannelModel.TOPIC_TYPE_NONE,
                active_state
        );
        daoFactory.getMemberStateDAO().deleteMemberStateByState(
                member_uuid,
                ChannelModel.TOPIC_TYPE_NONE,
                active_state2
        );
    }

    public boolean isMemberActiveInTopic(String member_uuid, int authenticating_domain,
                                         MessagingDAOFactory daoFactory){
        boolean member_active = false;
        // Fetches rows of every domain type for the member, and the loop below filters by type and
        // state.
        IGenericList<MemberStateDTO> memberStateList = daoFactory.getMemberStateDAO()
                .getRecordList(member_uuid);
        if(memberStateList != null) {
            for(MemberStateDTO memberStateDTO : memberStateList) {
                // The first SUBSCRIBED row in the authenticating domain ends the scan, and with no
                // such row or a null list the result stays false.
                if(memberStateDTO.domain_topic_type == authenticating_domain &&
                        memberStateDTO.member_state == MemberStateDTO.STATE_SUBSCRIBED){
                    member_active = true;
                    break;
                }
            }
        }
        return member_active;
    }

    /**
     * Removes NONE-type rows other than BLOCKED for all members in one DAO call and returns the
     * DAO's result. No delete requests are sent and no cached member lists are reloaded.
     */
    public boolean deleteNoneTypeMemberStates(){
        MessagingDAOFactory daoFactory = (MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory();
        return daoFactory.getMemberStateDAO().deleteNoneTypeNonBlockedMemberList(
            ChannelModel.TOPIC_TYPE_NONE, MemberStateDTO.STATE_BLOCKED
        );
    }

    /**
     * Returns null when no member has this phone number. Otherwise the member's state list is
     * filled from the store and is never left null.
     */
    final MemberDTO loadMemberByPhoneNumber(String phoneNumber){
        MemberDTO memberDTO = ((MessagingDAOFactory) mMobilePlatformFactory
                .getDAOFactory()).getMemberDAO()
                .getRecordByPhoneNumber(phoneNumber);
        if(memberDTO != null){
            loadMemberStateList(memberDTO);
        }
        return memberDTO;
    }

    /**
     * True only for SUBSCRIBED in the following type.
     */
    public boolean isMemberAcceptedRequest(MemberDTO memberDTO){
        return isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
    }

    /**
     * True only for SUBSCRIBED in the followers type.
     */
    public boolean isMemberAcceptedInvitation(MemberDTO memberDTO){
        return isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
    }

    /**
     * Reads the cached list with no null check, so member_state_list must already be loaded, for
     * example by loadMemberStateList, which never leaves it null.
     */
    public boolean isAwaitingOnSent(MemberDTO memberDTO, int domain_topic_type) {
        for(MemberStateDTO memberStateDTO : memberDTO.member_state_list){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_AWAITING_ON_SENT &&
                    memberStateDTO.domain_topic_type == domain_topic_type){
                return true;
            }
        }
        return false;
    }

    /**
     * Like isAwaitingOnSent, this relies on a non-null cached list and returns true on the first
     * match of both state and type.
     */
    public boolean isAwaitingOnReceive(MemberDTO memberDTO, int domain_topic_type) {
        for(MemberStateDTO memberStateDTO : memberDTO.member_state_list){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_AWAITING_ON_RECEIVE &&
                    memberStateDTO.domain_topic_type == domain_topic_type){
                return true;
            }
        }
        return false;
    }

    /**
     * This looks only at the single stored record for this member and domain type, and is true
     * only if its state is AWAITING_FOR_REVERSE_ACK.
     */
    final boolean hasPendingState(String member_uuid, int domain_topic_type){
        MemberStateDAO memberStateDAO = ((MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
        // Reads the stored row for this member and type rather than the cached list, and a missing
        // row gives false.
        MemberStateDTO pendingStateDTO = memberStateDAO.getRecord(member_uuid, domain_topic_type);
        return pendingStateDTO != null && pendingStateDTO.member_state ==
                MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK;
    }

    /**
     * Like hasPendingState, but true only for SUBSCRIBED.
     */
    final boolean isMemberActiveState(String member_uuid, int domain_topic_type){
        MemberStateDAO memberStateDAO = ((MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
        MemberStateDTO stateDTO = memberStateDAO.getRecord(member_uuid, domain_topic_type);
        return stateDTO != null && stateDTO.member_state ==
                MemberStateDTO.STATE_SUBSCRIBED;
    }

    /**
     * A BLOCKED row in any domain type counts.
     */
    public boolean isMemberBlocked(MemberDTO memberDTO) {
        // Uses the stored rows, so a BLOCKED state written by blockMember counts here even before
        // the member's cached list is reloaded.
        IGenericList<MemberStateDTO> memberStateList =
                ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory())
                        .getMemberStateDAO().getRecordList(memberDTO.member_uuid);
        if(memberStateList == null){
            return false;
        }
        for(MemberStateDTO memberStateDTO : memberStateList){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first BLOCKED row in any domain type, or null when there is none.
     */
    public MemberStateDTO getMemberBlockedRecord(MemberDTO memberDTO) {
        // Returns the stored record object itself, taken from the DAO's list.
        IGenericList<MemberStateDTO> memberStateList =
                ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory())
                        .getMemberStateDAO().getRecordList(memberDTO.member_uuid);
        if(memberStateList == null){
            return null;
        }
        for(MemberStateDTO memberStateDTO : memberStateList){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED){
                return memberStateDTO;
            }
        }
        return null;
    }

    /**
     * The first stored BLOCKED row decides the result, and it is true only if the current user
     * created that row.
     */
    public boolean isUserBlockedMember(MemberDTO memberDTO){
        MemberStateDAO memberStateDAO = ((MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
        IGenericList<MemberStateDTO> memberStateList = memberStateDAO.getRecordList(
                memberDTO.member_uuid
        );
        if(memberStateList == null){
            return false;
        }
        for(MemberStateDTO memberStateDTO : memberStateList){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED){
                // The comparison goes through the platform string helper, and the method returns
                // on the first BLOCKED row without looking at any later ones.
                return mMobilePlatformFactory.getStringUtils().areXAndYEqual(
                        memberStateDTO.from_uuid,
                        getCurrentUserUuid());
            }
        }
        return false;
    }

    /**
     * Reads only the cached list, so it reflects the store as of the last loadMemberStateList or
     * addMemberStateToList, and a null list gives false.
     */
    public boolean isMemberActive(MemberDTO memberDTO, int domain_type){
        if(memberDTO.member_state_list == null) {
            return false;
        }
        for(MemberStateDTO memberStateDTO : memberDTO.member_state_list){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_SUBSCRIBED &&
                    memberStateDTO.domain_topic_type == domain_type){
                return true;
            }
        }
        return false;
    }

    /**
     * Static counterpart of isMemberActive for UNSUBSCRIBED, also reading only the cached list.
     */
    static boolean hasUnsubscribedState(MemberDTO memberDTO, int domain_type){
        if(memberDTO.member_state_list == null) {
            return false;
        }
        for(MemberStateDTO memberStateDTO : memberDTO.member_state_list){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_UNSUBSCRIBED &&
                    memberStateDTO.domain_topic_type == domain_type){
                return true;
            }
        }
        return false;
    }

    public boolean isMemberUnsubscribed(MemberDTO memberDTO, int domain_type){
        // Membership is checked in the current user's own topic of this type, not in the member's
        // state rows.
        TopicDTO topicDTO = MessengerFactory.getInstance().getChannelModel()
                .getUserTopic(domain_type);
        // False when there is no such topic or it has no unsubscribed list.
        return topicDTO != null && topicDTO.unsubscribed_member_uuid_list != null &&
                topicDTO.unsubscribed_member_uuid_list.contains(memberDTO.member_uuid);
    }

    /**
     * The first stored UNSUBSCRIBED row decides the result, and it is true only if the current user
     * created that row.
     */
    public boolean isUserUnsubscribedMember(MemberDTO memberDTO) {
        MemberStateDAO memberStateDAO = ((MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory()).getMemberStateDAO();
        IGenericList<MemberStateDTO> memberStateList = memberStateDAO.getRecordList(
                memberDTO.member_uuid
        );
        if(memberStateList == null){
            return false;
        }
        for(MemberStateDTO memberStateDTO : memberStateList){
            if(memberStateDTO.member_state == MemberStateDTO.STATE_UNSUBSCRIBED){
                return mMobilePlatformFactory.getStringUtils().areXAndYEqual(
                        memberStateDTO.from_uuid,
                        getCurrentUserUuid());
            }
        }
        return false;
    }

    /**
     * Order matters: the mobile number leaves the not-delivered list, the local state is created
     * and synced, the member joins the local topic, and only then is the peer told. The remote
     * type and state are passed separately, so the peer can record a different pair than the local
     * one.
     */
    final void subscribeMemberToTopic(MemberDTO memberDTO, TopicDTO topicDTO,
                                             int member_state_to_add,
                                             int remote_domain_topic_type,
                                             int remote_member_state,
                                             IGenericList<String> not_delivered_member_list)
    {
        // The entry is matched by the member's mobile number, not by uuid, and the list must be
        // non-null.
        not_delivered_member_list.remove(memberDTO.member_mobile);
        // addMemberState runs first as an argument, so the row is stored and synced before the
        // topic lists change.
        addMemberToLocalTopic(memberDTO,
                addMemberState(memberDTO, topicDTO.domain_topic_type, member_state_to_add),
                topicDTO,
                (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory());
        publishMemberAddRemove(memberDTO, remote_domain_topic_type, remote_member_state,
                "U");
    }

    /**
     * The state is always merged into the cached list, but the topic's three parallel lists, the
     * topic row and the follow-type update change only when the uuid is not already subscribed,
     * which makes a repeat call leave the topic unchanged.
     */
    public void addMemberToLocalTopic(MemberDTO memberDTO, MemberStateDTO memberStateDTO,
                                      TopicDTO topicDTO, MessagingDAOFactory daoFactory) {
        addMemberStateToList(memberDTO, memberStateDTO);
        if(!topicDTO.subscribed_member_uuid_list.contains(memberDTO.member_uuid)){
            MessengerFactory factory = MessengerFactory.getInstance();
            topicDTO.subscribed_member_uuid_list.add(memberDTO.member_uuid);
            // The uuid list, member list and short-info list are extended together so they stay in
            // step with each other.
            topicDTO.subscribed_member_list.add(memberDTO);
            topicDTO.member_short_info_list.add(
                    factory.getUserModel().toMemberShortInfo(memberDTO, topicDTO)
            );
            daoFactory.getTopicDAO().updateRecord(topicDTO);
            factory.getFollowTypeModel().updateMemberWithTopicType(memberDTO, topicDTO.domain_topic_type);
        }
    }

    /**
     * The payload names the current user, converted to a MemberDTO, as the member, while the
     * target member only selects the API topic it is published on.
     */
    private static void publishMemberAddRemove(MemberDTO memberDTO,
                                               int domain_topic_type, int member_state, String crud) {
        MessengerFactory factory = MessengerFactory.getInstance();
        MemberAddRemoveDTO memberAddRemoveDTO = new MemberAddRemoveDTO();
        memberAddRemoveDTO.member = factory.getUserModel().toMemberDTO(
                factory.getUserModel().getUser());
        // The CRUD value rides on the embedded member object, which is how "U" for adds and "D"
        // for removes reach the peer.
        memberAddRemoveDTO.member.CRUDOperation = crud;
        memberAddRemoveDTO.domain_topic_type = domain_topic_type;
        memberAddRemoveDTO.member_state = member_state;
        factory.getPeer2PeerIO().publishOnRemoteApiChannel(
                JSONUtils.toJson(memberAddRemoveDTO),
                MemberAddRemoveDTO.CLASS_NAME,
                factory.getChannelModel().getApiTopic(memberDTO), false
        );
    }

    /**
     * Remote peers are told with state DELETED and operation "D", the same values used for server
     * delete requests.
     */
    final void removeMemberFromTopic(MemberDTO memberDTO, TopicDTO topicDTO,
                                             int domain_topic_type) {
        // The local removal, including the server delete request, finishes before the peer is
        // told.
        removeMemberFromLocalTopic(memberDTO, topicDTO, (MessagingDAOFactory)
                mMobilePlatformFactory.getDAOFactory());
        publishMemberAddRemove(memberDTO, domain_topic_type,
                MemberStateDTO.STATE_DELETED, "D");
    }

    public void removeMemberFromLocalTopic(MemberDTO memberDTO, TopicDTO topicDTO,
                                           MessagingDAOFactory daoFactory){
        // The stored row is removed and a delete request is sent first, then the cache is reloaded
        // so later cache-based checks no longer see the removed state.
        removeMemberState(memberDTO.member_uuid, topicDTO.domain_topic_type);
        loadMemberStateList(memberDTO);
        // Topic lists, the member record and the topic row change only if the member was
        // subscribed to this topic, and the state removal above runs either way.
        if(topicDTO.subscribed_member_uuid_list.contains(memberDTO.member_uuid)){
            if(topicDTO.unsubscribed_member_uuid_list != null) {
                topicDTO.unsubscribed_member_uuid_list.remove(memberDTO.member_uuid);
            }
            topicDTO.subscribed_member_uuid_list.remove(memberDTO.member_uuid);
            topicDTO.subscribed_member_list.remove(memberDTO);
            // A fresh short-info object is built and marked "D", and list removal relies on it
            // matching the stored entry by equality.
            MemberShortInfoDTO memberShortInfoDTO = MessengerFactory.getInstance()
                .getUserModel().toMemberShortInfo(memberDTO, topicDTO);
            memberShortInfoDTO.CRUDOperation = "D";
            topicDTO.member_short_info_list.remove(memberShortInfoDTO);
            // The stored short-info rows for this member are counted across topics. For example, a
            // member in both the followers and following topics has two rows, so the member record
            // is kept and only this topic changes.
            IGenericList<MemberShortInfoDTO> subscribersWithMemberId = daoFactory
                    .getMemberShortInfoDAO().getRecordListByMemberId(memberDTO.member_uuid);
            // the member is no longer in any other topic
            if(subscribersWithMemberId != null && subscribersWithMemberId.size() == 1){
                // The member record is deleted and the member is also dropped from the in-memory
                // member lists of both of the current user's topics.
                daoFactory.getMemberDAO().deleteRecordById(memberDTO.member_uuid);
                MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS)
                    .subscribed_member_list.remove(memberDTO);
                MessengerFactory.getInstance().getChannelModel()
                    .getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING)
                    .subscribed_member_list.remove(memberDTO);
            }
            // The topic row is saved after all three lists have changed, then the follow-type
            // model drops this topic type for the member.
            daoFactory.getTopicDAO().updateRecord(topicDTO);
            MessengerFactory.getInstance().getFollowTypeModel().removeMemberTopicType(topicDTO.domain_topic_type, memberDTO);
        }
    }

    /**
     * Replaces the cached list with the stored rows for every type, falling back to an empty list
     * so cache-based readers never see null.
     */
    final void loadMemberStateList(MemberDTO memberDTO){
        memberDTO.member_state_list = ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory())
                        .getMemberStateDAO().getRecordList(memberDTO.member_uuid);
        if(memberDTO.member_state_list == null){
            memberDTO.member_state_list = mMobilePlatformFactory.newList();
        }
    }

    /**
     * For a domain type other than NONE, the list keeps at most one entry per type. An existing
     * entry has only its state overwritten in place, and its other fields stay as they were.
     * NONE-type states, or any state added to an empty list, are appended, so NONE can hold
     * several entries. For example, with {following, AWAITING_ON_SENT} present, adding
     * {following, SUBSCRIBED} changes that entry to SUBSCRIBED and the list size stays the same.
     */
    final void addMemberStateToList(MemberDTO memberDTO, MemberStateDTO memberStateDTO){
        if(memberDTO.member_state_list == null){
            memberDTO.member_state_list = mMobilePlatformFactory.newList();
        }
        // The same object already present is skipped, so a repeated call with one instance adds
        // nothing.
        if(!memberDTO.member_state_list.contains(memberStateDTO)) {
            if (memberDTO.member_state_list.size() > 0 && memberStateDTO.domain_topic_type != ChannelModel.TOPIC_TYPE_NONE) {
                boolean domain_type_state_exists = false;
                for(MemberStateDTO stateDTO : memberDTO.member_state_list){
                    if(stateDTO.domain_topic_type == memberStateDTO.domain_topic_type){
                        stateDTO.member_state = memberStateDTO.member_state;
                        domain_type_state_exists = true;
                        break;
                    }
                }
                if(!domain_type_state_exists) {
                    memberDTO.member_state_list.add(memberStateDTO);
                }
            } else {
                memberDTO.member_state_list.add(memberStateDTO);
            }
        }
    }

    /**
     * Builds a state from a peer's add or remove message, with the sending member as both member
     * and sender. user_uuid, the operation and the topic path are left unset, and nothing is
     * stored here.
     */
    final MemberStateDTO toMemberStateDTO(MemberAddRemoveDTO memberAddRemoveDTO){
        MemberStateDTO memberStateDTO = new MemberStateDTO();
        memberStateDTO.member_state = memberAddRemoveDTO.member_state;
        memberStateDTO.domain_topic_type = memberAddRemoveDTO.domain_topic_type;
        memberStateDTO.member_uuid = memberAddRemoveDTO.member.member_uuid;
        memberStateDTO.from_uuid = memberAddRemoveDTO.member.member_uuid;
        memberStateDTO.state_datetime = mMobilePlatformFactory.newDateTime().
                getTimeInMilliseconds();
        return memberStateDTO;
    }

    /**
     * Shares the filter with the beaming list, so both return members with a SUBSCRIBED state in
     * any domain type.
     */
    public IGenericList<MemberDTO> getEligibleToReceiveViewingStartedList(IGenericList<MemberDTO>
                                                                                  members_list) {
        return filterActiveMembers(members_list);
    }

    public IGenericList<MemberDTO> getEligibleToReceiveBeamingStartedList(IGenericList<MemberDTO>
                                                                                  members_list) {
        return filterActiveMembers(members_list);
    }

    /**
     * When no member has SUBSCRIBED in any domain, this returns null rather than an empty list.
     * Null members and members with no state list are skipped.
     */
    private IGenericList<MemberDTO> filterActiveMembers(IGenericList<MemberDTO> members_list) {
        // For example, members A with a following SUBSCRIBED state, a null entry, and B with only
        // AWAITING_ON_SENT give a list holding A, and if A were absent the result would be null.
        IGenericList<MemberDTO> to_send_list = mMobilePlatformFactory.newList();
        for(MemberDTO memberDTO : members_list){
            boolean added = false;
            if(memberDTO != null && memberDTO.member_state_list != null){
                for(MemberStateDTO memberStateDTO : memberDTO.member_state_list){
                    if(memberStateDTO.member_state == MemberStateDTO.STATE_SUBSCRIBED){
                        added = true;
                        break;
                    }
                }
            }
            if(added) {
                to_send_list.add(memberDTO);
            }
        }
        if(to_send_list.size() == 0){
            return null;
        }
        return to_send_list;
    }

    /**
     * Collects subscribed members whose follower_restricted_states contains the value 5, and a
     * member with no such list is left out.
     */
    public IGenericList<MemberDTO> getManagingMembers(TopicDTO topicDTO) {
        IGenericList<MemberDTO> managing_members_list = mMobilePlatformFactory.newList();
        for(MemberDTO memberDTO : topicDTO.subscribed_member_list){
            if(memberDTO.follower_restricted_states != null &&
                    memberDTO.follower_restricted_states.contains(
                            5
                    )){
                managing_members_list.add(memberDTO);
            }
        }
        return managing_members_list;
    }

    /**
     * Same selection as getManagingMembers, returning uuids and skipping null entries in the
     * subscribed member list.
     */
    public IGenericList<String> getManagingMemberUuids(TopicDTO topicDTO) {
        IGenericList<String> managing_members_list = mMobilePlatformFactory.newList();
        for(MemberDTO memberDTO : topicDTO.subscribed_member_list){
            if(memberDTO != null && memberDTO.follower_restricted_states != null &&
                    memberDTO.follower_restricted_states.contains(
                            5
                    )){
                managing_members_list.add(memberDTO.member_uuid);
            }
        }
        return managing_members_list;
    }

    /**
     * Called by createMemberState in place of the direct updateRecord for any state above 10, with
     * the fully built record.
     */
    abstract protected void onAddStateToggleDomainSpecificStates(
            MemberStateDAO memberStateDAO,
            MemberStateDTO memberStateDTO);

    /**
     * Called by unsubscribeMember after the UNSUBSCRIBED row is written, and by removeMemberState
     * before the row for that type is deleted.
     */
    abstract public void onUnsubscribeDeleteDomainSpecificNoneTypeStates(
            int domain_topic_type,
            MessagingDAOFactory daoFactory,
            String member_uuid);

    /**
     * The current user is read through the shared factory on each call, so a record always carries
     * whoever is the user at that moment.
     */
    private static String getCurrentUserUuid() {
        return MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
    }
}
