package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientConnectedDTO;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientDisconnectedDTO;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
* Handles change in status of a member.
*/
public abstract class MemberStateChangeMessageProcessor {
    
    protected IMobilePlatformFactory mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

    protected MemberStateChangeMessageProcessor() {}
    
    protected DomainMessageBroadCaster getDomainMessageBroadCaster() {
        return MessengerFactory.getInstance().getDomainMessageBroadCaster();
    }
    
    protected MemberModel getMemberModel() {
        return MessengerFactory.getInstance().getMemberModel();
    }
    
    private boolean isDebugEnabled() {
        return mMobilePlatformFactory.getBuildInfo().isDebugBuild();
    }
    
    /**
     * Dispatches on the numeric member state. Returns the model's record from
     * addMemberStateFrom, the subclass result for states above 10, and otherwise the received
     * DTO. Because memberStateDTO starts as the same object as remoteStateDTO, any change made to
     * it before it is reassigned is a change to the caller's DTO.
     */
    final MemberStateDTO processStateChange(MemberStateDTO remoteStateDTO) {
        
        if (isDebugEnabled()) {
            System.out.println("MemberDebug : process " + remoteStateDTO);
        }
        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        MemberStateDTO memberStateDTO = remoteStateDTO;
        MemberDTO memberDTO = messagingDAOFactory.getMemberDAO().getRecord(memberStateDTO.member_uuid);
        // An unknown member only gets BLOCKED and UNBLOCKED handled, with a null member. Every
        // other state is dropped, and the received DTO is returned unchanged.
        if (memberDTO == null) {
            
            if (memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED) {
                onMemberRemoved(memberStateDTO, null);
            } else if (memberStateDTO.member_state == MemberStateDTO.STATE_UNBLOCKED) {
                onMemberLeft(memberStateDTO, null);
            }
            return remoteStateDTO;
        }

        if (isDebugEnabled()) {
            System.out.println("MemberDebug : received " + memberStateDTO);
        }
        
        
        
        // Loads this member's states into the model before any branch below asks it about
        // activity, pending states or awaiting requests.
        this.getMemberModel().loadMemberStateList(memberDTO);
        
        
        if (memberStateDTO.member_state == MemberStateDTO.STATE_ONBOARDED) {
            if (isDebugEnabled()) {
                System.out.println("IntegrityDebug : " + memberDTO + (remoteStateDTO.stateAck ? " sent online ack" : " started using FT"));
            }

            // ONBOARDED and ONLINE are recorded and notified only for a member active in followers
            // or following.
            if (this.getMemberModel().isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)
                    || this.getMemberModel().isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                remoteStateDTO = memberStateDTO;
                memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);

                this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, null, MemberStateDTO.STATE_ONBOARDED);
                MessengerFactory.getInstance().getUserSubscriptionManager().sendUserDomainSpecificStates(memberDTO, 9, messagingDAOFactory);
            }
        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_ONLINE) {
            if (isDebugEnabled()) {
                System.out.println("IntegrityDebug : " + memberDTO + (remoteStateDTO.stateAck ? " sent online ack" : " came online"));
            }
            
            // Runs for every ONLINE state, before and regardless of the activity check below.
            new MemberOnlineStateHandler().onMemberOnline(remoteStateDTO, memberDTO);
            
            // Only a state that is not itself an ack is answered, so two peers never keep acking
            // each other's acks.
            if (!remoteStateDTO.stateAck) {
                MessengerFactory.getInstance().getPeer2PeerIO().sendOnlineAckEvent(memberDTO);
            }
                
            if (this.getMemberModel().isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)
                    || this.getMemberModel().isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                remoteStateDTO = memberStateDTO;
                memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);

                this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, null, MemberStateDTO.STATE_ONLINE);
                MessengerFactory.getInstance().getUserSubscriptionManager().sendUserDomainSpecificStates(memberDTO, 10, messagingDAOFactory);
            }
            
            

        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK) {

            if (this.getMemberModel().hasPendingState(memberStateDTO.member_uuid, memberStateDTO.domain_topic_type)) {

                remoteStateDTO = memberStateDTO;
                // This also rewrites the received DTO, since both names still point at it. The
                // caller sees SUBSCRIBED, and addMemberStateToList stores it as SUBSCRIBED.
                memberStateDTO.member_state = MemberStateDTO.STATE_SUBSCRIBED;
                this.getMemberModel().addMemberStateToList(memberDTO, memberStateDTO);

                memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);

                MessengerFactory.getInstance().getUserSubscriptionManager().sendUserDomainSpecificStates(memberDTO, 4, messagingDAOFactory);

                if (remoteStateDTO.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING) {
                    // Reached only for the following type, so the topic looked up is always the
                    // following topic.
                    TopicDTO topicDTO = MessengerFactory.getInstance().getChannelModel().getUserTopic(remoteStateDTO.domain_topic_type);
                    this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, topicDTO, MemberStateDTO.STATE_SUBSCRIBED);
                }
            } 
            
            else {
                
                UserSubscriptionManager userSubscriptionManager = MessengerFactory.getInstance().getUserSubscriptionManager();
                
                // resend a request or an invitation still awaiting a reply, if the sender lists the matching domain
                IGenericList<Integer> remoteReceiverDomainTypes = remoteStateDTO.receiver_domain_types_at_sender;
                
                boolean isDomainAvailable = false;
                boolean awaitingAtThisDomain = false;
                
                // The domains pair crosswise: the sender listing followers matches our awaiting on
                // following, and the sender listing following matches our awaiting on followers.
                isDomainAvailable = remoteReceiverDomainTypes.contains(ChannelModel.TOPIC_TYPE_FOLLOWERS);
                awaitingAtThisDomain = this.getMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);

                if (isDomainAvailable && awaitingAtThisDomain) {
                    if (isDebugEnabled()) {
                        System.out.println("MemberDebug : resent request");
                    }
                    userSubscriptionManager.sendTrackRequest(memberDTO);
                }

                
                isDomainAvailable = remoteReceiverDomainTypes.contains(ChannelModel.TOPIC_TYPE_FOLLOWING);
                awaitingAtThisDomain = this.getMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
                if (isDomainAvailable && awaitingAtThisDomain) {
                    if (isDebugEnabled()) {
                        System.out.println("MemberDebug : resend invitation");
                    }
                    userSubscriptionManager.sendTrackInvite(memberDTO);
                }
                
                
                // Sent on every non-pending AWAITING_FOR_REVERSE_ACK, whether or not anything was
                // resent.
                userSubscriptionManager.sendUserDomainSpecificStates(memberDTO, 1, messagingDAOFactory);
            }

        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_BLOCKED) {
            // Runs before the state is recorded. The member is non-null here, so onMemberRemoved
            // does no lookup.
            this.onMemberRemoved(remoteStateDTO, memberDTO);

            remoteStateDTO = memberStateDTO;
            memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);
            this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, null, MemberStateDTO.STATE_BLOCKED);

        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_UNBLOCKED) {
            // UNBLOCKED is not added through addMemberStateFrom, so the received DTO is what gets
            // returned.
            this.onMemberLeft(remoteStateDTO, memberDTO);
            this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, null, MemberStateDTO.STATE_UNBLOCKED);

        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_SUBSCRIBED) {
            remoteStateDTO = memberStateDTO;
            memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);

            messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
            UserSubscriptionManager userSubscriptionManager = MessengerFactory.getInstance().getUserSubscriptionManager();

            // Only following also resubscribes. Any other type skips both calls but still sends
            // states and shows the notification.
            if (remoteStateDTO.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
                userSubscriptionManager.removeFromUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            } else if (remoteStateDTO.domain_topic_type == ChannelModel.TOPIC_TYPE_FOLLOWING) {
                userSubscriptionManager.removeFromUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
                userSubscriptionManager.resubscribeMember(memberDTO, messagingDAOFactory);
            } 
            
            userSubscriptionManager.sendUserDomainSpecificStates(memberDTO, 4, messagingDAOFactory);
            TopicDTO topicDTO = MessengerFactory.getInstance().getChannelModel().getUserTopic(remoteStateDTO.domain_topic_type);
            this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, topicDTO, MemberStateDTO.STATE_SUBSCRIBED);
           
        } else if (memberStateDTO.member_state == MemberStateDTO.STATE_UNSUBSCRIBED) {
            
            remoteStateDTO = memberStateDTO;
            memberStateDTO = this.getMemberModel().addMemberStateFrom(memberDTO.member_uuid, memberStateDTO.domain_topic_type, memberStateDTO.member_state, memberStateDTO.member_uuid);

            messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
            UserSubscriptionManager userSubscriptionManager = MessengerFactory.getInstance().getUserSubscriptionManager();

            int domainTopicType = remoteStateDTO.domain_topic_type;
            // Domain states are deleted before the member is marked unsubscribed. This happens for
            // every domain type, not only followers and following.
            getMemberModel().onUnsubscribeDeleteDomainSpecificNoneTypeStates(domainTopicType, messagingDAOFactory, remoteStateDTO.member_uuid);
            
            if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWERS) {
                userSubscriptionManager.addToUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
            } else if (domainTopicType == ChannelModel.TOPIC_TYPE_FOLLOWING) {
                userSubscriptionManager.addToUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
                // Only following also drops the member topic.
                userSubscriptionManager.unsubscribeMemberTopic(memberDTO, messagingDAOFactory);
            }
            TopicDTO topicDTO = MessengerFactory.getInstance().getChannelModel().getUserTopic(remoteStateDTO.domain_topic_type);
            this.getDomainMessageBroadCaster().showInAppNotification(memberDTO, topicDTO, MemberStateDTO.STATE_UNSUBSCRIBED);
            
        } else {
            
            // states above 10 are domain specific
            if (memberStateDTO.member_state > 10) {
                // Whatever the subclass returns, null included, becomes the return value. States
                // 1, 2 and 8 fall through and return the received DTO.
                memberStateDTO = this.handleDomainSpecificStateMessage(memberStateDTO, memberDTO, messagingDAOFactory);
            }
        }

        return memberStateDTO;
    }

    /**
     * <p> @Outline of actions while removing a contact. </p>
     *
     * <ol>
     *  <li>Block the account</li>
     *  </ol>
     *
     */
    private void onMemberRemoved(MemberStateDTO memberStateDTO, MemberDTO memberDTO) {

        // Blocks the sender and marks the crosswise domains as unsubscribed. With no member given,
        // the lookup is by from_uuid, not member_uuid. blockMember also receives from_uuid, even
        // if that lookup finds nothing.
        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        if (memberDTO == null) {
            memberDTO = messagingDAOFactory.getMemberDAO().getRecord(memberStateDTO.from_uuid);
        }

        this.getMemberModel().blockMember(memberDTO, memberStateDTO.from_uuid);

        UserSubscriptionManager userSubscriptionManager = MessengerFactory.getInstance().getUserSubscriptionManager();

        // The sender listing followers affects our following, and the sender listing following
        // affects our followers.
        if (memberStateDTO.receiver_domain_types_at_sender.contains(ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            userSubscriptionManager.addToUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
            userSubscriptionManager.unsubscribeMemberTopic(memberDTO, messagingDAOFactory);
            MessengerFactory.getInstance().getFollowingMemberModelLoader().removeMember(memberDTO);
        }

        if (memberStateDTO.receiver_domain_types_at_sender.contains(ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            userSubscriptionManager.addToUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        }

    }

    /**
     * <p> @Outline of actions when a member has left. </p>
     *
     * <ol>
     *  <li>Remove the member's states</li>
     *  <li>Remove from unsubscribed list and resubscribe</li>
     *  <li>Send the <em>left</em> state</li>
     *  </ol>
     *
     */
    private void onMemberLeft(MemberStateDTO memberStateDTO, MemberDTO memberDTO) {

        // Clears the member's states and undoes the crosswise unsubscriptions, then sends state 7.
        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();



        // Runs even for an unknown member. Everything after the null check needs a stored member.
        this.getMemberModel().removeMemberState(memberStateDTO.member_uuid, ChannelModel.TOPIC_TYPE_NONE);

        if (memberDTO == null) {
            return;
        }

        UserSubscriptionManager userSubscriptionManager = MessengerFactory.getInstance().getUserSubscriptionManager();

        if (memberStateDTO.receiver_domain_types_at_sender.contains(ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            userSubscriptionManager.removeFromUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
            userSubscriptionManager.resubscribeMember(memberDTO, messagingDAOFactory);
        }

        if (memberStateDTO.receiver_domain_types_at_sender.contains(ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            userSubscriptionManager.removeFromUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        }

        // Runs for every known member. When the sender listed followers, this is the second
        // resubscribeMember call.
        userSubscriptionManager.resubscribeMember(memberDTO, messagingDAOFactory);
        userSubscriptionManager.sendUserDomainSpecificStates(memberDTO, 7, messagingDAOFactory);
    }

    /**
     * Only looks the member up for the debug log. A connect changes no state.
     */
    final void onClientConnected(MqttRemoteClientConnectedDTO clientConnectedDTO) {
        if (isDebugEnabled()) {
            System.out.println("MemberDebug : process - connected .. " + clientConnectedDTO.clientid);
        }
        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        MemberDTO memberDTO = messagingDAOFactory.getMemberDAO().getRecord(clientConnectedDTO.clientid);

        if (isDebugEnabled()) {
            System.out.println("MemberDebug : Member Came Online : " + memberDTO);
        }
    }

    /**
     * Clears a known member's non-blocked states. Then every new-message model is told of the
     * disconnect, known member or not.
     */
    final void onClientDisconnected(MqttRemoteClientDisconnectedDTO clientDisconnectedDTO) {
        if (isDebugEnabled()) {
            System.out.println("MemberDebug : process - disconnected .. " + clientDisconnectedDTO.clientid);
        }
        MessagingDAOFactory messagingDAOFactory;

        String memberUuid = clientDisconnectedDTO.clientid;
        String subClientId = null;

        // when same user messages are allowed, the client id carries a sub client id after an underscore
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) mMobilePlatformFactory.getApplication().newOrGetPubSubTransceiver();
        // The id is split only when same-user messages are allowed and an underscore is found. For
        // example, "m42_tab" gives member uuid "m42" and sub client id "tab". Otherwise the whole
        // id is the uuid and subClientId stays null.
        if (pubSubTransceiver.allowSameUserMessages()) {
            IStringUtils stringUtils = mMobilePlatformFactory.getStringUtils();

            String SYMBOL_UNDERSCORE = "_";
            int underscoreIndex;

            if ((underscoreIndex = stringUtils.indexOfYInX(clientDisconnectedDTO.clientid, SYMBOL_UNDERSCORE)) >= 0) {
                subClientId = stringUtils.subString(clientDisconnectedDTO.clientid, underscoreIndex + SYMBOL_UNDERSCORE.length(), stringUtils.lengthOf(clientDisconnectedDTO.clientid));
                memberUuid = stringUtils.subString(clientDisconnectedDTO.clientid, 0, underscoreIndex);
            }
        }

        messagingDAOFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        MemberDTO memberDTO = messagingDAOFactory.getMemberDAO().getRecord(memberUuid);

        if (memberDTO != null) {
            if (isDebugEnabled()) {
                System.out.println("MemberDebug : Member Went Offline : " + memberDTO);
            }
            
            this.getMemberModel().deleteNonBlockedMemberStates(memberDTO.member_uuid, messagingDAOFactory);
            MessengerFactory.getInstance().getFollowTypeModel().updateMember(memberDTO);
        } else {
            if (isDebugEnabled()) {
                System.out.println("MemberDebug : Member Went Offline - ignored");
            }
            
        }

        // The factory has no default for this list, so withNewMessageProcessingModelList must be
        // called before any disconnect is processed.
        for (NewMessageProcessingModel newMessageProcessingModel : MessengerFactory.getInstance().getNewMessageProcessingModelList()) {
            newMessageProcessingModel.processDisconnectedMessage(memberUuid, subClientId);
        }
    }
    
    /**
     * The broker reports a client connected; its client id is the member's uuid, with the device
     * after an underscore. A member in the follow list is handled as online.
     */
    public void onRemoteClientConnected(MqttRemoteClientConnectedDTO connectedDTO) {
        if (connectedDTO == null || connectedDTO.clientid == null) return;
        String memberUuid = mMobilePlatformFactory.getStringUtils().splitXWithY(connectedDTO.clientid, "_").get(0);
        MemberDTO memberDTO = MessengerFactory.getInstance().getFollowTypeModel().getExistingMemberByUuid(memberUuid);
        if (memberDTO == null) return;
        MemberStateDTO onlineState = new MemberStateDTO();
        onlineState.member_uuid = memberUuid;
        onlineState.member_state = MemberStateDTO.STATE_ONLINE;
        onlineState.state_datetime = connectedDTO.ts;
        new MemberOnlineStateHandler().onMemberOnline(onlineState, memberDTO);
    }

    /**
     * No offline state is kept, so a disconnect is only logged.
     */
    public void onRemoteClientDisconnected(MqttRemoteClientDisconnectedDTO disconnectedDTO) {
        if (isDebugEnabled()) {
            System.out.println("IntegrityDebug : client disconnected " + (disconnectedDTO == null ? null : disconnectedDTO.clientid));
        }
    }

    /**
     * Called only for states above 10, with a stored member. Its result is returned from
     * processStateChange.
     */
    protected abstract MemberStateDTO handleDomainSpecificStateMessage(MemberStateDTO memberStateDTO, MemberDTO memberDTO, MessagingDAOFactory messagingDAOFactory);
}
