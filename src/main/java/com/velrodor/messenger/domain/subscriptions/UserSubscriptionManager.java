package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

/**
 * Base class for acting on other members' subscriptions to the user's topics. Subclasses supply
 * the follow-up states through sendUserDomainSpecificStates.
 */
public abstract class UserSubscriptionManager {

    /**
     * Set once from the UserModel at construction. Its user_uuid is what gets written into, and
     * removed from, members' topic unsubscribed lists.
     */
    private UserDTO user;

    protected IMobilePlatformFactory mMobilePlatformFactory;

    public UserSubscriptionManager(UserModel userModel) {
        mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        // setUser is final, so a subclass cannot override it and run its own code on a partly
        // built object during this call.
        setUser(userModel);
    }

    /**
     * Returns a reference to the MemberModel.
     *
     * @return The MemberModel instance.
     */
    protected MemberModel getMemberModel() {
        return MessengerFactory.getInstance().getMemberModel();
    }

    /**
     * Returns a reference to the ChannelModel.
     *
     * @return The ChannelModel instance.
     */
    protected ChannelModel getChannelModel() {
        return MessengerFactory.getInstance().getChannelModel();
    }

    /**
     * Returns a reference to the platform application instance.
     *
     * @return The application instance.
     */
    private IApplication getApplication() {
        return mMobilePlatformFactory.getApplication();
    }

    public void subscribeToEvents() {
        ConversationListModel.getInstance().subscribeToEvents();
        SendInviteOrRequestHelper.getInstance().subscribeToEvents();

    }

    public void unsubscribeToEvents() {
        ConversationListModel.getInstance().unsubscribeToEvents();
        SendInviteOrRequestHelper.getInstance().unsubscribeFromEvents();
    }

    private boolean isDebugBuild() {
        return mMobilePlatformFactory.getBuildInfo().isDebugBuild();
    }

    /**
     * Keeps only the UserDTO; later changes to the model's user are not seen here.
     */
    final void setUser(UserModel userModel) {
        this.user = userModel.getUser();
    }

    private TopicDTO getUserTopic(int topic_type) {
        return getChannelModel().getUserTopic(topic_type);
    }

    public void sendTrackInviteTo(String number) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO().addInvite(number);
    }

    public void sendTrackRequestTo(String number) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO().addRequest(number);
    }

    public void acceptedInvitation(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO().addAcceptedInvitation(member.member_mobile);
        IGenericList<MemberDTO> members = mMobilePlatformFactory.newList();
        members.add(member);
        MessengerFactory.getInstance().getUserSubscriptionsIO().processMembers(members);
    }

    public void acceptedRequest(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO().addAcceptedRequest(member.member_mobile);
        IGenericList<MemberDTO> members = mMobilePlatformFactory.newList();
        members.add(member);
        MessengerFactory.getInstance().getUserSubscriptionsIO().processMembers(members);
    }

    public void canceledInvitation(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO();
        // Removes the member from the followers topic and passes following as the remote type;
        // canceledRequest and rejectedInvitation use the reverse pair.
        UserSubscriptionsIO.removeMemberFromUserTopic(member, ChannelModel.TOPIC_TYPE_FOLLOWERS, ChannelModel.TOPIC_TYPE_FOLLOWING);
    }

    public void canceledRequest(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO();
        UserSubscriptionsIO.removeMemberFromUserTopic(member, ChannelModel.TOPIC_TYPE_FOLLOWING, ChannelModel.TOPIC_TYPE_FOLLOWERS);
    }

    public void rejectedInvitation(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO();
        UserSubscriptionsIO.removeMemberFromUserTopic(member, ChannelModel.TOPIC_TYPE_FOLLOWING, ChannelModel.TOPIC_TYPE_FOLLOWERS);
    }

    public void rejectedRequest(MemberDTO member) {
        getApplication().removeNotificationsIfAny();
        MessengerFactory.getInstance().getUserSubscriptionsIO();
        UserSubscriptionsIO.removeMemberFromUserTopic(member, ChannelModel.TOPIC_TYPE_FOLLOWERS, ChannelModel.TOPIC_TYPE_FOLLOWING);
    }

    final void sendTrackInvite(MemberDTO member) {
        sendTrackInviteTo(member.member_mobile);
    }

    final void sendTrackRequest(MemberDTO member) {
        sendTrackRequestTo(member.member_mobile);
    }

    /**
     * subscribes a {@link MemberDTO} in either the following or the follower topic.
     * <p/>
     * any member's action on the user if required is handled by {@link UserSubscriptionManager#sendUserDomainSpecificStates(MemberDTO, int, MessagingDAOFactory)}
     *
     * @param existingTopicType the topic in which the member is being subscribed.
     * @param member the member to be acted upon.
     */
    public void subscribeMember(MemberDTO member, int existingTopicType) {
        MessagingDAOFactory daoFactory = (MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory();
        // Any other value skips both branches, but sendUserDomainSpecificStates is still called
        // with action 4.
        if (existingTopicType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            getMemberModel().addMemberState(member, ChannelModel.TOPIC_TYPE_FOLLOWERS, MemberStateDTO.STATE_SUBSCRIBED);
            removeFromUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
            // The member is told the opposite type (following here, followers below), so the
            // state is reported from the member's side of the relationship.
            peer2PeerIO.sendMemberDomainState(member, ChannelModel.TOPIC_TYPE_FOLLOWING, MemberStateDTO.STATE_SUBSCRIBED);
        } else if (existingTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            getMemberModel().addMemberState(member, ChannelModel.TOPIC_TYPE_FOLLOWING, MemberStateDTO.STATE_SUBSCRIBED);
            removeFromUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWING);
            // Only following restores the pub/sub subscription to the member's own channel.
            // Followers changes only the user's own topic record.
            resubscribeMember(member, daoFactory);
            Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
            peer2PeerIO.sendMemberDomainState(member, ChannelModel.TOPIC_TYPE_FOLLOWERS, MemberStateDTO.STATE_SUBSCRIBED);
        }
        sendUserDomainSpecificStates(member, 4, daoFactory);
    }

    /**
     * unsubscribes a {@link MemberDTO} from either the following or the follower topic.
     *
     * @param existingTopicType the topic from which the member is being unsubscribed.
     * @param member the member to be acted upon.
     */
    public void unsubscribeMember(MemberDTO member, int existingTopicType) {
        // Any other value does nothing and sends no peer message.
        if (existingTopicType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
            getMemberModel().unsubscribeMember(member, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            addToUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
            peer2PeerIO.sendMemberDomainState(member, ChannelModel.TOPIC_TYPE_FOLLOWING, MemberStateDTO.STATE_UNSUBSCRIBED);
        } else if (existingTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            getMemberModel().unsubscribeMember(member, ChannelModel.TOPIC_TYPE_FOLLOWING);
            addToUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWING);
            MessagingDAOFactory daoFactory = (MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory();
            unsubscribeMemberTopic(member, daoFactory);
            Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
            peer2PeerIO.sendMemberDomainState(member, ChannelModel.TOPIC_TYPE_FOLLOWERS, MemberStateDTO.STATE_UNSUBSCRIBED);
        }
    }

    /**
     * blocks a {@link MemberDTO} in the following and follower topics it is part of.
     * @param member the member to be acted upon.
     */
    public void blockMember(MemberDTO member) {
        // The two checks are independent, so a member in both topic types is marked unsubscribed
        // in both. Only following also drops the pub/sub subscription.
        if (MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(member)) {
            addToUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        }
        if (MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(member)) {
            addToUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWING);
            MessagingDAOFactory daoFactory = (MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory();
            unsubscribeMemberTopic(member, daoFactory);
        }
        // Unsubscribing runs before the block is recorded and before STATE_BLOCKED goes out to the
        // peer.
        getMemberModel().blockMember(member, MessengerFactory.getInstance().getUserModel().getUser().user_uuid);
        Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
        peer2PeerIO.sendMemberState(member, MemberStateDTO.STATE_BLOCKED);
    }

    /**
     * unblocks a {@link MemberDTO} in the following and follower topics it is part of.
     * <p/>
     * any member's action on the user if required is handled by {@link UserSubscriptionManager#sendUserDomainSpecificStates(MemberDTO, int, MessagingDAOFactory)}
     *
     * @param member the member to be acted upon.
     */
    public void unblockMember(MemberDTO member) {
        // The order is the reverse of blockMember. The block is lifted and STATE_UNBLOCKED is sent
        // before the topic lists and the subscription are restored.
        getMemberModel().unblockMember(member);
        Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
        peer2PeerIO.sendMemberState(member, MemberStateDTO.STATE_UNBLOCKED);
        MessagingDAOFactory daoFactory = (MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory();
        if (MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(member)) {
            removeFromUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        }
        if (MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(member)) {
            removeFromUnsubscribed(member, ChannelModel.TOPIC_TYPE_FOLLOWING);
            resubscribeMember(member, daoFactory);
        }
        sendUserDomainSpecificStates(member, 7, daoFactory);
    }

    /**
     * removes a {@link MemberDTO} from either the following or the follower topic.
     *
     * @param fromTopicType the topic type from which the member is to be removed.
     * @param member        the member to be acted upon.
     */
    public void removeMember(MemberDTO member, int fromTopicType) {
        // remoteTopicType is following for any fromTopicType other than following. For example,
        // followers removes the member from the followers topic with type following, and
        // following removes from the following topic with type followers.
        int remoteTopicType = ChannelModel.TOPIC_TYPE_FOLLOWING;
        if (fromTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
            removeFromFollowing(member);
            remoteTopicType = ChannelModel.TOPIC_TYPE_FOLLOWERS;
        }
        TopicDTO fromTopic = getUserTopic(fromTopicType);
        getMemberModel().removeMemberFromTopic(member, fromTopic, remoteTopicType);
    }

    final void removeFromFollowing(MemberDTO member) {
        // Assumes the user's following topic and its subscribed list are never null. The loader
        // removal below runs even when the member is not in that list.
        if (getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING).subscribed_member_uuid_list.contains(member.member_uuid)) {
            MessagingDAOFactory daoFactory = (MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory();
            if(isDebugBuild()) {
                System.out.println("FollowerTopicDebug : removeFromFollowingListOnSend");
            }
            deleteFollowerTopic(member, daoFactory);
        }
        MessengerFactory.getInstance().getFollowingMemberModelLoader().removeMember(member);
    }

    /**
     * Returns false when the member has no followers topic. Otherwise it returns the DAO's delete
     * result.
     */
    final boolean deleteFollowerTopic(MemberDTO member, MessagingDAOFactory daoFactory) {
        TopicDTO topicForMember = getChannelModel().getMemberFollowersTopic(member);
        boolean result = false;
        if (topicForMember != null) {
            // Runs before the delete, so the unsubscribed list is updated and the topic path is
            // still taken from a record that exists.
            unsubscribeMemberTopic(member, daoFactory);
            result = daoFactory.getTopicDAO().deleteRecordById(topicForMember.topic_uuid);
        }
        return result;
    }

    final void resubscribeMember(MemberDTO member, MessagingDAOFactory daoFactory) {
        // Looks the member's topic up by path fragment. A missing topic is only logged in debug
        // builds.
        TopicDTO topicDTO = daoFactory.getTopicDAO().getRecordByPathContains(getChannelModel().getFollowerChannel(member.member_uuid));
        if (topicDTO != null) {
            if (topicDTO.unsubscribed_member_uuid_list != null) {
                // Removes the user's uuid, not the member's, from the member's topic. The record
                // is saved even when the list is null.
                topicDTO.unsubscribed_member_uuid_list.remove(user.user_uuid);
            }
            daoFactory.getTopicDAO().updateRecord(topicDTO);
            getApplication().newOrGetPubSubTransceiver().subscribe(topicDTO.topic_path, 1);
        } else {
            if (isDebugBuild()) {
                System.out.println("MqttDebug : MemberSyncError : subscribe ignored due to no member topic found");
            }
        }
    }

    /**
     * unsubscribes from a {@link MemberDTO}'s {@link TopicDTO}.
     *
     * @param member the member to be acted upon.
     */
    final void unsubscribeMemberTopic(MemberDTO member, MessagingDAOFactory daoFactory) {
        TopicDTO topicDTO = daoFactory.getTopicDAO().getRecordByPathContains(getChannelModel().getFollowerChannel(member.member_uuid));
        if (topicDTO != null) {
            // Created on demand because a stored topic may have no list yet.
            if (topicDTO.unsubscribed_member_uuid_list == null) {
                topicDTO.unsubscribed_member_uuid_list = mMobilePlatformFactory.newList();
            }
            // The contains check keeps the user's uuid from being added twice.
            if (!topicDTO.unsubscribed_member_uuid_list.contains(user.user_uuid)) {
                topicDTO.unsubscribed_member_uuid_list.add(user.user_uuid);
            }
            // The record is saved before unsubscribing, so the stored list already reflects the
            // change.
            daoFactory.getTopicDAO().updateRecord(topicDTO);
            getApplication().newOrGetPubSubTransceiver().unsubscribe(topicDTO.topic_path);
        } else {
            if (isDebugBuild()) {
                System.out.println("MqttDebug : MemberSyncError : unsubscribe ignored due to no member topic found");
            }
        }
    }

    /**
     * Removes a {@link MemberDTO} from {@link com.velrodor.messenger.sync.dtos.TopicDTO#unsubscribed_member_uuid_list}.
     *
     * @param member the member to be acted upon.
     */
    final void removeFromUnsubscribed(MemberDTO member, int topicType) {
        // Unlike unsubscribeMemberTopic, this assumes the user's topic and its unsubscribed list
        // are both non-null. The record is rewritten even when the uuid is absent.
        TopicDTO topicDTO = getUserTopic(topicType);
        topicDTO.unsubscribed_member_uuid_list.remove(member.member_uuid);
        ((MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory()).getTopicDAO().updateRecord(topicDTO);
    }

    /**
     * Adds a {@link MemberDTO} to {@link com.velrodor.messenger.sync.dtos.TopicDTO#unsubscribed_member_uuid_list}.
     *
     * @param member the member to be acted upon.
     */
    final void addToUnsubscribed(MemberDTO member, int topicType) {
        TopicDTO topicDTO = getUserTopic(topicType);
        // The contains check keeps each member uuid at most once. It assumes the list is non-null.
        if (!topicDTO.unsubscribed_member_uuid_list.contains(member.member_uuid)) {
            topicDTO.unsubscribed_member_uuid_list.add(member.member_uuid);
        }
        ((MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory()).getTopicDAO().updateRecord(topicDTO);
    }

    /**
     * Called with action 4 after subscribeMember and action 7 after unblockMember.
     */
    public abstract void sendUserDomainSpecificStates(MemberDTO member, int action, MessagingDAOFactory daoFactory);
}
