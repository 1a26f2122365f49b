/*
 * Applies a synced batch of topic changes to the local topic store and brings pub/sub
 * subscriptions into line with it. The whole batch is ignored if its first topic is a follow-type
 * topic, or if the stored sync time is later than the batch's last_synced_datetime. Each known
 * topic is either deep-deleted ("D") or merged member by member according to each member's CRUD
 * letter, then saved and announced with a NetResponseProcessingCompletedEvent. An unknown topic
 * that is created or updated is stored only when the user is subscribed to it. Topic paths
 * collected along the way are subscribed and unsubscribed in one transceiver call each at the end.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;

//==================================================================================================
public class GroupTopicMessageProcessor extends TopicChangeMessageProcessor
{
private IMobilePlatformFactory platformFactory;
private IStringUtils stringUtils;

public GroupTopicMessageProcessor()
{
    super();
    this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    this.stringUtils = platformFactory.getStringUtils();
}

@Override
public void process(TopicListSyncInDTO in_topicListDTO)
{
    // Requires at least one entry in topic_list; only this first topic decides whether the batch
    // is follow-type.
    TopicDTO topicDTO = in_topicListDTO.topic_list.get(0);
    MessengerFactory.getInstance().getChannelModel();
    boolean isFollowTypeTopic = ChannelModel.isFollowTopic(topicDTO);
    if (isFollowTypeTopic == true)
    {
        return;
    }

    MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();

    // For example, a stored value of 200 and a batch value of 150 skip the batch, while equal
    // values go ahead.
    if (daoFactory.getTopicDAO().readFlag_syncDateTime() > in_topicListDTO.last_synced_datetime)
    {
        return;//-already synced
    }

    // Keyed by path, so a topic queued more than once is subscribed only once.
    IGenericMap<String, Integer> topicPathsToSubscribeMap = platformFactory.newMap();
    IGenericList<String> topicPathsToUnsubscribeList = platformFactory.newList();
    IGenericList<TopicDTO> incompleteTopicDTOsList = platformFactory.newList();

    for (TopicDTO in_topicDTO : in_topicListDTO.topic_list)
    {
        // Topics without a path are set aside and get no store, event or subscription change.
        if (stringUtils.isNullOrEmpty(in_topicDTO.topic_path) == true)
        {
            if (platformFactory.getBuildInfo().isDebugBuild() == true)
            {
                System.out.println("MqttDebug : TopicSyncError : incomplete topic arrived");
            }

            incompleteTopicDTOsList.add(in_topicDTO);
            continue;
        }

        TopicDTO existingTopicDTO = daoFactory.getTopicDAO().getRecord(in_topicDTO.topic_uuid);
        if (existingTopicDTO != null)
        {
            // Deleting removes the topic from the conversation list and the DAO, queues its path
            // for unsubscribing and publishes its own event; continue then skips the merge and the
            // second event.
            if (stringUtils.areXAndYEqual(in_topicDTO.CRUDOperation, "D") == true)
            {
                //region DELETE TOPIC
                ConversationListModel.getInstance().removeTopic(in_topicDTO);

                ((MessagingDAOFactory) platformFactory.getDAOFactory())
                        .getTopicDAO().deleteDeepByTopicById(in_topicDTO.topic_uuid, in_topicDTO.topic_path);

                topicPathsToUnsubscribeList.add(in_topicDTO.topic_path);

                NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
                event.mContainedObjectUniqueId = in_topicDTO.topic_uuid;
                event.mProcessedResultDTO = in_topicDTO;
                event.mRequestType = "REQUEST_TYPE_P2P_ENTITY_CHANGE";
                platformFactory.getEventBus().publish(event);
                //endregion DELETE TOPIC

                continue;
            }

            // Guarantees the list exists, because the member branches below add to it and remove
            // from it.
            if (existingTopicDTO.unsubscribed_member_uuid_list == null)
            {
                existingTopicDTO.unsubscribed_member_uuid_list = platformFactory.newList();
            }

            //region REMOVE OR ADD MEMBERS TO list.
            IGenericList<MemberShortInfoDTO> targetMemberShortInfoDTOList = existingTopicDTO.member_short_info_list;
            IGenericList<MemberShortInfoDTO> sourceMemberShortInfoDTOList = in_topicDTO.member_short_info_list;

            IGenericList<String> targetSubscribedMemberUuidList = existingTopicDTO.subscribed_member_uuid_list;
            IGenericList<String> targetUnsubscribedMemberUuidList = existingTopicDTO.unsubscribed_member_uuid_list;
            IGenericList<String> targetAdminUuidList = existingTopicDTO.admin_uuid_list;

            String userUuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;

            for (MemberShortInfoDTO sourceMemberDTO : sourceMemberShortInfoDTOList)
            {
                if (stringUtils.areXAndYEqual(sourceMemberDTO.CRUDOperation, "C") == true)
                {
                    // contains relies on MemberShortInfoDTO equality to spot a member that is
                    // already listed.
                    if (targetMemberShortInfoDTOList.contains(sourceMemberDTO) == false)
                    {
                        targetMemberShortInfoDTOList.add(sourceMemberDTO);
                    }

                    // A member newly marked subscribed is also taken off the unsubscribed list, so
                    // the member is in only one of the two.
                    if (targetSubscribedMemberUuidList.contains(sourceMemberDTO.member_uuid) == false)
                    {
                        targetSubscribedMemberUuidList.add(sourceMemberDTO.member_uuid);
                        targetUnsubscribedMemberUuidList.remove(sourceMemberDTO.member_uuid);
                    }

                    // A C or U whose ACL lacks the admin bits does not remove an existing admin
                    // entry; only D removes one.
                    if (isAdminAcl(sourceMemberDTO) == true)
                    {
                        if (targetAdminUuidList.contains(sourceMemberDTO.member_uuid) == false)
                        {
                            targetAdminUuidList.add(sourceMemberDTO.member_uuid);
                        }
                    }

                    // When the added member is the user, the topic path is queued for subscribing.
                    if (stringUtils.areXAndYEqual(userUuid, sourceMemberDTO.member_uuid) == true)
                    {
                        topicPathsToSubscribeMap.put(existingTopicDTO.topic_path, 1);
                    }
                }
                else if (stringUtils.areXAndYEqual(sourceMemberDTO.CRUDOperation, "U") == true)
                {
                    if (targetMemberShortInfoDTOList.contains(sourceMemberDTO) == false)
                    {
                        targetMemberShortInfoDTOList.add(sourceMemberDTO);
                    }
                    else
                    {
                        // An updated member's entry is replaced in place, so its list position is
                        // kept.
                        int indexFound = targetMemberShortInfoDTOList.indexOf(sourceMemberDTO);
                        targetMemberShortInfoDTOList.replace(sourceMemberDTO, indexFound);
                    }

                    if (targetSubscribedMemberUuidList.contains(sourceMemberDTO.member_uuid) == false)
                    {
                        targetSubscribedMemberUuidList.add(sourceMemberDTO.member_uuid);
                        targetUnsubscribedMemberUuidList.remove(sourceMemberDTO.member_uuid);
                    }

                    if (isAdminAcl(sourceMemberDTO) == true)
                    {
                        if (targetAdminUuidList.contains(sourceMemberDTO.member_uuid) == false)
                        {
                            targetAdminUuidList.add(sourceMemberDTO.member_uuid);
                        }
                    }

                    if (stringUtils.areXAndYEqual(userUuid, sourceMemberDTO.member_uuid) == true)
                    {
                        topicPathsToSubscribeMap.put(existingTopicDTO.topic_path, 1);
                    }
                }
                else if (stringUtils.areXAndYEqual(sourceMemberDTO.CRUDOperation, "D") == true)
                {
                    // D removes the member from the member, subscribed and admin lists and records
                    // the member as unsubscribed; if that member is the user, the path is queued
                    // for unsubscribing.
                    targetMemberShortInfoDTOList.remove(sourceMemberDTO);
                    targetSubscribedMemberUuidList.remove(sourceMemberDTO.member_uuid);
                    targetAdminUuidList.remove(sourceMemberDTO.member_uuid);
                    targetUnsubscribedMemberUuidList.add(sourceMemberDTO.member_uuid);

                    if (stringUtils.areXAndYEqual(userUuid, sourceMemberDTO.member_uuid) == true)
                    {
                        topicPathsToUnsubscribeList.add(existingTopicDTO.topic_path);
                    }
                }
            }
            //endregion REMOVE OR ADD MEMBERS TO list.

            //region UPDATE TOPIC
            if (in_topicDTO.topic_display_name != null)
            {
                existingTopicDTO.topic_display_name = in_topicDTO.topic_display_name;
            }

            if (in_topicDTO.topic_image_attachment != null)
            {
                // The incoming image is reset to a fresh download state named by its uuid, with no
                // local path, before it replaces the stored attachment.
                in_topicDTO.topic_image_attachment.attachment_name = in_topicDTO.topic_image_attachment.attachment_uuid;
                in_topicDTO.topic_image_attachment.attachment_path = null;
                in_topicDTO.topic_image_attachment.effective_from_time = platformFactory.newDateTime().getTimeInMilliseconds();
                in_topicDTO.topic_image_attachment.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
                in_topicDTO.topic_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
                in_topicDTO.topic_image_attachment.third_party_sync_handle = null;
                in_topicDTO.topic_image_attachment.callByUserInteraction = false;

                existingTopicDTO.topic_image_attachment = in_topicDTO.topic_image_attachment;
            }

            //endregion UPDATE TOPIC

            ((MessagingDAOFactory) platformFactory.getDAOFactory()).getTopicDAO().updateRecord(existingTopicDTO);

            // Published for every merged topic, whether or not anything in it changed.
            NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
            event.mContainedObjectUniqueId = existingTopicDTO.topic_uuid;
            event.mProcessedResultDTO = existingTopicDTO;
            event.mRequestType = "REQUEST_TYPE_P2P_ENTITY_CHANGE";
            platformFactory.getEventBus().publish(event);

        }
        else
        {
            // For an unknown topic that is created or updated, the topic is stored and its path
            // queued for subscribe only if the user is subscribed.
            if (stringUtils.areXAndYEqual(in_topicDTO.CRUDOperation, "C") == true || stringUtils.areXAndYEqual(in_topicDTO.CRUDOperation, "U") == true)
            {
                //-really it is a new group, so add on
                MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();

                String userUuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;

                // A topic the user is not subscribed to is not stored at all.
                if (in_topicDTO.subscribed_member_uuid_list.contains(userUuid) == true)
                {
                    messagingDAOFactory.getTopicDAO().getRecord(in_topicDTO.topic_uuid);
                    // updateRecord is used to store the new topic.
                    messagingDAOFactory.getTopicDAO().updateRecord(in_topicDTO);

                    ConversationListModel.getInstance().addTopic(in_topicDTO);

                    topicPathsToSubscribeMap.put(in_topicDTO.topic_path, 1);
                }

            }
        }

    }

    //region subscribe and unsubscribe topics
    IPubSubTransceiver transceiver = platformFactory.getApplication().newOrGetPubSubTransceiver();

    // Subscribing runs before unsubscribing, so a path queued by both, such as the user being
    // added and then deleted in one batch, ends up unsubscribed.
    if (topicPathsToSubscribeMap.size() > 0)
    {
        transceiver.subscribe(topicPathsToSubscribeMap);
    }

    if (topicPathsToUnsubscribeList.size() > 0)
    {
        transceiver.unsubscribe(topicPathsToUnsubscribeList);
    }

    //endregion subscribe and unsubscribe topics
}

/**
 * Admin only when containsIn holds for each of the reply, post and update ACL bits on member_acl;
 * failing any one of them means not admin.
 */
private static boolean isAdminAcl(MemberShortInfoDTO in_sourceMemberDTO)
{
    // Checks the three ACL bits one after another; for example, an acl holding reply and post but
    // not update is not admin.
    int acl = in_sourceMemberDTO.member_acl;
    return BitUtil.containsIn(acl, TopicDTO.ACL_CAN_REPLY_TO_COMMENTS) && BitUtil.containsIn(acl, TopicDTO.ACL_CAN_POST_TO_TOPIC) && BitUtil.containsIn(acl, TopicDTO.ACL_CAN_UPDATE_TOPIC);
}

}
//==================================================================================================
