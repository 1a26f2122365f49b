/*
 * Applies a delivery acknowledgment received over MQTT to the stored message, then, unless the
 * event is muted, refreshes the inbox entry and passes the message on. processDelivered converts
 * the MQTT payload with MessageModel, filters it by state, rereads the stored record, marks it
 * delivered and writes it back. For a full message that the given user did not acknowledge, it
 * updates the inbox row and topic. It then serializes the updated record into the MQTT message and
 * hands it to the listener or, when there is none, to the event bus.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.InboxDAO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.TopicEnricher;

/**
 * Processes a delivered/acknowledgment MQTT message, applies it to the DAO,
 * and republishes it.
 */
final class DeliveredMessageProcessor {

    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;

    DeliveredMessageProcessor() {
        this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = platformFactory.getStringUtils();
    }

    /**
     * fromUserUuid is compared with the ack sender. iioListener may be null, and then the inbox
     * step is skipped and the message is published on the event bus.
     */
    public final void processDelivered(MqttMessageDTO mqttMessageDTO, IMqttMessageIOListener iioListener, String fromUserUuid) {

        MessageDTO messageDTO = MessageModel.getInstance().toMessageDTO(mqttMessageDTO);

        // The call goes on only for states above 1 other than 4 with no ack_from_uuid. For
        // example, state 1, state 4 or any set ack_from_uuid ends the call here.
        if (!((messageDTO.message_state > 1) && (messageDTO.message_state != 4)
                && (messageDTO.ack_from_uuid == null))) {

            if (isDebugEnabled() == true) {
                System.out.println("MqttDebug : MessageIO : DeliveredMessageProcessor.informative terminate " + messageDTO);
            }
            return;
        }

        MessagingDAOFactory messagingDAOFactory = (MessagingDAOFactory)platformFactory.getDAOFactory();
        MessageDTO dbMessageDTO = null;

        dbMessageDTO = messagingDAOFactory.
                getMessageDAO().getRecord(messageDTO.message_uuid, 2);

        // This method writes STATUS_DELIVERED, so a stored state above STATUS_SENT means the
        // delivery was already applied and a repeat stops here.
        if ((dbMessageDTO != null) && (dbMessageDTO.message_state > MessageDTO.STATUS_SENT)) {
            if (isDebugEnabled() == true) {
                System.out.println("MqttDebug : MessageIO : DeliveredMessageProcessor.duplicate terminate.. " + messageDTO);
            }
            return;
        }

        // Messages whose typedDTO is a MessageTypeImApiDTO are not updated and end the call.
        if (messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class) == false) {
            //always fetch latest version of record before updating
            dbMessageDTO = messagingDAOFactory.
                    getMessageDAO().getRecord(messageDTO.message_uuid, 2);

            // A missing stored record also ends the call, so dbMessageDTO is non-null after this
            // block.
            if (dbMessageDTO != null) {
                dbMessageDTO.CRUDOperation = "U";
                dbMessageDTO.message_state = MessageDTO.STATUS_DELIVERED;
                dbMessageDTO.delivered_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
                dbMessageDTO.multipartTag = "delivered - " + MessageModel.getInstance().getPreview(dbMessageDTO);
                MessageModel.getInstance().updateMessageInStorage(dbMessageDTO, 10);
            }
            else {
                return;
            }
        }
        else {
            return;
        }

        // Either check below can mute the inbox update and the republish; the stored update above
        // has already been written either way.
        boolean suppressEvent = false;

        /* user acknowledged sent message ignore */
        if (stringUtils.areXAndYEqual(messageDTO.ack_from_uuid, fromUserUuid) == true) {
            suppressEvent = true;
            if (isDebugEnabled() == true) {
                System.out.println("MqttDebug : user acknowledged sent message ignored");
            }
        }

        /* do not touch events which are not full message */
        if (messageDTO.multipart_message_index > 0) {
            suppressEvent = true;
        }

        /* if message is not live or in same topic, do not notify */
        if (suppressEvent == false) {
            // notifyLive only decides whether the topic is set on the current context and the
            // change event is published. The inbox row and the pool are updated either way.
            boolean notifyLive = ActiveSessionManager.getInstance().
                    belongsToCurrentContext(messageDTO);

            /* if an update is received on same topic, fetch latest message and update local store and inbox */
            if (dbMessageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class) == false) {

                dbMessageDTO.updatesInbox = true;

                InboxDAO inboxDao = messagingDAOFactory.
                        getInboxDAO();

                // The topic lookup needs the listener; without one, the inbox update is skipped.
                TopicDTO topicDTO = (iioListener != null)
                        ? iioListener.getTopicByDeepSearch(dbMessageDTO.topic_uuid) : null;

                if (topicDTO != null) {
                    MessageDTO existingInboxMessage = TopicModel.getInstance().getInboxMessage(dbMessageDTO,
                            messagingDAOFactory, inboxDao, topicDTO);

                    if (existingInboxMessage != null) {
                        // The unread count is copied from the inbox row into the record, and the
                        // inbox row takes the record's created and received times.
                        dbMessageDTO.topic_message_unread_count = existingInboxMessage.topic_message_unread_count;

                        TopicModel.getInstance().printInboxCount(dbMessageDTO.topic_path, dbMessageDTO,
                                "DeliveredMessageProcessor.updateInbox");
                        existingInboxMessage.created_datetime = dbMessageDTO.created_datetime;
                        existingInboxMessage.received_datetime = dbMessageDTO.received_datetime;

                        inboxDao.updateRecord(existingInboxMessage);

                        ConversationContext currentContext = ActiveSessionManager.getInstance().getCurrentContext();
                        //user related updates
                        TopicDTO topicDTOUnread = iioListener.getTopicByDeepSearch(existingInboxMessage.topic_uuid);

                        if (topicDTOUnread != null) {
                            TopicEnricher.enrichLatestMessage(topicDTOUnread, existingInboxMessage);

                            if (notifyLive == true) {
                                currentContext.withTopic(topicDTOUnread);

                                platformFactory.getEventBus().publish(new ContextualTopicChangedEvent(topicDTOUnread, ContextualTopicChangedEvent.CHANGE_TYPE_LATEST_MESSAGE));
                            }

                            OutMessagePool.getInstance().updateTopic(topicDTOUnread);
                        }
                    }
                }
            }

            // The MQTT payload is replaced by the JSON of the updated record, so receivers see the
            // delivered state and time.
            String json = JSONUtils.toJson(dbMessageDTO);
            mqttMessageDTO.message = stringUtils.toBytes(json);

            if (iioListener != null) {
                iioListener.onMessageDelivered(mqttMessageDTO, dbMessageDTO);
            }
            else {
                platformFactory.getEventBus().publish(mqttMessageDTO);
            }
        }
    }

    private boolean isDebugEnabled() {
        return platformFactory.getBuildInfo().isDebugBuild();
    }
}
