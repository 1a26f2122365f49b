/*
 * Takes a batch of synced topics, keeps the follow-type topics that are still wanted, stores them
 * and updates pub/sub subscriptions to match. The first topic in the batch decides whether
 * anything happens. Each topic is then checked in one loop: topics without a path are dropped, and
 * follower-channel topics are checked against the following user topic and the database. A
 * follower-channel topic whose owner has a pending following state also gets a reverse
 * acknowledgement. Dropped topics are removed from the input list after the loop. The trimmed list
 * is then written through TopicSyncGateway, and the collected paths are subscribed or
 * unsubscribed.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.gateways.TopicSyncGateway;

public abstract class PrivateTopicMessageProcessor extends TopicChangeMessageProcessor {

    private IMobilePlatformFactory mobilePlatformFactory;
    private IStringUtils stringUtils;

    /**
     * The string utils come from the platform factory, so the factory must be resolved first.
     */
    public PrivateTopicMessageProcessor() {
        mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = mobilePlatformFactory.getStringUtils();
    }

    @Override
    public void process(TopicListSyncInDTO topicListSyncInDTO) {
        //the first topic decides whether the whole batch is handled here
        TopicDTO tempTopic = topicListSyncInDTO.topic_list.get(0);
        ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();
        // When the first topic is not a follow topic, the method returns before anything is stored
        // or subscribed, and the rest of the batch is never examined.
        if (!ChannelModel.isFollowTopic(tempTopic)) {
            return;
        }

        // Each kept path maps to the constant 1 and is later passed to subscribe; a path repeated
        // in the batch collapses to one entry.
        IGenericMap<String, Integer> topicsToSubscribe = mobilePlatformFactory.newMap();
        IGenericList<String> topicsToUnSubscribe = mobilePlatformFactory.newList();
        // Topics to drop are collected here and removed after the loop, so the list being iterated
        // is not changed inside it.
        IGenericList<TopicDTO> toBeIgnored = mobilePlatformFactory.newList();
        for (TopicDTO topicDTO : topicListSyncInDTO.topic_list) {
            // A topic without a path can be neither subscribed nor matched to a channel, so it is
            // dropped from the batch.
            if (stringUtils.isNullOrEmpty(topicDTO.topic_path)) {
                if (this.mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                    System.out.println("MqttDebug : TopicSyncError : incomplete topic arrived");
                }
                toBeIgnored.add(topicDTO);
                continue;
            }
            // Only topics whose path contains the owner's follower channel go through the follow
            // checks below; all others fall straight through to the subscribe or unsubscribe step.
            if (stringUtils.isXContainsY(topicDTO.topic_path, channelModel.getFollowerChannel(topicDTO.topic_owner_uuid))) {
                TopicDTO existingUserTopic = channelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING);
                // The owner must still be a subscribed member of the current user's following
                // topic; otherwise the topic is dropped.
                if (!existingUserTopic.subscribed_member_uuid_list.contains(topicDTO.topic_owner_uuid)) {
                    if (this.mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                        System.out.println("MqttDebug : TopicSyncError : ignoring already removed user topic");
                    }
                    toBeIgnored.add(topicDTO);
                    continue;
                }

                //a topic already stored is ignored unless the member is awaited
                TopicDTO recordInDb = ((MessagingDAOFactory) mobilePlatformFactory.getDAOFactory()).getTopicDAO().getRecord(topicDTO.topic_uuid);
                boolean isAwaitingForTopic = MessengerFactory.getInstance().getMemberModel().hasPendingState(
                        topicDTO.topic_owner_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING);
                // Without a pending state, a topic already in the database is dropped and a new
                // one is kept. With a pending state, the topic is kept even if stored, and its
                // extra fields are cleared first.
                if (!isAwaitingForTopic) {
                    if (recordInDb != null) {
                        toBeIgnored.add(topicDTO);
                        continue;
                    }
                } else {
                    // These cleared values, with the attachment, lists and ACLs emptied and the
                    // domain type set to -1, are what syncChangesToDB receives for this topic.
                    topicDTO.topic_image_attachment = null;
                    topicDTO.personalised_action = TopicDTO.ACTION_SET_NONE;
                    topicDTO.subscribed_member_uuid_list = null;
                    topicDTO.subscribed_topic_uuid_list = null;
                    topicDTO.unsubscribed_member_uuid_list = null;
                    topicDTO.admin_acl = 0;
                    topicDTO.member_acl = 0;
                    topicDTO.member_short_info_list = null;
                    topicDTO.domain_topic_type = -1;
                }

                //acknowledge the owner back when it was awaited
                String followingUserId = topicDTO.topic_owner_uuid;
                // This is the same pending-state query as above. A kept topic with no pending
                // state only reaches the debug log in the else branch.
                if (MessengerFactory.getInstance().getMemberModel().hasPendingState(
                        followingUserId, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                    MemberDTO memberDTO = null;
                    // The owner is looked up by uuid in the following topic's member list, and the
                    // first match is used.
                    for (MemberDTO temp : existingUserTopic.subscribed_member_list) {
                        if (stringUtils.areXAndYEqual(temp.member_uuid, followingUserId)) {
                            memberDTO = temp;
                            break;
                        }
                    }
                    if (memberDTO == null) {
                        if (this.mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                            System.out.println("MemberDebug : sendReverseAcknowledgmentIfMemberWaiting foundMember == null");
                        }
                    } else {
                        // The subscribed state is recorded before the reverse acknowledgement is
                        // sent and before the subclass hook runs. It stores the current user's
                        // uuid with this topic's path and uuid.
                        MessengerFactory.getInstance().getMemberModel().createMemberState(
                                memberDTO.member_uuid,
                                ChannelModel.TOPIC_TYPE_FOLLOWING,
                                MemberStateDTO.STATE_SUBSCRIBED,
                                MessengerFactory.getInstance().getUserModel().getUser().user_uuid,
                                topicDTO.topic_path,
                                topicDTO.topic_uuid);
                        if (this.mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                            System.out.println("MemberDebug : sendReverseAcknowledgmentIfMemberWaiting true");
                        }
                        MessengerFactory.getInstance().getPeer2PeerIO().sendReverseAcknowledgement(memberDTO);
                        onNewFollowingAccessGrantedByMemberHandleDomainSpecificStates(memberDTO);
                    }
                } else {
                    if (this.mobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                        System.out.println("MemberDebug : sendReverseAcknowledgmentIfMemberWaiting !isAwaitingForTopic");
                    }
                }
            }

            // A "D" operation unsubscribes the path; any other operation value subscribes it.
            if (stringUtils.areXAndYEqual(topicDTO.CRUDOperation, "D")) {
                topicsToUnSubscribe.add(topicDTO.topic_path);
            } else {
                topicsToSubscribe.put(topicDTO.topic_path, 1);
            }
        }
        // Dropped topics are removed from the caller's list, so syncChangesToDB sees only the kept
        // topics.
        if (toBeIgnored.size() > 0) {
            for (TopicDTO topicDTO : toBeIgnored) {
                topicListSyncInDTO.topic_list.remove(topicDTO);
            }
        }

        TopicSyncGateway topicSyncGateway = (TopicSyncGateway) mobilePlatformFactory.getSyncAdapter().getSyncGateway(TopicSyncGateway.CLASS_NAME);
        topicSyncGateway.syncChangesToDB(topicListSyncInDTO, -1L);
        IPubSubTransceiver pubSubTransceiver = mobilePlatformFactory
                .getApplication().newOrGetPubSubTransceiver();
        // Each call is skipped when it has no paths. Subscribing happens before unsubscribing.
        if (topicsToSubscribe.size() > 0) {
            pubSubTransceiver.subscribe(topicsToSubscribe);
        }
        if (topicsToUnSubscribe.size() > 0) {
            pubSubTransceiver.unsubscribe(topicsToUnSubscribe);
        }
    }

    /**
     * Called once for each member who is acknowledged, after its reverse acknowledgement has been
     * sent.
     */
    protected abstract void onNewFollowingAccessGrantedByMemberHandleDomainSpecificStates(MemberDTO member);
}
