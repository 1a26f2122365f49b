/*
 * Applies incoming member add and remove messages to the current user's following and followers
 * topics, updating local topic membership, stored member records, member states and in-app
 * notifications. handleMemberAddRemove is the single entry point; depending on the member state it
 * runs a request branch, handleSentInviteResponse or a plain sync, and each of these ends in
 * syncMemberState, which acts on the member's CRUDOperation. In the sync and invite-reply paths, a
 * message whose member uuid is not already in the matching topic's subscribed list is dropped
 * before anything changes. The platform factory and string utilities are resolved once per
 * instance, while the models and broadcaster are fetched on each use.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Routes member add and remove messages by topic type (following or followers) and member state.
 * Collaborators are looked up from the MessengerFactory singleton on every call, not cached.
 * Subclasses add domain-specific handling for new followers.
 */
public abstract class MemberAddRemoveMessageProcessor {


    protected DomainMessageBroadCaster getDomainMessageBroadCaster(){
        return MessengerFactory.getInstance().getDomainMessageBroadCaster();
    }

    protected Peer2PeerIO getPeer2PeerIO() {
        return MessengerFactory.getInstance().getPeer2PeerIO();
    }

    protected MemberModel getMemberModel(){
        return MessengerFactory.getInstance().getMemberModel();
    }

    protected ChannelModel getChannelModel()
    {
        return MessengerFactory.getInstance().getChannelModel();
    }

    protected UserModel getUserModel()
    {
        return MessengerFactory.getInstance().getUserModel();
    }

    /**
     * Every caller reads subscribed_member_uuid_list from the returned topic straight away, so the
     * channel model must return a non-null topic for both topic types.
     */
    private TopicDTO getUserTopic(int TOPIC_TYPE)
    {
        return getChannelModel().getUserTopic(TOPIC_TYPE);
    }
    private IMobilePlatformFactory mobilePlatformFactory;
    private IStringUtils stringUtils;
    {
        // Instance initializer runs before any constructor body, so both fields are set before
        // handleMemberAddRemove can be called; a null factory from the locator would throw here on
        // the next line.
        mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = mobilePlatformFactory.getStringUtils();
    }


    /**
     * Any domain_topic_type other than following or followers is ignored. Each side splits into a
     * request (STATE_AWAITING_ON_RECEIVE), a reply to a sent invite (state 8), and a plain sync
     * (any other state).
     * memberAddRemoveDTO.member must be non-null, because every branch dereferences it.
     */
    final void handleMemberAddRemove(MemberAddRemoveDTO memberAddRemoveDTO)
    {
        int domain_topic_type = memberAddRemoveDTO.domain_topic_type;
        int member_state = memberAddRemoveDTO.member_state;
        // The cast requires the platform's DAO factory to be a MessagingDAOFactory, otherwise a
        // ClassCastException is thrown before any branch runs.
        MessagingDAOFactory msgDAOFactory = (MessagingDAOFactory)mobilePlatformFactory.getDAOFactory();

        // member state 3 = subscribed, 8 = unfollowed
        if(domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            // Incoming request branch: it always returns, so a request never reaches the sync or
            // invite-reply logic below.
            if((member_state == MemberStateDTO.STATE_AWAITING_ON_RECEIVE)) {
                // A member already active locally in the following topic is treated as already
                // accepted: the state list is reloaded and the method returns before any sync or
                // notification.
                if (getMemberModel().isMemberActiveState(memberAddRemoveDTO.member.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                    getMemberModel().loadMemberStateList(memberAddRemoveDTO.member);
                    MessengerFactory.getInstance().getUserSubscriptionManager().acceptedInvitation(memberAddRemoveDTO.member);
                    return;
                }

                // With auto-accept on, updateMemberAndNotify(true) syncs the member into the
                // following topic and stores the awaiting state without a notification, then the
                // subscription manager records the acceptance and the state list is reloaded.
                if(getUserModel().isAutoAcceptOnFor(ChannelModel.TOPIC_TYPE_FOLLOWING))
                {
                    updateMemberAndNotify(memberAddRemoveDTO, true);
                    MessengerFactory.getInstance().getUserSubscriptionManager().acceptedInvitation(memberAddRemoveDTO.member);
                    getMemberModel().loadMemberStateList(memberAddRemoveDTO.member);
                }
                else
                {
                    // Removal runs first, so for C or U the following call adds the member back to
                    // the topic through syncMemberState, stores the awaiting state and notifies
                    // the user of the pending request.
                    removeMemberFromFollowing(memberAddRemoveDTO.member, msgDAOFactory);
                    updateMemberAndNotify(memberAddRemoveDTO, false);
                }
                return;
            } else if (member_state == 8) {
                handleSentInviteResponse(memberAddRemoveDTO);
            } else {
                // Plain sync branch for any state other than awaiting or 8, such as 3.
                TopicDTO myFollowingTopic = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);

                // The guard tests the topic as it is before this message is applied, so a C for a
                // member not yet listed is discarded rather than added.
                if(!myFollowingTopic.subscribed_member_uuid_list.contains(memberAddRemoveDTO.member.member_uuid))
                {
                    if(mobilePlatformFactory.getBuildInfo().isDebugBuild())
                    {
                        System.out.println("MqttDebug : MemberSyncError discarded old authorization for following");
                    }

                    return;
                }

                // The returned member is memberAddRemoveDTO.member itself, so its CRUDOperation is
                // the same value that syncMemberState just acted on.
                MemberDTO member = syncMemberState(memberAddRemoveDTO, myFollowingTopic);
                if (stringUtils.areXAndYEqual(member.CRUDOperation, "D"))
                {
                    getMemberModel().removeMemberState(memberAddRemoveDTO.member.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING);
                    if(mobilePlatformFactory.getBuildInfo().isDebugBuild())
                    {
                        System.out.println("FollowerTopicDebug : member.CRUDOperation, D");
                    }

                    boolean followerTopicDeleted = MessengerFactory.getInstance().
                            getUserSubscriptionManager().
                            deleteFollowerTopic(member, msgDAOFactory);
                    // Removes the member from the local topic. Its own deleteFollowerTopic
                    // call runs only if the uuid is still listed.
                    removeMemberFromFollowing(member, msgDAOFactory);
                    // The in-app notification depends on deleteFollowerTopic's result; a false
                    // result only produces a debug log line.
                    if(followerTopicDeleted)
                    {
                        if (!memberAddRemoveDTO.isSilent) {
                            getDomainMessageBroadCaster().showInAppNotification(member, myFollowingTopic, 8);}
                    }
                    else
                    {
                        if(mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                            System.out.println("MqttDebug : ignored user delete because insufficient data");
                        }
                    }
                    return;
                } else if ((stringUtils.areXAndYEqual(member.CRUDOperation, "C")
                        || stringUtils.areXAndYEqual(member.CRUDOperation, "U"))) {
                    // For C or U the member is stored with state 3 and the peer receives a reverse
                    // acknowledgement.
                    getMemberModel().addMemberState(memberAddRemoveDTO.member, ChannelModel.TOPIC_TYPE_FOLLOWING, 3);
                    getPeer2PeerIO().sendReverseAcknowledgement(memberAddRemoveDTO.member);
                }

                // A CRUD value other than C, U or D skips both blocks above, so no state is
                // stored, yet the state 3 notification still fires unless the message is silent.
                if(!memberAddRemoveDTO.isSilent)
                {
                    getDomainMessageBroadCaster().showInAppNotification(member, myFollowingTopic, 3);
                }

            }

        }
        else if (domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            if((member_state == MemberStateDTO.STATE_AWAITING_ON_RECEIVE)) {
                // Mirrors the following side: a member already active in the followers topic counts
                // as an accepted request, with no sync.
                if (getMemberModel().isMemberActiveState(memberAddRemoveDTO.member.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
                    getMemberModel().loadMemberStateList(memberAddRemoveDTO.member);
                    MessengerFactory.getInstance().getUserSubscriptionManager().acceptedRequest(memberAddRemoveDTO.member);
                    return;
                }
                if(getUserModel().isAutoAcceptOnFor(ChannelModel.TOPIC_TYPE_FOLLOWERS))
                {
                    updateMemberAndNotify(memberAddRemoveDTO, true);
                    MessengerFactory.getInstance().getUserSubscriptionManager().acceptedRequest(memberAddRemoveDTO.member);
                    getMemberModel().loadMemberStateList(memberAddRemoveDTO.member);
                    return;
                }
                else
                {
                    // Unlike the following side, removal here uses the followers topic directly
                    // and never calls deleteFollowerTopic.
                    TopicDTO myFollowerTopic = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
                    getMemberModel().removeMemberFromLocalTopic(memberAddRemoveDTO.member, myFollowerTopic, msgDAOFactory);
                    updateMemberAndNotify(memberAddRemoveDTO, false);
                }
                return;
            }
            else if(member_state == 8)
            {
                handleSentInviteResponse(memberAddRemoveDTO);
            }
            else {
                TopicDTO myFollowerTopic = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);

                if(!myFollowerTopic.subscribed_member_uuid_list.contains(memberAddRemoveDTO.member.member_uuid))
                {
                    if(mobilePlatformFactory.getBuildInfo().isDebugBuild())
                    {
                        System.out.println("MqttDebug : MemberSyncError discarded old authorization for followers");
                    }

                    return;
                }

                // Worked cases: "U" gives notificationState 3, stores the state and sends a
                // private topic change; "D" removes the state and notifies with 8; an unrecognized
                // value stores nothing and still notifies with 8.
                MemberDTO member = syncMemberState(memberAddRemoveDTO, myFollowerTopic);

                // notify as unfollowed unless the member was created or updated
                int notificationState = 8;
                if ((stringUtils.areXAndYEqual(member.CRUDOperation, "C")
                        || stringUtils.areXAndYEqual(member.CRUDOperation, "U"))) {
                    notificationState = 3;
                    getMemberModel().addMemberState(memberAddRemoveDTO.member, ChannelModel.TOPIC_TYPE_FOLLOWERS, notificationState);
                    getPeer2PeerIO().sendPrivateTopicChange(myFollowerTopic);
                } else if (stringUtils.areXAndYEqual(member.CRUDOperation, "D")) {
                    getMemberModel().removeMemberState(memberAddRemoveDTO.member.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWERS);
                }

                // follower state is up to date; let the subclass handle domain-specific states
                onNewFollowerAddedHandleDomainSpecificStates();
                if(!memberAddRemoveDTO.isSilent) {
                    getDomainMessageBroadCaster().showInAppNotification(member, myFollowerTopic, notificationState);
                }
            }

        }
    }

    /**
     * Handles the reply to an invite on either topic. The member's state is removed before the
     * sync, and the notification always uses 8. Only the following side clears the sent invite.
     */
    private void handleSentInviteResponse(MemberAddRemoveDTO memberAddRemoveDTO) {
        // domain_topic_type selects the topic; both call sites pass only following or followers,
        // so the lookup matches the branch that called it.
        TopicDTO invitesTopic = getUserTopic(memberAddRemoveDTO.domain_topic_type);

        // A reply from a member no longer listed in the topic is discarded without touching state
        // or showing anything.
        if(!invitesTopic.subscribed_member_uuid_list.contains(memberAddRemoveDTO.member.member_uuid))
        {
            if(mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                System.out.println("MqttDebug : ignored sentInvites obsolete response..");
            }

            return;
        }

        if(memberAddRemoveDTO.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            // Only the following side drops the member from the subscription manager's following
            // list before the local state is removed.
            MessengerFactory.getInstance().getUserSubscriptionManager().removeFromFollowing(memberAddRemoveDTO.member);
        }

        getMemberModel().removeMemberState(memberAddRemoveDTO.member.member_uuid, memberAddRemoveDTO.domain_topic_type);
        MemberDTO member = syncMemberState(memberAddRemoveDTO, invitesTopic);
        if(!memberAddRemoveDTO.isSilent){
            getDomainMessageBroadCaster().showInAppNotification(member, invitesTopic, 8);
        }
    }

    /**
     * autoAccepted true means no notification is shown. STATE_AWAITING_ON_RECEIVE is stored only
     * for C or U, but when autoAccepted is false the notification fires for any CRUD value.
     */
    private void updateMemberAndNotify(MemberAddRemoveDTO memberAddRemoveDTO, boolean autoAccepted) {
        // The topic comes from the message's own type, so one method serves both the following and
        // followers request branches.
        TopicDTO topic = getUserTopic(memberAddRemoveDTO.domain_topic_type);
        MemberDTO memberDTO = syncMemberState(memberAddRemoveDTO, topic);
        if ((stringUtils.areXAndYEqual(memberDTO.CRUDOperation, "C")
                || stringUtils.areXAndYEqual(memberDTO.CRUDOperation, "U"))) {
            // C and U store the awaiting state; D removes the member from the topic in
            // syncMemberState and stores no state here.
            getMemberModel().addMemberState(memberAddRemoveDTO.member, memberAddRemoveDTO.domain_topic_type, MemberStateDTO.STATE_AWAITING_ON_RECEIVE);
        }

        if(!autoAccepted){
            getDomainMessageBroadCaster().showInAppNotification(memberDTO, topic, MemberStateDTO.STATE_AWAITING_ON_RECEIVE);
        }
    }

    /**
     * Called only from the followers plain sync path, after the follower's state has been added or
     * removed and before any notification.
     */
    protected abstract void onNewFollowerAddedHandleDomainSpecificStates();

    /**
     * Applies the member's CRUDOperation to the given topic and returns the message's own member
     * object, not a copy, so callers test the CRUDOperation this method acted on.
     */
    private MemberDTO syncMemberState(MemberAddRemoveDTO memberAddRemoveDTO, TopicDTO  topic)
    {
        MessagingDAOFactory msgDAOFactory = (MessagingDAOFactory)mobilePlatformFactory.getDAOFactory();
        MemberDTO member = memberAddRemoveDTO.member;

        // C and U are handled alike: a state built from the whole message is attached while the
        // member joins the topic, then the member record is written through the member DAO.
        if (stringUtils.areXAndYEqual(member.CRUDOperation, "C")
                || stringUtils.areXAndYEqual(member.CRUDOperation, "U")) {
            MemberStateDTO memberState = getMemberModel().toMemberStateDTO(memberAddRemoveDTO);
            getMemberModel().addMemberToLocalTopic(member, memberState, topic, msgDAOFactory);
            msgDAOFactory.getMemberDAO().updateRecord(member);
        } else if (stringUtils.areXAndYEqual(member.CRUDOperation, "D")) {
            // D only removes the member from the topic and leaves the stored member record in
            // place; any other value changes nothing.
            getMemberModel().removeMemberFromLocalTopic(member, topic, msgDAOFactory);
        }

        return memberAddRemoveDTO.member;
    }

    private void removeMemberFromFollowing(MemberDTO member, MessagingDAOFactory msgDAOFactory) {
        TopicDTO myFollowingTopic = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
        // The follower topic is deleted only while the uuid is still listed; its boolean result is
        // not used here.
        if(myFollowingTopic.subscribed_member_uuid_list.contains(member.member_uuid)){
            if(mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                System.out.println("FollowerTopicDebug : removeFromFollowingList");
            }

            MessengerFactory.getInstance().getUserSubscriptionManager().deleteFollowerTopic(member, msgDAOFactory);
        }

        // Removal from the local following topic runs whether or not the uuid was listed.
        getMemberModel().removeMemberFromLocalTopic(member, myFollowingTopic, msgDAOFactory);
    }
}
