/*
 * Builds, splits, stores, publishes and deletes chat messages and their attachments through one
 * eagerly created singleton. New messages start in newMessageDTO. A message with several
 * attachments is split by newMultipartOutMessage into a head and parts that each carry one
 * attachment. The head keeps the full typed DTO in multipartTypedDTO, and getResolvedTypedDTO
 * hands that full list back for the head. saveMessage and sendMessage dispatch on the typed DTO
 * and topic type: sending either starts attachment uploads or depletes the message, serializes it
 * to JSON and publishes it on the topic channel. Storage writes pair a DAO update with a
 * MessageLoader cache store, and several publish paths swap typedDTO for a short payload and
 * restore it afterwards.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.core.util.AbsoluteOrRelativeDateFormatter;
import com.tortalia.core.util.BitUtil;
import com.tortalia.core.util.PrimitiveBox;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.IOAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientConnectedDTO;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientDisconnectedDTO;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberMessageStateDTO;
import com.velrodor.messenger.sync.dtos.MemberShortInfoDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageMoodDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;

import java.util.Iterator;

public class MessageModel {

    /**
     * Created when the class loads; the private constructor reads the platform factory once, and
     * platformFactory and stringUtils are then used throughout for lists, UUIDs, times, DAOs and
     * null-safe string comparison.
     */
    private static MessageModel instance = new MessageModel();
    private IMobilePlatformFactory platformFactory = null;
    private IStringUtils stringUtils = null;

    public static MessageModel getInstance() {
        return instance;
    }

    private MessageModel() {
        this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = platformFactory.getStringUtils();
    }

    /**
     * Returns true only for message_state 3 through 11 inclusive, and false for null and for any
     * other state; for example state 2 or 12 gives false.
     */
    public boolean cloningRequired(MessageDTO messageDTO) {
        if (messageDTO == null)
            return false;
        boolean requiresCloning = false;
        switch (messageDTO.message_state){
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                requiresCloning = true;
                break;
            default:
                break;
        }
        return requiresCloning;
    }

    /**
     * Compares the sender with the current session user's member_uuid through areXAndYEqual, so an
     * active context with a user is a precondition.
     */
    public boolean isUserMessage(MessageDTO messageDTO) {
        String member_uuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        return stringUtils.areXAndYEqual(messageDTO.from_uuid, member_uuid);
    }

    /**
     * Creates a draft with a fresh random UUID and one timestamp shared by the created, received
     * and updated times, so savePostMessage can tell an edit from an original by comparing
     * updated_datetime with created_datetime. Sender fields come from the session user, and the
     * role is set only when a send-as role exists. CRUDOperation "C" and the app data version
     * complete the record.
     */
    public MessageDTO newMessageDTO(TopicDTO topicDTO, int message_type) {
        ConversationContext conversationContext = ActiveSessionManager.getInstance().getCurrentContext();
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MessageDTO message = new MessageDTO();
        message.message_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        message.topic_uuid = topicDTO.topic_uuid;
        message.topic_path = topicDTO.topic_path;
        message.parent_message_uuid = null;
        message.message_type = message_type;
        message.message_state = MessageDTO.STATUS_DRAFT;
        message.created_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
        message.received_datetime = message.created_datetime;
        message.updated_datetime = message.created_datetime;
        MemberDTO member = conversationContext.user;
        message.from_uuid = member.member_uuid;
        message.from_email = member.member_email;
        message.from_mobile = member.member_mobile;
        if (conversationContext.userSendAsRole != null) {
            message.from_role_id = conversationContext.userSendAsRole.role_id;
        }
        // When the topic lists members, the display name is the user's per-topic name. If the user
        // isn't in that non-empty list, from_display_name is left unset rather than falling back.
        // The member's own display name is used only when the list is null or empty.
        if (topicDTO.member_short_info_list != null && topicDTO.member_short_info_list.size() > 0) {
            // The probe carries only member_uuid, so indexOf finds the entry that the list treats
            // as equal to it.
            MemberShortInfoDTO probe = new MemberShortInfoDTO();
            probe.member_uuid = member.member_uuid;
            int index = topicDTO.member_short_info_list.indexOf(probe);
            if (index >= 0) {
                MemberShortInfoDTO userShortInfo = topicDTO.member_short_info_list.get(index);
                message.from_display_name = userShortInfo.member_display_name_in_topic;
            }
        } else {
            message.from_display_name = member.member_display_name;
        }
        message.CRUDOperation = "C";
        message.message_version = platformFactory.getBuildInfo().currentAppDataVersion;
        return message;
    }

    /**
     * Wraps newMessageDTO with the post type and keeps the draft state and a received time equal
     * to the creation time.
     */
    public MessageDTO newPostMessageDTO(TopicDTO topicDTO) {
        MessageDTO message = newMessageDTO(topicDTO, MessageDTO.MESSAGE_TYPE_POST);
        message.message_state = MessageDTO.STATUS_DRAFT;
        message.received_datetime = message.created_datetime;
        return message;
    }

    /**
     * Builds an instant message. originalMessage becomes the parent by UUID, and enclosedMessage
     * is both referenced and serialized into enclosed_message_data. imDTO becomes the typed
     * payload. The state is set to 0, replacing the draft state that newMessageDTO gave it.
     */
    public MessageDTO newInstantMessage(TopicDTO topicDTO, MessageDTO originalMessage, MessageDTO enclosedMessage, MessageTypeImDTO imDTO) {
        MessageDTO message = newMessageDTO(topicDTO, MessageDTO.MESSAGE_TYPE_IM);
        if (originalMessage != null) {
            message.parent_message_uuid = originalMessage.message_uuid;
        }
        if (enclosedMessage != null) {
            message.enclosed_message = enclosedMessage;
            prepareEnclosedMessageData(enclosedMessage, message);
        }
        message.message_state = 0;
        message.received_datetime = message.created_datetime;
        {
            message.typedDTO = imDTO;
        }
        return message;
    }

    /**
     * Needs enclosedMessage.typedDTO to be set. The attachment list is swapped for one holding at
     * most its first entry, and the message is depleted and serialized. Then the original list is
     * put back and the message is depleted again, so the enclosed message in memory keeps all its
     * attachments while the JSON carries one or none.
     */
    public void prepareEnclosedMessageData(MessageDTO enclosedMessage, MessageDTO outMessageDTO) {
        // only the first attachment goes into the serialized enclosed message
        IGenericList attachmentList = enclosedMessage.typedDTO.attachment_list;
        IGenericList newList = platformFactory.newList();
        {
            if (attachmentList != null && attachmentList.size() > 0) {
                newList.add(attachmentList.get(0));
            }
        }
        enclosedMessage.typedDTO.setattachment_list(newList);
        MessageTypeEnricher.depleteMessageDTO(enclosedMessage);
        outMessageDTO.enclosed_message_data = JSONUtils.toJson(enclosedMessage);
        // Restoring has to follow toJson; restoring any earlier would serialize every attachment.
        enclosedMessage.typedDTO.setattachment_list(attachmentList);
        MessageTypeEnricher.depleteMessageDTO(enclosedMessage);
    }

    public boolean isAlreadySendingMultipartMessage(MessageDTO messageDTO) {
        // Multipart and not yet past STATUS_SEND_WAITING.
        return (messageDTO.multipart_message_size > 0 && messageDTO.message_state <= MessageDTO.STATUS_SEND_WAITING);
    }

    public boolean isMultipartMessage(MessageDTO messageDTO) {
        return messageDTO.multipart_message_size > 0;
    }

    /**
     * A head is a multipart message at index 0; parts built by newMultipartOutMessage take indexes
     * 1 and up.
     */
    public boolean isMultipartHeadMessage(MessageDTO messageDTO) {
        return messageDTO.multipart_message_size > 0 && messageDTO.multipart_message_index == 0;
    }

    /**
     * Only message types below 2 qualify, and only with more than one attachment; for example
     * three attachments give true and one gives false. typedDTO and its attachment_list must be
     * non-null here.
     */
    public boolean isMultipartableMessage(MessageDTO messageDTO) {
        final int MESSAGE_PART_LIMIT = 1;
        if (messageDTO.message_type < 2) {
            return messageDTO.typedDTO.attachment_list.size() > MESSAGE_PART_LIMIT;
        }
        return false;
    }

    /**
     * Splits a message into one message per attachment and returns the send list: the given
     * outMessageDTO as the head first, then one new OutMessageDTO per part in index order. With
     * one attachment or none, it returns an empty list and leaves the head unchanged. Trace for
     * three attachments: partSize is 2.0 and sizeOfTotalMessage is 3. The head keeps attachment 0,
     * part 1 takes attachment 1 and part 2 takes attachment 2, and the parts are tagged like "2 of
     * 3 -> Hello".
     */
    public IGenericList<OutMessageDTO> newMultipartOutMessage(OutMessageDTO outMessageDTO) {
        IGenericList<OutMessageDTO> multipartOutMessageList = platformFactory.newList();
        MessageDTO headMessage = outMessageDTO.messageDTO;
        IGenericList<AttachmentDTO> attachmentList = headMessage.typedDTO.attachment_list;
        final int MESSAGE_PART_LIMIT = 1;
        int size = attachmentList.size();
        if (size > MESSAGE_PART_LIMIT) {
            // The division is done in int before widening. With a limit of 1 it equals the number
            // of attachments after the first, so the ceiling below changes nothing, and adding 1
            // counts the head.
            float partSize = (size - MESSAGE_PART_LIMIT) / MESSAGE_PART_LIMIT;
            INumberUtils numberUtils = platformFactory.getNumberUtils();
            int sizeOfTotalMessage = (int) numberUtils.getCeilOfFloat(partSize) + 1;
            // The head gets a new multipart_message_list that collects the parts in index order.
            headMessage.setmultipart_message_list(platformFactory.newList());
            {
                // The head's own UUID becomes the multipart group id, which every part built below
                // shares.
                headMessage.multipart_message_uuid = headMessage.message_uuid;
                headMessage.multipart_message_index = 0;
                headMessage.multipart_message_size = sizeOfTotalMessage;
                // If cloning or the list work throws a RuntimeException, the trace is printed and
                // the head isn't added to the returned list, but the parts are still built.
                try {
                    // the head keeps the full typed dto and carries only the first attachment itself
                    headMessage.multipartTypedDTO = headMessage.typedDTO;
                    headMessage.typedDTO = headMessage.typedDTO.deepClone();
                    headMessage.typedDTO.attachment_list.clear();
                    // attachmentList was read before typedDTO was replaced, so it still refers to
                    // the full list now held by multipartTypedDTO. The loop takes only its first
                    // attachment and tags it entity 0, position 0.
                    for (AttachmentDTO attachmentDTO : attachmentList) {
                        attachmentDTO.multipart_entity_index = 0;
                        attachmentDTO.attachment_index_in_entity = 0;
                        headMessage.typedDTO.attachment_list.add(attachmentDTO);
                        break;
                    }
                    multipartOutMessageList.add(outMessageDTO);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // The head's tag is its plain body or subject, and each part's tag below is built
                // from it.
                headMessage.multipartTag = getPreviewPayload(headMessage);
                int attachmentIndex = 1, endIndex;
                // Each part copies the head's topic, parent, type, state, sender and version. It
                // gets its own random UUID and an empty typed DTO of the head's kind, and uses the
                // head's created time for all three timestamps.
                for (int p=1; p < sizeOfTotalMessage; p++) {
                    MessageDTO messageDTO = new MessageDTO();
                    messageDTO.message_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
                    messageDTO.topic_uuid = headMessage.topic_uuid;
                    messageDTO.topic_path = headMessage.topic_path;
                    messageDTO.parent_message_uuid = headMessage.parent_message_uuid;
                    messageDTO.message_type = headMessage.message_type;
                    messageDTO.message_state = headMessage.message_state;
                    messageDTO.created_datetime = headMessage.created_datetime;
                    messageDTO.received_datetime = headMessage.created_datetime;
                    messageDTO.updated_datetime = headMessage.created_datetime;
                    messageDTO.from_uuid = headMessage.from_uuid;
                    messageDTO.from_email = headMessage.from_email;
                    messageDTO.from_mobile = headMessage.from_mobile;
                    messageDTO.from_role_id = headMessage.from_role_id;
                    messageDTO.from_display_name = headMessage.from_display_name;
                    messageDTO.CRUDOperation = headMessage.CRUDOperation;
                    messageDTO.message_version = headMessage.message_version;
                    MessageTypedDTO typedDTO = headMessage.typedDTO.newEmptyTypedDTO();
                    typedDTO.setattachment_list(platformFactory.newList());
                    messageDTO.typedDTO = typedDTO;
                    {
                        messageDTO.multipart_message_uuid = headMessage.message_uuid;
                        // The back-reference to the head lets getPreview build a part's label from
                        // the head's preview.
                        messageDTO.multipart_head_message = headMessage;
                        messageDTO.multipartTag = (p) + " of " + sizeOfTotalMessage + " -> " + headMessage.multipartTag;
                        messageDTO.multipart_message_index = p;
                        messageDTO.multipart_message_size = sizeOfTotalMessage;
                    }
                    // attachmentIndex carries on across parts, so part p takes attachment p.
                    // attachment_index_in_entity holds the position in the head's full list, not
                    // the position within the part.
                    endIndex = numberUtils.minOfInts(attachmentIndex + MESSAGE_PART_LIMIT, attachmentList.size());
                    for(; attachmentIndex < endIndex; attachmentIndex++) {
                        AttachmentDTO attachmentDTO = attachmentList.get(attachmentIndex);
                        attachmentDTO.multipart_entity_index = p;
                        attachmentDTO.attachment_index_in_entity = attachmentIndex;
                        messageDTO.typedDTO.attachment_list.add(attachmentDTO);
                    }
                    // Each part is recorded on the head and also wrapped, with the same topic,
                    // into the returned send list.
                    headMessage.multipart_message_list.add(messageDTO);
                    multipartOutMessageList.add(new OutMessageDTO(outMessageDTO.topicDTO ,messageDTO));
                }
            }
        }
        return multipartOutMessageList;
    }

    /**
     * Starts with an empty attachment list so callers can add attachments without a null check.
     */
    public MessageTypePostDTO newMessageTypePostDTO() {
        MessageTypePostDTO dto = new MessageTypePostDTO();
        dto.setattachment_list(platformFactory.newList());
        return dto;
    }

    /**
     * Same as newMessageTypePostDTO, for the instant-message payload.
     */
    public MessageTypeImDTO newMessageTypeIMDTO() {
        MessageTypeImDTO dto = new MessageTypeImDTO();
        dto.setattachment_list(platformFactory.newList());
        return dto;
    }

    /**
     * Finds the part whose attachment list contains attachmentDTO and stops at the first match.
     * Returns null when no part matches, or when the head has no synchronizedMpmList, in which
     * case the head's preview is logged. The result travels in a PrimitiveBox because the
     * anonymous callback can capture only effectively final locals.
     */
    public MessageDTO getMultipartPartMessage(MessageDTO headMessage, AttachmentDTO attachmentDTO) {
        PrimitiveBox<MessageDTO> found = new PrimitiveBox<>(null);
        if (headMessage.synchronizedMpmList != null) {
            headMessage.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
                @Override
                public boolean item(Object o) {
                    MessageDTO messageDTO = (MessageDTO) o;
                    if (messageDTO.typedDTO.synchronizedAttachmentList.contains(attachmentDTO)) {
                        found.value = messageDTO;
                        return true;
                    }
                    return false;
                }
            });
        } else System.out.println("DataCorruptDebug : headMessage : " + getPreview(headMessage));
        return found.value;
    }

    /**
     * For a head, returns multipartTypedDTO, the full attachment list, falling back to typedDTO
     * with a log line when that is null; parts and single messages get their own typedDTO.
     */
    public MessageTypedDTO getResolvedTypedDTO(
            MessageDTO messageDTO
    ) {
        MessageTypedDTO candidate = messageDTO.typedDTO;
        if (isMultipartHeadMessage(messageDTO)) {
            candidate = messageDTO.multipartTypedDTO;
            if (candidate == null) {
                System.out.println("DataCorruptDebug : getResolvedTypedDTO failed for " + messageDTO);
                candidate = messageDTO.typedDTO;
            }
        }
        return candidate;
    }

    /**
     * Parses the MQTT payload as a MessageDTO and enriches it. Any exception is printed. A parse
     * failure returns null, while an enrichment failure returns the parsed but unenriched message.
     */
    static MessageDTO toMessageDTO(MqttMessageDTO mqttMessage){
        MessageDTO message = null;
        try {
            message = (MessageDTO) JSONUtils.toDataObject(mqttMessage.message, MessageDTO.CLASS_NAME);
            MessageTypeEnricher.enrichMessageDTO(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns null when parsing throws, after printing the exception.
     */
    public MqttRemoteClientConnectedDTO toMqttRemoteClientConnectedDTO(MqttMessageDTO mqttMessage){
        MqttRemoteClientConnectedDTO clientConnected = null;
        try {
            clientConnected = (MqttRemoteClientConnectedDTO) JSONUtils.toDataObject(mqttMessage.message, MqttRemoteClientConnectedDTO.CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientConnected;
    }

    /**
     * Same pattern as the connected variant, for disconnect notices.
     */
    public MqttRemoteClientDisconnectedDTO toMqttRemoteClientDisconnectedDTO(MqttMessageDTO mqttMessage){
        MqttRemoteClientDisconnectedDTO clientDisconnected = null;
        try {
            clientDisconnected = (MqttRemoteClientDisconnectedDTO) JSONUtils.toDataObject(mqttMessage.message, MqttRemoteClientDisconnectedDTO.CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientDisconnected;
    }

    /**
     * API messages are never saved. Threaded topics save as posts. Other topics save only
     * when the category is simple or the message is an instant message, and anything else is
     * ignored.
     */
    final void saveMessage(TopicDTO topicDTO, MessageDTO latestMessage) {
        if (latestMessage.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) {
            if (platformFactory.getBuildInfo().isDebugBuild()) {
                System.out.println("Ignoring saving api type message");
            }
        } else if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED) {
            savePostMessage(topicDTO, latestMessage);
        } else if (TopicModel.getInstance().isSimpleCategory(topicDTO.topic_type) || latestMessage.message_type == MessageDTO.MESSAGE_TYPE_IM) {
            saveInstantMessage(topicDTO, latestMessage);
        }
    }

    /**
     * Depletes the message and writes it to storage and the cache first, so every part is stored,
     * but only a head or a single message goes on to update the inbox. The inbox record is read
     * beforehand so its unread count carries over into the record that replaces it. Three cases
     * follow: a chat reply lifts its parent post, an edited post replaces the inbox entry only if
     * it already is that entry, and a new post becomes the entry.
     */
    private void savePostMessage(TopicDTO topicDTO, MessageDTO latestMessage) {
        MessageTypeEnricher.depleteMessageDTO(latestMessage);
        MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        updateMessageInStorage(latestMessage , 10);
        if (latestMessage.multipart_message_index > 0) {
            return;
        }
        MessageDTO existingInboxLatestMessageAssertion = factory.getInboxDAO().getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
        if (!stringUtils.isNullOrEmpty(latestMessage.parent_message_uuid)) {
            //Chat
            MessageDTO parentPostMessage = factory.getMessageDAO().getRecord(latestMessage.parent_message_uuid, 2);
            parentPostMessage.created_datetime = latestMessage.created_datetime;
            parentPostMessage.received_datetime = latestMessage.received_datetime;
            if (existingInboxLatestMessageAssertion != null) {
                parentPostMessage.topic_message_unread_count = existingInboxLatestMessageAssertion.topic_message_unread_count;
            }
            topicDTO.latestMessage = parentPostMessage;
            factory.getInboxDAO().updateRecord(parentPostMessage);
            // In memory the topic ends up pointing at the reply itself, even though the inbox
            // stores the parent post.
            topicDTO.updated_datetime = latestMessage.created_datetime;
            topicDTO.latestMessage = latestMessage;
            TopicModel.getInstance().refreshCurrentContextTopic(topicDTO);
        } else if (latestMessage.updated_datetime != latestMessage.created_datetime) {
            //Post Update
            if (existingInboxLatestMessageAssertion != null && stringUtils.areXAndYEqual(latestMessage.message_uuid, existingInboxLatestMessageAssertion.message_uuid)) {
                latestMessage.topic_message_unread_count = existingInboxLatestMessageAssertion.topic_message_unread_count;
                factory.getInboxDAO().updateRecord(latestMessage);
            }
        } else {
            //Regular Post
            if (existingInboxLatestMessageAssertion != null) {
                latestMessage.topic_message_unread_count = existingInboxLatestMessageAssertion.topic_message_unread_count;
            }
            factory.getInboxDAO().updateRecord(latestMessage);
            topicDTO.updated_datetime = latestMessage.created_datetime;
            topicDTO.latestMessage = latestMessage;
            TopicModel.getInstance().refreshCurrentContextTopic(topicDTO);
        }
        TopicModel.getInstance().printInboxCount(topicDTO.topic_display_name, latestMessage, "MessageModel.savePostMessage");
    }

    /**
     * Messages in state 1 or below are neither stored nor put in the inbox, and after storing,
     * parts stop here as in savePostMessage. In a simple-category topic the message itself becomes
     * the inbox record, without reading the existing unread count. Other topics lift the parent
     * post the way a chat reply does in savePostMessage, so parent_message_uuid must name a stored
     * post.
     */
    private void saveInstantMessage(TopicDTO topicDTO, MessageDTO latestMessage) {
        if (latestMessage.message_state <= 1) {
            return;
        }
        MessageTypeEnricher.depleteMessageDTO(latestMessage);
        MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        updateMessageInStorage(latestMessage , 10);
        if (latestMessage.multipart_message_index > 0) {
            return;
        }
        if (TopicModel.getInstance().isSimpleCategory(topicDTO.topic_type)) {
            //Simple
            topicDTO.latestMessage = latestMessage;
            factory.getInboxDAO().updateRecord(latestMessage);
        } else {
            MessageDTO existingInboxLatestMessageAssertion = factory.getInboxDAO().getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
            MessageDTO messagePost = factory.getMessageDAO().getRecord(latestMessage.parent_message_uuid, 2);
            messagePost.created_datetime = latestMessage.created_datetime;
            messagePost.received_datetime = latestMessage.received_datetime;
            if (existingInboxLatestMessageAssertion != null) {
                messagePost.topic_message_unread_count = existingInboxLatestMessageAssertion.topic_message_unread_count;
            }
            topicDTO.latestMessage = messagePost;
            factory.getInboxDAO().updateRecord(messagePost);
        }
        topicDTO.updated_datetime = latestMessage.created_datetime;
        TopicModel.getInstance().refreshCurrentContextTopic(topicDTO);
        TopicModel.getInstance().printInboxCount(topicDTO.topic_display_name, latestMessage, "MessageModel.saveInstantMessage");
    }

    public void fireDownloadAttachments(MessageDTO messageDTO) {
        syncAttachments(messageDTO, AttachmentDTO.SYNC_TYPE_DOWNLOAD);
    }

    /**
     * Only the head or a single message drives attachment sync; its resolved typedDTO covers every
     * part's attachments. SYNC_TYPE_DOWNLOAD downloads and anything else uploads.
     */
    private void syncAttachments(MessageDTO messageDTO, int sync_type) {
        if (messageDTO.multipart_message_index > 0) {
            return;
        }
        // The gateway is looked up once per call and used by the callback below for every
        // attachment.
        S3FileSyncGateway fileSyncGateway = (S3FileSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);
        MessageTypedDTO messageTypedDTO = getResolvedTypedDTO(messageDTO);
        messageTypedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
            @Override
            public boolean item(Object o) {
                AttachmentDTO attachmentDTO = (AttachmentDTO) o;
                // Every attachment, including those shown in parts, is bound to this head or
                // single message and marked for update with the requested sync type. Returning
                // false keeps the loop going over the whole list.
                attachmentDTO.entity_uuid = messageDTO.message_uuid;
                attachmentDTO.entity_class = MessageDTO.CLASS_NAME;
                attachmentDTO.attachmentOfEntity = messageDTO;
                attachmentDTO.CRUDOperation = "U";
                attachmentDTO.sync_type = sync_type;
                // Only attachments yet to sync or failed are fired; the others are just rebound to
                // this message.
                if (attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC || attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNC_FAILED) {
                    if (sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
                        fileSyncGateway.fireDownloadAttachment(attachmentDTO);
                    } else {
                        fileSyncGateway.fireUploadAttachment(attachmentDTO);
                    }
                }
                return false;
            }
        });
        // After the loop the message is depleted and stored with the attachment changes, and then
        // each part is depleted and stored too. synchronizedMpmList must be set whenever
        // multipart_message_size is positive.
        MessageTypeEnricher.depleteMessageDTO(messageDTO);
        updateMessageInStorage(messageDTO , 10);
        if (messageDTO.multipart_message_size > 0) {
            {
                messageDTO.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
                    @Override
                    public boolean item(Object o) {
                        MessageDTO multipartMessage = (MessageDTO) o;
                        MessageTypeEnricher.depleteMessageDTO(multipartMessage);
                        MessageModel.this.updateMessageInStorage(multipartMessage ,10);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Dispatches like saveMessage, except that a non-API message in a topic that is neither
     * threaded nor simple isn't sent here.
     */
    final void sendMessage(TopicDTO topicDTO, MessageDTO originalMessage) {
        if (originalMessage.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) {
            sendAsApiMessage(topicDTO, originalMessage);
        } else if (topicDTO.topic_type == TopicDTO.TOPIC_TYPE_THREADED) {
            sendPostMessage(topicDTO, originalMessage);
        } else if (TopicModel.getInstance().isSimpleCategory(topicDTO.topic_type)) {
            sendInstantMessage(topicDTO, originalMessage);
        }
    }

    private void sendPostMessage(TopicDTO topicDTO, MessageDTO originalMessage) {
        // In STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD only the attachment upload starts; the
        // message itself isn't published on this call.
        if (originalMessage.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) {
            syncAttachments(originalMessage, AttachmentDTO.SYNC_TYPE_UPLOAD);
            return;
        }
        // Thumbnails are filled in before the client id is set and the message is published, so
        // the JSON carries them.
        loadThumbnails(originalMessage.typedDTO.synchronizedAttachmentList);
        setFromClientId(originalMessage);
        publishMessage(topicDTO, originalMessage);
    }

    /**
     * States above 1 other than 4 follow the same path as a post. States 0, 1 and 4 fall through
     * and are published without thumbnails. In state 4 an instant message goes out with a
     * placeholder body instead of its typed payload, so a cancelled upload with two attachments is
     * published as the placeholder text only. content and typedDTO are saved and restored around
     * the publish, so the local object keeps its payload.
     */
    private void sendInstantMessage(TopicDTO topicDTO, MessageDTO originalMessage) {
        int message_state = originalMessage.message_state;
        if (message_state > 1 && message_state != 4) {
            if (message_state == MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) {
                syncAttachments(originalMessage, AttachmentDTO.SYNC_TYPE_UPLOAD);
                return;
            }
            loadThumbnails(originalMessage.typedDTO.synchronizedAttachmentList);
            setFromClientId(originalMessage);
            publishMessage(topicDTO, originalMessage);
            return;
        }
        String content = originalMessage.content;
        MessageTypedDTO typedDTO = originalMessage.typedDTO;
        {
            if (message_state == 4 && originalMessage.message_type == MessageDTO.MESSAGE_TYPE_IM) {
                MessageTypeImDTO dto = newMessageTypeIMDTO();
                dto.body = "Cancelled upload...";
                originalMessage.typedDTO = dto;
            }
        }
        setFromClientId(originalMessage);
        publishMessage(topicDTO, originalMessage);
        originalMessage.content = content;
        originalMessage.typedDTO = typedDTO;
    }

    /**
     * Skips states 1 and below; otherwise works like sendPostMessage, starting uploads when the
     * message waits for them and else filling thumbnails, stamping the client id and publishing.
     */
    public void sendAsApiMessage(TopicDTO topicDTO, MessageDTO originalMessage) {
        if (originalMessage.message_state <= 1) {
            return;
        }
        if (originalMessage.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) {
            syncAttachments(originalMessage, AttachmentDTO.SYNC_TYPE_UPLOAD);
            return;
        }
        loadThumbnails(originalMessage.typedDTO.synchronizedAttachmentList);
        setFromClientId(originalMessage);
        publishMessage(topicDTO, originalMessage);
    }

    /**
     * A null list is a no-op. Each attachment without a thumbnail gets a base64 thumbnail read
     * from attachment_path with the fixed arguments shown. A failure is printed, leaves that
     * thumbnail null and moves on to the next attachment.
     */
    private void loadThumbnails(ISynchronizedList<AttachmentDTO> list) {
        if (list == null) {
            return;
        }
        IFileAccessor fileAccessor = platformFactory.getFileAccessor();
        list.foreach(new ISynchronizedList.LoopItemCallback() {
            @Override
            public boolean item(Object o) {
                AttachmentDTO attachmentDTO = (AttachmentDTO) o;
                if (attachmentDTO.thumbnail == null) {
                    try {
                        attachmentDTO.thumbnail = fileAccessor.getBase64ImageThumbnail(attachmentDTO.attachment_path, 100, 100, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
    }

    /**
     * from_client_id is never left null, because a fixed placeholder stands in when the
     * transceiver has no client id yet.
     */
    private void setFromClientId(MessageDTO messageDTO) {
        String clientId = ((PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver()).getClientId();
        if (clientId == null) {
            clientId = "NULL_CLIENT_D";
        }
        messageDTO.from_client_id = clientId;
    }

    /**
     * Stamps the current user and client as the acknowledger. With updateLocal the message is
     * stored, and if the topic's inbox entry is this same message, the entry is rewritten with the
     * inbox's unread count. Then an ack is published whose payload is only a label: a read post
     * with subject "Lunch" goes out with subject "Read-Ack for Lunch". A typed DTO that isn't a
     * post must be an instant message for the cast to succeed.
     */
    public void sendMessageAcknowledgment(TopicDTO topicDTO, MessageDTO originalMessage, boolean updateLocal) {
        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : message sendMessageAcknowledgment " + originalMessage);
        }
        ActiveSessionManager activeSessionManager = ActiveSessionManager.getInstance();
        ConversationContext sessionContext = activeSessionManager.getCurrentContext();
        {
            originalMessage.ack_from_uuid = sessionContext.user.member_uuid;
            String clientId = ((PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver()).getClientId();
            if (clientId == null) {
                clientId = "NULL_CLIENT_ID";
            }
            originalMessage.ack_from_client_id = clientId;
        }
        if (updateLocal) {
            MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
            {
                updateMessageInStorage(originalMessage , 10);
                MessageDTO inboxRecord = factory.getInboxDAO().getRecord(topicDTO.topic_uuid, topicDTO.topic_path);
                if (inboxRecord != null && stringUtils.areXAndYEqual(inboxRecord.message_uuid, originalMessage.message_uuid)) {
                    originalMessage.topic_message_unread_count = inboxRecord.topic_message_unread_count;
                    TopicModel.getInstance().printInboxCount(topicDTO.topic_display_name, originalMessage, "MessageModel.sendMessageAcknowledgment");
                    factory.getInboxDAO().updateRecord(originalMessage);
                }
            }
        }
        // publish a lightweight ack copy, then restore the original payload
        String content = originalMessage.content;
        MessageTypedDTO typedDTO = originalMessage.typedDTO;
        {
            // Any state other than received/unread or read gives an empty label, producing for
            // example "Ack for Lunch".
            String label = "";
            if (originalMessage.message_state == MessageDTO.STATUS_RECEIVED_OR_UNREAD) {
                label = "Received-";
            } else if (originalMessage.message_state == MessageDTO.STATUS_READ) {
                label = "Read-";
            }
            if (originalMessage.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {
                MessageTypePostDTO dto = newMessageTypePostDTO();
                dto.subject = label + "Ack for " + ((MessageTypePostDTO) typedDTO).subject;
                originalMessage.typedDTO = dto;
            } else {
                MessageTypeImDTO dto = newMessageTypeIMDTO();
                dto.body = label + "Ack for " + ((MessageTypeImDTO) typedDTO).body;
                originalMessage.typedDTO = dto;
            }
        }
        // Because ack_from_uuid is the current user and the payload is no longer an API type,
        // publishMessage marks this publish fire-and-forget.
        publishMessage(topicDTO, originalMessage);
        originalMessage.content = content;
        originalMessage.typedDTO = typedDTO;
    }

    /**
     * Depletes the message, serializes it to JSON and publishes it on the topic's channel with QoS
     * 1 and no retention, using the message UUID as the MQTT message's identity. An API payload
     * decides for itself whether earlier messages with that identity are overwritten; every other
     * payload overwrites them. Non-API payloads are fire-and-forget only when ack_from_uuid is the
     * current user, as with the acks that sendMessageAcknowledgment sends.
     */
    private void publishMessage(TopicDTO topicDTO, MessageDTO outMessageDTO) {
        MessageTypeEnricher.depleteMessageDTO(outMessageDTO);
        String conversationId = TopicModel.getInstance().getTopicChannel(topicDTO);
        String msgBody = JSONUtils.toJson(outMessageDTO);
        MqttMessageDTO mqttMessage = new MqttMessageDTO();
        mqttMessage.topic = conversationId;
        mqttMessage.qos = PubSubTransceiver.QOS_1;
        mqttMessage.message = stringUtils.toBytes(msgBody);
        mqttMessage.retained = PubSubTransceiver.RETAIN_POLICY_NOT_REQUIRED;
        mqttMessage.enclosedObjectUuid = outMessageDTO.message_uuid;

        if (outMessageDTO.typedDTO instanceof MessageTypeImApiDTO) {
            mqttMessage.overwriteMessagesWithSameIdentity = ((MessageTypeImApiDTO) outMessageDTO.typedDTO).overwriteEarlierIdenticalMessage;
        } else {
            mqttMessage.overwriteMessagesWithSameIdentity = true;
            mqttMessage.fireAndForget = outMessageDTO.ack_from_uuid != null &&
                    stringUtils.areXAndYEqual(
                            outMessageDTO.ack_from_uuid,
                            ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid
                    );
        }
        platformFactory.getApplication().newOrGetPubSubTransceiver().publish(mqttMessage);
    }

    /**
     * Works in two steps. On the calling thread, each message leaves the adapter list (a null
     * adapter list is skipped), is marked "D" and deleted, has its still-syncing attachments
     * cancelled and is dropped from the out pool. An AsyncJob then uncaches the messages, deletes
     * their rows by UUID and reloads the topic's inbox. Its finish step does nothing.
     */
    public void deleteAndSyncMessageListAsync(IGenericList<MessageDTO> finalMessageList, IGenericList<MessageDTO> messageAdapterList, TopicDTO topicDTO) {
        for (MessageDTO messageDTO : finalMessageList) {
            if (messageAdapterList != null) {
                messageAdapterList.remove(messageDTO);
            }
        }
        IGenericList idList = platformFactory.newList();
        IGenericList deleteList = platformFactory.newList();
        for (MessageDTO messageDTO : finalMessageList) {
            messageDTO.CRUDOperation = "D";
            messageDTO.message_state = MessageDTO.STATUS_DELETED;
            idList.add(messageDTO.message_uuid);
            deleteList.add(messageDTO);
            // Only attachments in SYNCING are cancelled; queued or failed ones aren't touched
            // here.
            if (messageDTO.typedDTO != null && messageDTO.typedDTO.attachment_list != null) {
                S3FileSyncGateway fileSyncGateway = (S3FileSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);
                for (AttachmentDTO attachmentDTO : messageDTO.typedDTO.attachment_list) {
                    if (attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNCING) {
                        fileSyncGateway.cancelSync(attachmentDTO);
                    }
                }
            }
            // The out-pool entry is matched through an OutMessageDTO built from the same topic and
            // message.
            OutMessagePool.getInstance().remove(new OutMessageDTO(topicDTO, messageDTO));
        }
        new AsyncJob() {
            @Override
            public void execute() {
                MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
                // The cache is cleared before the rows are deleted and the inbox is reloaded for
                // the topic.
                MessageLoader.getInstance().uncacheMessages(deleteList);
                factory.getMessageDAO().deleteRecordByIdList(idList, 0);
                TopicModel.getInstance().loadInboxMessageSynchronously(topicDTO);
            }

            @Override
            public void finish() {

            }
        }.post();
    }

    public void toggleStarStatusAndSyncMessage(MessageDTO messageDTO) {
        IGenericList<MessageDTO> messageList = platformFactory.newList();
        messageList.add(messageDTO);
        toggleStarStatusAndSyncMessageList(messageList);
    }

    /**
     * Each message is marked for update and has personalised_action passed through
     * BitUtil.toggleIn with 1. It is then saved asynchronously and its views are refreshed.
     */
    public void toggleStarStatusAndSyncMessageList(IGenericList<MessageDTO> messageList) {
        MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        for (MessageDTO messageDTO : messageList) {
            messageDTO.CRUDOperation = "U";
            messageDTO.personalised_action = BitUtil.toggleIn(
                    messageDTO.personalised_action,
                    1
            );
            updateMessageInStorageAsync(factory, messageDTO);
            BinderUtil.refreshItemViews(messageDTO);
        }
    }

    /**
     * Toggles the current user's like (mood 1) on a post. The mood list is created with the entry
     * when null, the entry is removed when contains finds it, and it is added otherwise. Ack
     * fields are cleared and the update fields are set to the current user and client, so
     * publishMessage won't treat the message as fire-and-forget. The message goes to
     * OutMessagePool instead of being published here, and its typed payload must be a
     * MessageTypePostDTO.
     */
    public void toggleLikeStatusAndSyncMessage(TopicDTO topicDTO, MessageDTO messageDTO) {
        IGenericList<MessageDTO> messageList = platformFactory.newList();
        messageList.add(messageDTO);
        String member_uuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        MessageMoodDTO messageMoodDTO = new MessageMoodDTO();
        messageMoodDTO.member_uuid = member_uuid;
        messageMoodDTO.mood = 1;
        for (MessageDTO message : messageList) {
            message.CRUDOperation = "U";
            MessageTypePostDTO typedMessage = (MessageTypePostDTO) message.typedDTO;
            if (typedMessage.mood_list == null) {
                typedMessage.mood_list = platformFactory.newList();
                typedMessage.mood_list.add(messageMoodDTO);
            } else if (typedMessage.mood_list.contains(messageMoodDTO)) {
                typedMessage.mood_list.remove(messageMoodDTO);
            } else {
                typedMessage.mood_list.add(messageMoodDTO);
            }
            message.ack_from_uuid = null;
            message.ack_from_client_id = null;
            message.update_from_uuid = member_uuid;
            // Falls back to a fixed placeholder when the transceiver has no client id.
            String clientId = ((PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver()).getClientId();
            if (clientId == null) {
                clientId = "NULL_CLIENT_ID";
            }
            message.update_from_client_id = clientId;
            message.updated_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
            OutMessagePool.getInstance().add(new OutMessageDTO(topicDTO, message));
            BinderUtil.refreshItemViews(message);
        }
    }

    public void toggleArchiveStatusAndSyncMessage(MessageDTO messageDTO) {
        IGenericList<MessageDTO> messageList = platformFactory.newList();
        messageList.add(messageDTO);
        toggleArchiveAndSyncMessageList(messageList);
    }

    /**
     * Swaps state 9 with 11 and state 7 with 10 and stores the changed messages. Messages in any
     * other state are collected and removed from the caller's list after the loop rather than
     * during it, so messageList ends up holding only toggled messages. For example [state 9, state
     * 5] leaves one message, now in state 11. Every message's views are refreshed either way.
     */
    public void toggleArchiveAndSyncMessageList(IGenericList<MessageDTO> messageList) {
        IGenericList<MessageDTO> ignoreMessageList = platformFactory.newList();
        for (MessageDTO messageDTO : messageList) {
            messageDTO.CRUDOperation = "U";
            boolean added = false;
            if (messageDTO.message_state == 11) {
                messageDTO.message_state = 9;
                added = true;
            } else if (messageDTO.message_state == 9) {
                messageDTO.message_state = 11;
                added = true;
            } else if (messageDTO.message_state == 10) {
                messageDTO.message_state = 7;
                added = true;
            } else if (messageDTO.message_state == 7) {
                messageDTO.message_state = 10;
                added = true;
            }
            if (added) {
                updateMessageInStorage(messageDTO , 10);
            } else {
                ignoreMessageList.add(messageDTO);
            }
            BinderUtil.refreshItemViews(messageDTO);
        }
        if (ignoreMessageList.size() > 0) {
            for (MessageDTO ignoredMessage : ignoreMessageList) {
                messageList.remove(ignoredMessage);
            }
        }
    }

    /**
     * Sync states YET_TO_SYNC and SYNCING are cancelled to state 1. States 1 and SYNC_FAILED are
     * resumed to SYNCING and restarted as download or upload by sync_type.
     */
    public void onUserAttachmentAction(AttachmentDTO attachmentDTO, MessageDTO attachmentOfEntity, TopicDTO topicDTO) {
        S3FileSyncGateway fileSyncGateway = (S3FileSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);
        // Both branches set attachmentOfEntity and refresh the views before calling the gateway;
        // any other state, such as SYNCED, changes nothing here.
        if (attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNCING || attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC) {
            //cancel sync
            attachmentDTO.attachmentOfEntity = attachmentOfEntity;
            attachmentDTO.sync_state = 1;
            BinderUtil.refreshItemViews(attachmentDTO);
            fileSyncGateway.cancelSync(attachmentDTO);
        } else if (attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNC_FAILED || attachmentDTO.sync_state == 1) {
            //resume sync
            attachmentDTO.attachmentOfEntity = attachmentOfEntity;
            attachmentDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
            BinderUtil.refreshItemViews(attachmentDTO);
            attachmentDTO.callByUserInteraction = true;
            if (attachmentDTO.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
                fileSyncGateway.fireDownloadAttachment(attachmentDTO);
            } else {
                fileSyncGateway.fireUploadAttachment(attachmentDTO);
            }
        }
        //FIRE MESSAGE IF REQUIRED
        if (attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNCING &&
                attachmentDTO.sync_type == AttachmentDTO.SYNC_TYPE_UPLOAD) {
            // Reached only after a resumed upload. The head and all its parts are requeued in
            // STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD with fire_only_once_for_state reset.
            IGenericList list = platformFactory.newList();
            {
                // attachmentOfEntity is requeued together with every entry of its
                // multipart_message_list, if it has one.
                list.add(attachmentOfEntity);
                if (attachmentOfEntity.multipart_message_list != null) {
                    list.addAll(attachmentOfEntity.multipart_message_list);
                }
            }
            IGenericList<OutMessageDTO> messageList = platformFactory.newList();
            for (MessageDTO messageDTO : (IGenericList<MessageDTO>)list) {
                messageDTO.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD;
                messageDTO.fire_only_once_for_state = 0;
                messageList.add(new OutMessageDTO(topicDTO, messageDTO));
            }
            OutMessagePool.getInstance().addList(messageList);
        }
    }

    /**
     * Removes an attachment and keeps the message group consistent. message_state is captured
     * first because the requeue checks at the end depend on the state before the change. For a
     * multipart message the attachment leaves the head's visible list, the full list in
     * multipartTypedDTO and the part holding it. A part left empty is deleted and the remaining
     * parts are renumbered or resized. The message is then stored, refreshed and requeued if it
     * can now be sent.
     */
    public void onUserDeletedAttachmentAction(AttachmentDTO attachmentDTO, final MessageDTO messageDTO, TopicDTO topicDTO) {
        MessagingDAOFactory factory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        int message_state = messageDTO.message_state;
        MessageTypedDTO typedDTO = messageDTO.typedDTO;
        if (messageDTO.multipart_message_size > 0) {
            if (typedDTO.synchronizedAttachmentList.contains(attachmentDTO)) {
                typedDTO.synchronizedAttachmentList.remove(attachmentDTO);
            }
            // typedDTO now names the full list, so the removal after the multipart block acts on
            // multipartTypedDTO.
            typedDTO = messageDTO.multipartTypedDTO;
        }
        if (messageDTO.multipart_message_size > 0) {
            // A null result means no part holds the attachment, as with the head's own attachment.
            // In that case only the total size shrinks and is copied to every part, with no
            // renumbering.
            MessageDTO messageWithRemovedAttachment = getMultipartPartMessage(messageDTO, attachmentDTO);
            if (messageWithRemovedAttachment != null) {
                messageWithRemovedAttachment.typedDTO.synchronizedAttachmentList.remove(attachmentDTO);
                MessageTypeEnricher.sortAttachmentList(messageWithRemovedAttachment.typedDTO.synchronizedAttachmentList);
                if (messageWithRemovedAttachment.typedDTO.synchronizedAttachmentList.size() == 0) {
                    //adjust indexes of those after this by resaving
                    int index = messageDTO.synchronizedMpmList.indexOf(messageWithRemovedAttachment), nextIndex = index + 1;
                    if (nextIndex < messageDTO.synchronizedMpmList.size()) {
                        final PrimitiveBox<Integer> nextIndexRef = new PrimitiveBox<>();
                        nextIndexRef.value = nextIndex;
                        final PrimitiveBox<Integer> countRef = new PrimitiveBox<>();
                        countRef.value = 0;
                        messageDTO.multipart_message_size--;
                        messageDTO.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
                            @Override
                            public boolean item(Object o) {
                                MessageDTO partMessage = (MessageDTO) o;
                                if (countRef.value >= nextIndexRef.value) {
                                    partMessage.multipart_message_index--;
                                }
                                countRef.value++;
                                partMessage.multipart_message_size = messageDTO.multipart_message_size;
                                MessageTypeEnricher.depleteMessageDTO(partMessage);
                                MessageModel.this.updateMessageInStorageAsync(factory, partMessage);
                                return false;
                            }
                        });
                    } else {
                        //when the last part is removed -> adjust size of those before it
                        if (index == messageDTO.synchronizedMpmList.size() - 1) {
                            messageDTO.multipart_message_size--;
                            messageDTO.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
                                @Override
                                public boolean item(Object o) {
                                    MessageDTO partMessage = (MessageDTO) o;
                                    partMessage.multipart_message_size = messageDTO.multipart_message_size;
                                    MessageTypeEnricher.depleteMessageDTO(partMessage);
                                    MessageModel.this.updateMessageInStorageAsync(factory, partMessage);
                                    return false;
                                }
                            });
                            if (messageDTO.synchronizedMpmList.size() == 1) {
                                messageDTO.multipart_message_size = 0;
                                messageDTO.multipart_message_uuid = null;
                            }
                        }
                    }
                    // The empty part is marked "D" and removed from the list, which is then
                    // resorted. The part is deleted from storage asynchronously, uncached and
                    // dropped from the out pool.
                    messageWithRemovedAttachment.CRUDOperation = "D";
                    messageDTO.synchronizedMpmList.remove(messageWithRemovedAttachment);
                    MessageTypeEnricher.sortMultiPartMessageParts(messageDTO.synchronizedMpmList);
                    factory.getMessageDAO().deleteRecordByIdAsync(messageWithRemovedAttachment.message_uuid, 2);
                    MessageLoader.getInstance().uncacheMessage(messageWithRemovedAttachment);
                    OutMessagePool.getInstance().remove(new OutMessageDTO(topicDTO, messageWithRemovedAttachment));
                } else {
                    // A part that still has attachments was already resorted above and is just
                    // saved.
                    MessageTypeEnricher.depleteMessageDTO(messageWithRemovedAttachment);
                    updateMessageInStorageAsync(factory, messageWithRemovedAttachment);
                }
            } else {
                //adjust size of the remaining messages
                messageDTO.multipart_message_size--;
                messageDTO.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
                    @Override
                    public boolean item(Object o) {
                        MessageDTO partMessage = (MessageDTO) o;
                        partMessage.multipart_message_size = messageDTO.multipart_message_size;
                        MessageTypeEnricher.depleteMessageDTO(partMessage);
                        MessageModel.this.updateMessageInStorageAsync(factory, partMessage);
                        return false;
                    }
                });
            }
        }
        // Removes the attachment from the list that typedDTO names: the full list for a multipart
        // head, the message's own list otherwise.
        typedDTO.synchronizedAttachmentList.remove(attachmentDTO);
        MessageTypeEnricher.depleteMessageDTO(messageDTO);
        updateMessageInStorageAsync(factory, messageDTO);
        BinderUtil.refreshItemViews(messageDTO);
        // An empty attachment list also counts as ready. Messages that were in states 3 to 5 are
        // requeued to publish in STATUS_SEND_WAITING.
        if (isReadyToSend(messageDTO) && (message_state == MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD || message_state == MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION || message_state == MessageDTO.STATUS_SEND_WAITING)) {
            System.out.println("OutDebug : sav handleMessageSyncOnAttachmentDelete ready");
            messageDTO.fire_only_once_for_state = 0;
            messageDTO.message_state = MessageDTO.STATUS_SEND_WAITING;
            OutMessagePool.getInstance().add(new OutMessageDTO(topicDTO, messageDTO));
        } else if (message_state == MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION) {
            final PrimitiveBox<Integer> countRef = new PrimitiveBox<>();
            countRef.value = 0;
            MessageTypedDTO resolvedTypedDTO = /* this will automatically return multipartTypedDTO if headmessage */ getResolvedTypedDTO(messageDTO);
            resolvedTypedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
                @Override
                public boolean item(Object o) {
                    AttachmentDTO candidate = (AttachmentDTO) o;
                    if (candidate.sync_state != 1
                            && candidate.sync_state != AttachmentDTO.SYNC_STATE_SYNC_FAILED) {
                        countRef.value++;
                    }
                    return false;
                }
            });
            int sizeOfAttachmentList = resolvedTypedDTO.synchronizedAttachmentList.size();
            System.out.println("OutDebug : sav isAttachmentMessageDoesNotRequireUserInteraction " + countRef.value + " Vs " + sizeOfAttachmentList);
            if (countRef.value == sizeOfAttachmentList) {
                System.out.println("OutDebug : sav handleMessageSyncOnAttachmentDelete uix");
                messageDTO.fire_only_once_for_state = 0;
                messageDTO.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD;
                OutMessagePool.getInstance().add(new OutMessageDTO(topicDTO, messageDTO));
            }
        }
    }

    /**
     * True only when every attachment in the full list is SYNCED; no attachments also counts as
     * ready.
     */
    final boolean isReadyToSend(MessageDTO messageDTO) {
        final PrimitiveBox<Integer> numberOfAttachmentsReadyToSend = new PrimitiveBox<>();
        numberOfAttachmentsReadyToSend.value = 0;
        MessageTypedDTO resolvedTypedDTO = /* this will automatically return multipartTypedDTO if headmessage */ getResolvedTypedDTO(messageDTO);
        resolvedTypedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {
            @Override
            public boolean item(Object o) {
                AttachmentDTO candidate = (AttachmentDTO) o;
                if (candidate.sync_state == AttachmentDTO.SYNC_STATE_SYNCED) {
                    numberOfAttachmentsReadyToSend.value++;
                }
                return false;
            }
        });
        int sizeOfAttachmentList = resolvedTypedDTO.synchronizedAttachmentList.size();
        System.out.println("OutDebug : sav isAttachmentMessageReadyToSend " + numberOfAttachmentsReadyToSend.value + " Vs " + sizeOfAttachmentList);
        // For a head with three attachments, two SYNCED and one SYNCING, this compares 2 with 3
        // and returns false; an empty list compares 0 with 0 and returns true.
        return numberOfAttachmentsReadyToSend.value == sizeOfAttachmentList;
    }

    /**
     * Forwards each message separately to every topic through forwardMessage.
     */
    public void forwardMessageList(IGenericList<MessageDTO> messageList, IGenericList<TopicDTO> topicList) {
        for (MessageDTO message: messageList) {
            forwardMessage(message, topicList);
        }
    }

    /**
     * Each topic gets its own clone with a new message_uuid and that topic's ids. Saving runs
     * before sending. Types other than IM and post are skipped, and a failed clone stops forwarding
     * to the remaining topics.
     */
    public void forwardMessage(MessageDTO message, IGenericList<TopicDTO> topicList) {
        try {
            for (TopicDTO topicDTO : topicList) {
                MessageDTO forwardedMessage = message.deepClone();
                forwardedMessage.message_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
                forwardedMessage.topic_uuid = topicDTO.topic_uuid;
                forwardedMessage.topic_path = topicDTO.topic_path;
                int message_state = MessageDTO.STATUS_SEND_WAITING;
                // Any attachment puts the clone in waiting-for-upload, so for a post the send step
                // starts uploads instead of publishing.
                if (forwardedMessage.typedDTO.attachment_list != null && forwardedMessage.typedDTO.attachment_list.size() > 0) {
                    message_state = MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD;
                }
                forwardedMessage.message_state = message_state;
                // Dispatch here goes by message_type, not by topic type as in saveMessage.
                if (forwardedMessage.message_type == MessageDTO.MESSAGE_TYPE_POST) {
                    savePostMessage(topicDTO, forwardedMessage);
                    sendPostMessage(topicDTO, forwardedMessage);
                } else if (forwardedMessage.message_type == MessageDTO.MESSAGE_TYPE_IM) {
                    saveInstantMessage(topicDTO, forwardedMessage);
                    sendInstantMessage(topicDTO, forwardedMessage);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the read list on first use. The entry's time is set to read_datetime before the
     * contains check, so the entry passed in is stamped even when an equal one is already listed
     * and it isn't added again.
     */
    final void addToReadList(MessageDTO messageDTO, MessageTypePostDTO messageTypePostDTO, MemberMessageStateDTO memberMessageStateDTO) {
        if (messageTypePostDTO.read_list == null) {
            messageTypePostDTO.read_list = platformFactory.newList();
        }
        memberMessageStateDTO.message_state_time = messageDTO.read_datetime;
        if (!messageTypePostDTO.read_list.contains(memberMessageStateDTO)) {
            messageTypePostDTO.read_list.add(memberMessageStateDTO);
        }
    }

    /**
     * Same as addToReadList for the delivered list, stamped with received_datetime.
     */
    final void addToDeliveredList(MessageDTO messageDTO, MessageTypePostDTO messageTypePostDTO, MemberMessageStateDTO memberMessageStateDTO) {
        if (messageTypePostDTO.delivered_list == null) {
            messageTypePostDTO.delivered_list = platformFactory.newList();
        }
        memberMessageStateDTO.message_state_time = messageDTO.received_datetime;
        if (!messageTypePostDTO.delivered_list.contains(memberMessageStateDTO)) {
            messageTypePostDTO.delivered_list.add(memberMessageStateDTO);
        }
    }

    /**
     * The loader caches the messages a chat list shows (instant, post and system messages) in
     * every state past typing; API messages stay out.
     */
    final boolean isCacheable(MessageDTO messageDTO) {
        return messageDTO != null
                && messageDTO.message_type <= MessageDTO.MESSAGE_TYPE_SYSTEM
                && messageDTO.message_state > MessageDTO.STATUS_TYPING
                && (messageDTO.typedDTO == null || !messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class));
    }

    /**
     * A single message is copied as its bare body. Otherwise, each message adds a line of the form
     * "[ time ]  sender : body" ending in a newline, using the mobile number as sender when
     * present and the email otherwise; an empty list takes this path and yields an empty builder.
     * Non-IM payloads are read as posts, so each typed DTO must be one of the two.
     */
    public IStringBuilder prepareSimpleTopicCopyData(IGenericList<MessageDTO> messageList) {
        IStringBuilder builder = platformFactory.newStringBuilder();
        if (messageList.size() == 1) {
            builder.appendString(
                    messageList.get(0).message_type == MessageDTO.MESSAGE_TYPE_IM ?
                            ((MessageTypeImDTO)messageList.get(0).typedDTO).body :
                            ((MessageTypePostDTO)messageList.get(0).typedDTO).body
            );
        } else {
            AbsoluteOrRelativeDateFormatter dateFormatter = new AbsoluteOrRelativeDateFormatter();
            for(Iterator iterator = messageList.iterator(); iterator.hasNext();) {
                MessageDTO message = (MessageDTO)iterator.next();
                builder.appendString("[ " + dateFormatter.format(message.received_datetime) + " ]  ");
                if (message.from_mobile != null) {
                    builder.appendString(message.from_mobile);
                } else {
                    builder.appendString(message.from_email);
                }
                if (message.message_type == MessageDTO.MESSAGE_TYPE_IM) {
                    builder.appendString(" : " +  ((MessageTypeImDTO)message.typedDTO).body + "\n");
                } else {
                    builder.appendString(" : " +  ((MessageTypePostDTO)message.typedDTO).body + "\n");
                }
            }
        }
        return builder;
    }

    /**
     * Marks a post read on an IO job; markMessageRead does the work.
     */
    public void sendPostMessageReadAsync(TopicDTO topicDTO, MessageDTO messageDTO) {
        new PostMessageReadJob(topicDTO, messageDTO).post();
    }

    /**
     * Sets the read state and time, then acknowledges with updateLocal true, so the message and
     * its inbox entry are stored before the ack is published. If the notification key in the
     * key-value store names this message, the key is removed and any notifications are cleared.
     */
    private void markMessageRead(TopicDTO topicDTO, MessageDTO chatMessageDTO) {
        chatMessageDTO.message_state = MessageDTO.STATUS_READ;
        chatMessageDTO.read_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
        MessageModel.getInstance().sendMessageAcknowledgment(topicDTO, chatMessageDTO, true);
        String flag_NOTIFICATION_MESSAGE_UUID = "flag_NOTIFICATION_MESSAGE_UUID";
        String key_message_id = KeyValueStore.getInstance().getString(flag_NOTIFICATION_MESSAGE_UUID, null);
        if (stringUtils.areXAndYEqual(key_message_id, chatMessageDTO.message_uuid)) {
            KeyValueStore.getInstance().remove(flag_NOTIFICATION_MESSAGE_UUID);
            platformFactory.getApplication().removeNotificationsIfAny();
        }
    }

    /**
     * The job first updates the parent's latest read comment and then marks the chat message read.
     */
    public void sendChatMessageReadAsync(TopicDTO topicDTO, MessageDTO parentMessageDTO, MessageDTO chatMessageDTO) {
        new ChatMessageReadJob(topicDTO, parentMessageDTO, chatMessageDTO).post();
    }

    /**
     * Runs updateLatestReadComment on an IO job with the given arguments.
     */
    public void saveParentMessageWithLatestCommentChangeAsync(MessageDTO messagePostDTO, MessageDTO chatMessageDTO, boolean exclusiveOfUnreadStats) {
        new ParentCommentUpdateJob(messagePostDTO, chatMessageDTO, exclusiveOfUnreadStats).post();
    }

    /**
     * A null parent does nothing, and the parent's typed payload must be a post. A chat message
     * newer than the recorded read time becomes the latest read comment with zero unread comments,
     * and with exclusiveOfUnreadStats set any chat message does. A null chat message clears the
     * record. For example, a recorded time of 100 and a chat created at 90 change nothing unless
     * the flag is set. Each change is depleted and stored synchronously.
     */
    private void updateLatestReadComment(MessageDTO messagePostDTO, MessageDTO chatMessageDTO, boolean exclusiveOfUnreadStats) {
        if (messagePostDTO != null) {
            MessageTypePostDTO typedMessagePostDTO = (MessageTypePostDTO) messagePostDTO.typedDTO;
            if (chatMessageDTO != null && ((typedMessagePostDTO.latest_read_comment_time < chatMessageDTO.created_datetime) || exclusiveOfUnreadStats)) {
                typedMessagePostDTO.latest_read_comment_uuid = chatMessageDTO.message_uuid;
                typedMessagePostDTO.latest_read_comment_time = chatMessageDTO.created_datetime;
                typedMessagePostDTO.unread_comment_count = 0;
                MessageTypeEnricher.depleteMessageDTO(messagePostDTO);
                updateMessageInStorage(messagePostDTO , 10);
            } else if (chatMessageDTO == null){
                typedMessagePostDTO.latest_read_comment_uuid = null;
                typedMessagePostDTO.latest_read_comment_time = 0;
                typedMessagePostDTO.unread_comment_count = 0;
                MessageTypeEnricher.depleteMessageDTO(messagePostDTO);
                updateMessageInStorage(messagePostDTO , 10);
            }
        }
    }

    /**
     * Writes the row synchronously, then stores the message in the loader's cache with
     * transactionState, and returns the DAO's status; every caller in this class passes 10.
     */
    public int updateMessageInStorage(MessageDTO messageDTO, int transactionState) {
        int status = ((MessagingDAOFactory) platformFactory.getDAOFactory())
                        .getMessageDAO().updateRecord(
                                messageDTO,
                                2
                        );
        MessageLoader.getInstance().storeMessageWithState(messageDTO, transactionState);
        return status;
    }

    /**
     * Asynchronous counterpart: the DAO write is queued and the cache is updated without a
     * transaction state.
     */
    public void updateMessageInStorageAsync(MessagingDAOFactory factory, MessageDTO messageDTO) {
        factory.getMessageDAO().updateRecordAsync(messageDTO, 2);
        MessageLoader.getInstance().storeMessage(messageDTO);
    }

    /**
     * Builds a debug label: the multipart tag if set, otherwise the body or subject. A part with
     * no text gets "index of size -> head preview", computed recursively from the head, and the
     * state label is appended in parentheses. A null message or typed payload gives an empty
     * string.
     */
    public String getPreview(MessageDTO messageDTO) {
        String preview = "";
        if (messageDTO != null && messageDTO.typedDTO != null) {
            if (messageDTO.multipartTag != null) {
                preview = messageDTO.multipartTag;
            } else {
                if (messageDTO.typedDTO.isInstanceOf(MessageTypeImDTO.class)) {
                    preview = ((MessageTypeImDTO) messageDTO.typedDTO).body;
                } else if (messageDTO.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {
                    preview = ((MessageTypePostDTO) messageDTO.typedDTO).subject;
                }
            }
            if (stringUtils.isNullOrEmpty(preview) && messageDTO.multipart_message_index > 0) {
                preview = messageDTO.multipart_message_index + " of " + messageDTO.multipart_message_size + " -> " + getPreview(messageDTO.multipart_head_message);
            }
            MessageDTO headMessage = isMultipartHeadMessage(messageDTO) ? messageDTO : messageDTO.multipart_head_message;
            preview += "(" + MessageDTO.getStateLabel(messageDTO.message_state) + ")";
        }
        return preview;
    }

    /**
     * Returns the raw body of an instant message or the subject of a post, and an empty string for
     * any other payload or a null message.
     */
    public String getPreviewPayload(MessageDTO messageDTO) {
        String preview = "";
        if (messageDTO != null && messageDTO.typedDTO != null) {
            if (messageDTO.typedDTO.isInstanceOf(MessageTypeImDTO.class)) {
                preview = ((MessageTypeImDTO) messageDTO.typedDTO).body;
            } else if (messageDTO.typedDTO.isInstanceOf(MessageTypePostDTO.class)) {
                preview = ((MessageTypePostDTO) messageDTO.typedDTO).subject;
            }
        }
        return preview;
    }


    /**
     * System and API types are not regular.
     */
    static boolean isRegularMessageType(MessageDTO messageDTO) {
        return messageDTO.message_type != MessageDTO.MESSAGE_TYPE_IM_API && messageDTO.message_type != MessageDTO.MESSAGE_TYPE_SYSTEM;
    }

    /**
     * Forwardable from STATUS_SEND_WAITING upward and only when every attachment is ready.
     */
    public boolean isMessageValidForwardType(MessageDTO messageDTO) {
        return messageDTO.message_state >= MessageDTO.STATUS_SEND_WAITING && isReadyToSend(messageDTO);
    }

    /**
     * This job and the two below capture their arguments in fields and run the matching private
     * method when the job executes.
     */
    private final class PostMessageReadJob extends IOAsyncJob {
        private TopicDTO topicDTO;
        private MessageDTO chatMessageDTO;

        PostMessageReadJob(TopicDTO topicDTO, MessageDTO chatMessageDTO) {
            this.topicDTO = topicDTO;
            this.chatMessageDTO = chatMessageDTO;
        }

        @Override
        public void execute() {
            MessageModel.this.markMessageRead(topicDTO, chatMessageDTO);
        }
    }

    private final class ChatMessageReadJob extends IOAsyncJob {

        private TopicDTO topicDTO;
        private MessageDTO parentMessageDTO;
        private MessageDTO chatMessageDTO;

        ChatMessageReadJob(TopicDTO topicDTO, MessageDTO parentMessageDTO, MessageDTO chatMessageDTO) {
            this.topicDTO = topicDTO;
            this.parentMessageDTO = parentMessageDTO;
            this.chatMessageDTO = chatMessageDTO;
        }

        @Override
        public void execute() {
            // The parent's read marker is stored before the chat message is acknowledged.
            MessageModel.getInstance().updateLatestReadComment(parentMessageDTO, chatMessageDTO, false);
            markMessageRead(topicDTO, chatMessageDTO);
        }
    }

    private final class ParentCommentUpdateJob extends IOAsyncJob {

        private MessageDTO parentMessageDTO;
        private MessageDTO chatMessageDTO;
        private boolean exclusiveOfUnreadStats;

        ParentCommentUpdateJob(MessageDTO parentMessageDTO, MessageDTO chatMessageDTO, boolean exclusiveOfUnreadStats) {
            this.parentMessageDTO = parentMessageDTO;
            this.chatMessageDTO = chatMessageDTO;
            this.exclusiveOfUnreadStats = exclusiveOfUnreadStats;
        }

        @Override
        public void execute() {
            updateLatestReadComment(parentMessageDTO, chatMessageDTO, exclusiveOfUnreadStats);
        }
    }
}
