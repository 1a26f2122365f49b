package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.InboxDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.TopicEnricher;

/**
 * Stores a page of message history fetched over HTTP. Each message takes the storage path of an
 * arrived message, all in one loader transaction; each topic's inbox then moves to its newest
 * message and counts the other members' messages as unread. No notification or ack goes out for
 * history.
 */
final class HistoryMessageProcessor extends VanilaObject {

    private long sessionStartTime;
    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;

    HistoryMessageProcessor(long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
        this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = platformFactory.getStringUtils();
    }

    /**
     * knownTopicPaths are the requested topics the server reported messages for, unknownTopicPaths
     * those it had nothing on. Parents are stored before replies, so no reply of the page counts as
     * an orphan.
     */
    final void processHistory(IGenericList<String> knownTopicPaths, IGenericList<String> unknownTopicPaths,
                              IGenericList<MessageDTO> messages, IMqttMessageIOListener listener) {
        MessagingDAOFactory daoFactory = (MessagingDAOFactory) platformFactory.getDAOFactory();
        ArrivedMessageProcessor storage = new ArrivedMessageProcessor(true, sessionStartTime);
        ConversationContext context = ActiveSessionManager.getInstance().getCurrentContext();
        MemberDTO user = context.user;

        IGenericMap<String, MessageDTO> newestByTopic = platformFactory.newMap();
        IGenericMap<String, Integer> unreadByTopic = platformFactory.newMap();
        boolean transactionStarted = false;

        for (int pass = 0; pass < 2; pass++) {
            for (MessageDTO message : messages) {
                // parents in the first pass, replies in the second
                if (message == null || message.message_uuid == null || (message.parent_message_uuid == null) != (pass == 0)) continue;
                MessageMigrator.migrate(message, listener);
                if (message.content == null || message.typedDTO == null || message.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) continue;
                // typing states are live only
                if (message.message_state == 0 || message.message_state == 1 || message.message_state == 4) continue;

                MessageDTO record = daoFactory.getMessageDAO().getRecord(message.message_uuid, 2);
                if (storage.isDuplicateMessage(message, record)) continue;

                // a message to the user's own topic belongs to the chat with its sender
                if (stringUtils.areXAndYEqual(user.member_uuid, message.topic_uuid)) {
                    message.topic_uuid = message.from_uuid;
                    message.topic_path = "chat/user/" + message.from_uuid + "/inbox";
                }
                storage.sanitizeMessageAttachments(message);

                int policy = transactionStarted ? MessageLoader.PART_OF_TRANSACTION : MessageLoader.START_TRANSACTION;
                transactionStarted = true;
                if (!storage.storeNewMessage(message, daoFactory, policy) || message.multipart_message_index > 0) continue;

                MessageDTO newest = newestByTopic.get(message.topic_uuid);
                if (newest == null || newest.created_datetime < message.created_datetime) {
                    newestByTopic.put(message.topic_uuid, message);
                }
                boolean fromUser = stringUtils.areXAndYEqual(message.from_uuid, user.member_uuid);
                if (!fromUser && (!ActiveSessionManager.getInstance().belongsToCurrentContext(message) || context.allowNotificationsInContext)) {
                    Integer unread = unreadByTopic.get(message.topic_uuid);
                    unreadByTopic.put(message.topic_uuid, (unread == null ? 0 : unread) + 1);
                }

                MqttMessageDTO mqttMessage = new MqttMessageDTO();
                mqttMessage.topic = message.topic_path;
                mqttMessage.enclosedObjectUuid = message.message_uuid;
                listener.onMessageArrived(mqttMessage, message, true);
            }
        }

        if (transactionStarted) {
            MessageLoader.getInstance().applyTransactionState("History_Commit", MessageLoader.COMMIT_TRANSACTION);
        }

        for (String topicUuid : newestByTopic.getKeys()) {
            updateInbox(newestByTopic.get(topicUuid), unreadByTopic.get(topicUuid), daoFactory, listener);
        }

        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("HistoryFetchDebug : stored history for " + newestByTopic.size() + " topics");
        }
        try {
            platformFactory.getEventBus().publish(new MqttViaHttpInQProcessingEvent(MqttViaHttpInQProcessingEvent.STATE_COMPLETED, knownTopicPaths, unknownTopicPaths));
        } catch (VanilaException ve) {
            ve.printStackTrace();
        }
        MessageLoader.getInstance().onHistorySyncComplete();
    }

    /**
     * The newest message of the page becomes the inbox entry only when the inbox holds nothing
     * newer; the page's unread messages are added to the count either way.
     */
    private void updateInbox(MessageDTO newest, Integer unread, MessagingDAOFactory daoFactory, IMqttMessageIOListener listener) {
        TopicDTO topic = listener.getTopicByDeepSearch(newest.topic_uuid);
        if (topic == null) return;

        InboxDAO inboxDAO = daoFactory.getInboxDAO();
        MessageDTO entry = inboxDAO.getRecord(topic.topic_uuid, topic.topic_path);
        if (entry == null || entry.created_datetime < newest.created_datetime) {
            entry = TopicModel.getInstance().buildInboxEntry(newest, daoFactory, inboxDAO, topic);
            if (entry == null) return;
        }
        if (unread != null) entry.topic_message_unread_count += unread;
        inboxDAO.updateRecord(entry);

        TopicEnricher.enrichLatestMessage(topic, entry);
        TopicModel.getInstance().refreshCurrentContextTopic(topic);
        OutMessagePool.getInstance().updateTopic(topic);
    }
}
