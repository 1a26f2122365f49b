/*
 * Keeps four in-memory lists of phone numbers: pending invitations, pending requests, accepted
 * invitations and accepted requests. UserSubscriptionManager fills them through the add methods
 * and then calls processMembers, which checks each member against the lists and records the
 * matching topic states through MemberModel. A member may match more than one list and is then
 * handled once per match. Concrete subclasses supply the hook that runs after an accepted request.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public abstract class UserSubscriptionsIO {


    protected IMobilePlatformFactory mMobilePlatformFactory;
    protected IStringUtils mStringUtils;
    /**
     * Each list is created in the instance initializer, so all four exist before any subclass
     * constructor body runs and are never null.
     */
    private IGenericList<String> invitations;
    private IGenericList<String> requests;
    private IGenericList<String> acceptedRequests;
    private IGenericList<String> acceptedInvitations;

    {
        mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        mStringUtils = mMobilePlatformFactory.getStringUtils();

        invitations = mMobilePlatformFactory.newList();
        requests = mMobilePlatformFactory.newList();
        acceptedRequests = mMobilePlatformFactory.newList();
        acceptedInvitations = mMobilePlatformFactory.newList();
    }

    /**
     * Adds a number to the list of users to send invites to.
     *
     * @param number The number to add.
     */
    final void addInvite(String number) {
        // Invitations go through addE164NumberToList while requests go through
        // addE164NumberToListSecondary, so the two lists may store numbers in different forms.
        SendInviteOrRequestHelper.getInstance().addE164NumberToList(number, invitations);
    }

    /**
     * Adds a number to the list of users to send subscription requests to.
     *
     * @param number The number to add.
     */
    final void addRequest(String number) {
        SendInviteOrRequestHelper.getInstance().addE164NumberToListSecondary(number, requests);
    }

    final void addAcceptedInvitation(String number) {
        // Appends the number as given, with no normalisation or duplicate check, so an accepted
        // invitation sent twice appears twice in the list.
        acceptedInvitations.add(number);
    }

    final void addAcceptedRequest(String number) {
        acceptedRequests.add(number);
    }


    final void processMembers(IGenericList<MemberDTO> members) {
        mMobilePlatformFactory.getDAOFactory();
        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();
        for (MemberDTO member : members) {
            // A blocked member is removed from the invitation and request lists but not from the
            // accepted lists, and it gets a change event instead of a subscription.
            if(memberModel.isMemberBlocked(member)) {
                requests.remove(member.member_mobile);
                invitations.remove(member.member_mobile);
                MessengerFactory.getInstance().getPeer2PeerIO().sendMemberChangeEvent(member);
                continue;
            }
            //Check if the member was part of the invitation/request lists
            //and update its subscription to the user topic accordingly.
            if (containsMember(invitations, member.member_mobile)) {
                // An invitation places the member in the user's followers topic, with following as
                // the member's side; a request below uses the reverse pair.
                TopicDTO senderfollowerTopicDTO = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
                // The list is passed along so the member model can act on that list entry, since
                // the loop itself never removes matched numbers.
                MessengerFactory.getInstance().getMemberModel().subscribeMemberToTopic(member, senderfollowerTopicDTO,
                        MemberStateDTO.STATE_AWAITING_ON_SENT,
                        ChannelModel.TOPIC_TYPE_FOLLOWING,
                        MemberStateDTO.STATE_AWAITING_ON_RECEIVE, invitations);

            }
            if (containsMember(requests, member.member_mobile)) {
                TopicDTO senderFollowingTopicDTO = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
                MessengerFactory.getInstance().getMemberModel().subscribeMemberToTopic(member, senderFollowingTopicDTO,
                        MemberStateDTO.STATE_AWAITING_ON_SENT,
                        ChannelModel.TOPIC_TYPE_FOLLOWERS,
                        MemberStateDTO.STATE_AWAITING_ON_RECEIVE, requests);
            }

            // An accepted invitation pairs the same topics as a request, but both sides are set to
            // STATE_AWAITING_FOR_REVERSE_ACK.
            if (containsMember(acceptedInvitations, member.member_mobile)) {
                TopicDTO senderFollowingTopicDTO = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
                MessengerFactory.getInstance().getMemberModel().subscribeMemberToTopic(member, senderFollowingTopicDTO,
                        MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK,
                        ChannelModel.TOPIC_TYPE_FOLLOWERS,
                        MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK, acceptedInvitations);
            }
            if (containsMember(acceptedRequests, member.member_mobile)) {
                TopicDTO senderFollowerTopicDTO = getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
                MessengerFactory.getInstance().getMemberModel().subscribeMemberToTopic(member, senderFollowerTopicDTO,
                        MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK,
                        ChannelModel.TOPIC_TYPE_FOLLOWING,
                        MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK, acceptedRequests);

                // Only an accepted request notifies the peer with the user's followers topic,
                // after the member is subscribed to it.
                Peer2PeerIO peer2PeerIO = MessengerFactory.getInstance().getPeer2PeerIO();
                peer2PeerIO.sendPrivateTopicChange(senderFollowerTopicDTO);

                // The subclass hook runs last, after the topic change has been sent.
                onAcceptedRequestHandleDomainSpecificStates();
            }
        }
    }

    protected abstract void onAcceptedRequestHandleDomainSpecificStates();

    /**
     * Static, so UserSubscriptionManager can call it without an instance; remoteTopicType is the
     * topic type passed on for the member's side of the relationship.
     */
    static void removeMemberFromUserTopic(MemberDTO member, int fromTopicType, int remoteTopicType) {
        TopicDTO fromTopic = getUserTopic(fromTopicType);
        MessengerFactory.getInstance().getMemberModel().removeMemberFromTopic(member, fromTopic, remoteTopicType);
    }

    /**
     * Checks if a member is present in a list.
     *
     * @param list The list to check the number in.
     * @param e164 The member in E.164 format.
     * @return true if the member exists, else false.
     */
    private boolean containsMember(IGenericList<String> list, String e164) {
        // An exact match is tried first with indexOf.
        if(list.indexOf(e164) >= 0) {
            return true;
        }
        // If there is no exact match, isXContainsY is called with the arguments in both orders, so
        // a stored number and the member's number can match whichever of the two is longer.
        for(String member : list) {
            if (mStringUtils.isXContainsY(member, e164) || mStringUtils.isXContainsY(e164, member)) {
                return true;
            }
        }
        // An empty list fails both checks and returns false.
        return false;
    }

    private static TopicDTO getUserTopic(int topic_type) {
        return MessengerFactory.getInstance().getChannelModel().getUserTopic(topic_type);
    }
}
