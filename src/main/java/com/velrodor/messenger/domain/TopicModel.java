package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.InboxDAO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.enricher.TopicEnricher;
import com.velrodor.messenger.sync.gateways.TopicSyncGateway;

/**
 * Topics (chats and rooms): their channels, access, mute and unread state, and the inbox entry
 * that holds each topic's latest message.
 */
public class TopicModel {

    /**
     * Created eagerly at class load, so the platform factory locator must be ready before
     * TopicModel is first used.
     */
    private static TopicModel instance = new TopicModel();
    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;

    public static TopicModel getInstance() {
        return instance;
    }

    private TopicModel() {
        this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = platformFactory.getStringUtils();
    }

    /**
     * "chat/user/u1/inbox" and "chat/room/r1/inbox" give their uuid, the segment before "inbox";
     * a path running on past the inbox, like ".../inbox/followers/f1", gives its last segment.
     */
    public String getTopicUuidFromTopicPath(String topicPath) {
        IGenericList<String> segments = stringUtils.splitXWithY(topicPath, "/");
        if (segments == null || segments.size() == 0) return null;
        int last = segments.size() - 1;
        if (last > 0 && stringUtils.areXAndYEqual(segments.get(last), "inbox")) {
            return segments.get(last - 1);
        }
        return segments.get(last);
    }

    /**
     * The MQTT topic a topic's messages are published to: its own path, or the inbox channel
     * built from its uuid when no path is stored (a user inbox for one-to-one chats, a room inbox
     * otherwise).
     */
    public String getTopicChannel(TopicDTO topicDTO) {
        if (!stringUtils.isNullOrEmpty(topicDTO.topic_path)) {
            return topicDTO.topic_path;
        }
        if (topicDTO.conversation_type == TopicDTO.CONVERSATION_TYPE_1_TO_1) {
            return "chat/user/" + topicDTO.topic_uuid + "/inbox";
        }
        return "chat/room/" + topicDTO.topic_uuid + "/inbox";
    }

    /**
     * Only threaded topics (type 0) hold posts with their own comment threads; every other type
     * keeps a flat list of messages.
     */
    public boolean isSimpleCategory(int topicType) {
        return topicType != TopicDTO.TOPIC_TYPE_THREADED;
    }

    /**
     * Flat topics can always be answered, and the owner and admins always may comment. Other
     * members need ACL_CAN_REPLY_TO_COMMENTS in the topic's member_acl.
     */
    public boolean isUserHavingCommentAccess(TopicDTO topicDTO) {
        if (isSimpleCategory(topicDTO.topic_type)) return true;
        String userUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        if (stringUtils.areXAndYEqual(topicDTO.topic_owner_uuid, userUuid)) return true;
        if (topicDTO.admin_uuid_list != null && topicDTO.admin_uuid_list.contains(userUuid)) return true;
        return BitUtil.containsIn(topicDTO.member_acl, TopicDTO.ACL_CAN_REPLY_TO_COMMENTS);
    }

    public boolean isTopicUnread(TopicDTO topicDTO) {
        return BitUtil.containsIn(topicDTO.personalised_action, TopicDTO.ACTION_SET_READ_UNREAD_STATE);
    }

    /**
     * The attachments of the topic's stored messages, newest message first; for a multipart
     * message those of all its parts.
     */
    public IGenericList<AttachmentDTO> getTopicAttachmentList(TopicDTO topicDTO) {
        IGenericList<AttachmentDTO> attachments = platformFactory.newList();
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        IGenericList<MessageDTO> messages = daoFactory.getMessageDAO().getMessageListByTopicUuid(topicDTO.topic_uuid, 2);
        if (messages == null) return attachments;
        for (MessageDTO message : messages) {
            MessageTypedDTO typedDTO = MessageModel.getInstance().getResolvedTypedDTO(message);
            if (typedDTO != null && typedDTO.attachment_list != null) {
                for (AttachmentDTO attachment : typedDTO.attachment_list) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    /**
     * Sends the topic to the server as a one-topic list, crud "U" for a change and "D" for a
     * delete; both go through the update request.
     */
    public void syncTopicToServer(TopicDTO topicDTO, String crud) {
        topicDTO.CRUDOperation = crud;
        TopicListSyncInDTO topicList = new TopicListSyncInDTO();
        topicList.CRUDOperation = crud;
        topicList.topic_list = platformFactory.newList();
        topicList.topic_list.add(topicDTO);
        TopicSyncGateway gateway = (TopicSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(TopicSyncGateway.CLASS_NAME);
        gateway.fireUpdateTopicRequest(topicList);
    }

    /**
     * Flips the mute flag, stores the topic and lets the open conversation show the change.
     */
    public void toggleMuteAndSave(TopicDTO topicDTO) {
        topicDTO.personalised_action = BitUtil.toggleIn(topicDTO.personalised_action, TopicDTO.ACTION_SET_MUTE);
        topicDTO.CRUDOperation = "U";
        ((MessagingDAOFactory) platformFactory.getDAOFactory()).getTopicDAO().updateRecordAsync(topicDTO);
        if (ActiveSessionManager.getInstance().belongsToCurrentTopic(topicDTO.topic_uuid)) {
            ActiveSessionManager.getInstance().getCurrentContext().withTopic(topicDTO);
            platformFactory.getEventBus().publish(new ContextualTopicChangedEvent(topicDTO, ContextualTopicChangedEvent.CHANGE_TYPE_LOAD));
        }
    }

    /**
     * A topic that is the one open puts itself back into the context and announces its new
     * latest message.
     */
    public void refreshCurrentContextTopic(TopicDTO topicDTO) {
        if (ActiveSessionManager.getInstance().belongsToCurrentTopic(topicDTO.topic_uuid)) {
            ActiveSessionManager.getInstance().getCurrentContext().withTopic(topicDTO);
            platformFactory.getEventBus().publish(new ContextualTopicChangedEvent(topicDTO, ContextualTopicChangedEvent.CHANGE_TYPE_LATEST_MESSAGE));
        }
    }

    public MessageDTO findParentMessage(MessageDTO messageDTO, MessagingDAOFactory daoFactory) {
        if (messageDTO.parent_message_uuid == null) return null;
        return daoFactory.getMessageDAO().getRecord(messageDTO.parent_message_uuid, 2);
    }

    /**
     * The inbox entry for an arrived message, keeping the topic's unread count. A typing message
     * that was cancelled (state 0 or 4) hands the inbox back to the topic's latest stored message;
     * null when there is none, and the caller then drops the inbox row.
     */
    public MessageDTO buildInboxEntry(MessageDTO arrivedMessage, MessagingDAOFactory daoFactory, InboxDAO inboxDAO, TopicDTO topicDTO) {
        MessageDTO existing = inboxDAO.getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
        MessageDTO message = arrivedMessage;
        if (arrivedMessage.message_state == 0 || arrivedMessage.message_state == 4) {
            message = daoFactory.getMessageDAO().getLatestNonInfoMessage(topicDTO.topic_uuid, 2);
            if (message == null) return null;
        }
        return toInboxEntry(message, daoFactory, existing, topicDTO);
    }

    /**
     * The inbox entry for a message whose state moved on (delivered), or null when the inbox shows
     * a newer message and must stay as it is.
     */
    public MessageDTO getInboxMessage(MessageDTO messageDTO, MessagingDAOFactory daoFactory, InboxDAO inboxDAO, TopicDTO topicDTO) {
        return prepareInboxMessage(messageDTO, daoFactory, inboxDAO, topicDTO);
    }

    /**
     * The inbox entry for an outgoing message, or null when the inbox already shows another,
     * newer message.
     */
    public static MessageDTO prepareInboxMessage(MessageDTO outMessageDTO, MessagingDAOFactory daoFactory, InboxDAO inboxDAO, TopicDTO topicDTO) {
        MessageDTO existing = inboxDAO.getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
        MessageDTO entry = toInboxEntry(outMessageDTO, daoFactory, existing, topicDTO);
        if (entry != null && existing != null && existing.created_datetime > entry.created_datetime
                && !MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().areXAndYEqual(existing.message_uuid, entry.message_uuid)) {
            return null;
        }
        return entry;
    }

    /**
     * Rebuilds the topic's inbox entry from its latest stored message, for instance after messages
     * were deleted or a typing message went stale, and sets it as the topic's latest message.
     */
    public void loadInboxMessageSynchronously(TopicDTO topicDTO) {
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        InboxDAO inboxDAO = daoFactory.getInboxDAO();
        MessageDTO existing = inboxDAO.getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
        MessageDTO latest = daoFactory.getMessageDAO().getLatestNonInfoMessage(topicDTO.topic_uuid, 2);
        MessageDTO entry = (latest == null) ? null : toInboxEntry(latest, daoFactory, existing, topicDTO);
        if (entry != null) {
            inboxDAO.updateRecord(entry);
        } else {
            inboxDAO.deleteInboxByTopicIdAndPublish(topicDTO.topic_uuid, topicDTO.topic_path, true);
        }
        TopicEnricher.enrichLatestMessage(topicDTO, entry);
    }

    public void printInboxCount(String label, MessageDTO messageDTO, String tag) {
        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("InboxDebug : " + tag + " : " + label + " -> unread " + messageDTO.topic_message_unread_count
                    + " state " + messageDTO.message_state + " " + messageDTO.message_uuid);
        }
    }

    /**
     * A comment in a threaded topic is shown in the inbox through its post, stamped with the
     * comment's times; any other message is its own entry. Null when the post is not stored.
     */
    private static MessageDTO toInboxEntry(MessageDTO message, MessagingDAOFactory daoFactory, MessageDTO existing, TopicDTO topicDTO) {
        MessageDTO entry = message;
        if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED && message.parent_message_uuid != null) {
            entry = daoFactory.getMessageDAO().getRecord(message.parent_message_uuid, 2);
            if (entry == null) return null;
            entry.created_datetime = message.created_datetime;
            entry.received_datetime = message.received_datetime;
        }
        entry.topic_message_unread_count = (existing != null) ? existing.topic_message_unread_count : 0;
        return entry;
    }
}
