/*
 * Turns outgoing MQTT messages that the server has confirmed into stored sent messages: for each
 * one it marks the stored copy as STATUS_SENT, updates the topic's inbox entry and latest message,
 * then hands the refreshed record to the listener or the event bus. Repeated deliveries, API
 * messages, messages with no stored copy and later parts of multipart messages are skipped. The
 * listener supplies topic lookups by deep search; without one the inbox step is skipped and the
 * MQTT message is published on the event bus instead.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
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

final class SendingMessageProcessor {

    private IMobilePlatformFactory mobilePlatformFactory;
    private IStringUtils stringUtils;

    SendingMessageProcessor() {
        this.mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = this.mobilePlatformFactory.getStringUtils();
    }

    public final void processSentMessages(IGenericList<MqttMessageDTO> mqttMessages, IMqttMessageIOListener listener, String currentUserUuid) {
        for( MqttMessageDTO mqttMessageDTO : mqttMessages ) {
            MessageModel.getInstance();
            MessageDTO sentMessage = MessageModel.toMessageDTO(mqttMessageDTO);

            // Only messages with a state above 1, other than 4, and with no ack_from_uuid are
            // processed; the rest are left as they are.
            if (sentMessage.message_state > 1 && sentMessage.message_state != 4 && sentMessage.ack_from_uuid == null) {
                MessagingDAOFactory daoFactory = (MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory();
                MessageDTO messageDTO = daoFactory.getMessageDAO().getRecord(sentMessage.message_uuid, 2);
                // STATUS_SENT is written below, so a stored state above STATUS_SEND_WAITING means
                // this message was already processed and the repeated delivery is skipped.
                boolean duplicateEvent = messageDTO != null && messageDTO.message_state > MessageDTO.STATUS_SEND_WAITING;
                if( duplicateEvent ) {
                    if( this.mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
                        System.out.println("MqttDebug : ignoring duplicate send message processing.. " + sentMessage);
                    }
                    continue;
                }

                MessageDTO outMessageDTO = null;
                if (!sentMessage.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) {        // do not let api messages affect sent messages
                    MessageDTO storedMessageDTO = daoFactory.getMessageDAO().getRecord(sentMessage.message_uuid, 2);
                    if( storedMessageDTO != null ) {
                        storedMessageDTO.CRUDOperation = "U";
                        storedMessageDTO.message_state = MessageDTO.STATUS_SENT;
                        storedMessageDTO.multipartTag = "sent - "+ MessageModel.getInstance().getPreview(storedMessageDTO);
                        // Marks the stored copy sent and records a preview in multipartTag before
                        // saving it.
                        MessageModel.getInstance().updateMessageInStorage(storedMessageDTO, 10);

                        outMessageDTO = storedMessageDTO;
                    }
                }

                // API messages and messages with no stored copy stop here, with no inbox update or
                // notification.
                if (outMessageDTO == null) continue;

                boolean ignoreAcknowledgedMessages = this.stringUtils.areXAndYEqual(sentMessage.ack_from_uuid, currentUserUuid);
                if (ignoreAcknowledgedMessages) {

                    if( this.mobilePlatformFactory.getBuildInfo().isDebugBuild() ) {
                        System.out.println("MqttDebug : user acknowledged sent message ignored");
                    }
                    continue;
                }

                // Only the first part of a multipart message updates the inbox and notifies.
                if (sentMessage.multipart_message_index > 0) continue;

                // Checked on the updated record, before the inbox step changes the topic.
                boolean withinActiveContext = ActiveSessionManager.getInstance().belongsToCurrentContext(outMessageDTO);

                if ( !outMessageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class) ) {
                    outMessageDTO.updatesInbox = true;
                    InboxDAO inboxDAO = daoFactory.getInboxDAO();

                    TopicDTO topicDTO = listener != null ? listener.getTopicByDeepSearch(outMessageDTO.topic_uuid) : null;
                    if( topicDTO != null ) {
                        TopicModel.getInstance();
                        MessageDTO inboxMessageDTO = TopicModel.prepareInboxMessage(outMessageDTO, daoFactory, inboxDAO, topicDTO);
                        if( inboxMessageDTO != null ) {
                            // The unread count is copied onto the sent message, while the inbox
                            // row takes the sent message's creation and receive times.
                            outMessageDTO.topic_message_unread_count = inboxMessageDTO.topic_message_unread_count;
                            TopicModel.getInstance().printInboxCount(outMessageDTO.topic_path, outMessageDTO, "SendingMessageProcessor.updateInbox");
                            inboxMessageDTO.created_datetime = outMessageDTO.created_datetime;
                            inboxMessageDTO.received_datetime = outMessageDTO.received_datetime;

                            inboxDAO.updateRecord(inboxMessageDTO);

                            ConversationContext currentContext = ActiveSessionManager.getInstance().getCurrentContext();
                            // listener is non-null here, since topicDTO could only be found
                            // through it.
                            topicDTO = listener.getTopicByDeepSearch(inboxMessageDTO.topic_uuid);
                            if( topicDTO != null ) {
                                // update latestMessage of the topic
                                TopicEnricher.enrichLatestMessage(topicDTO, inboxMessageDTO);
                                if ( withinActiveContext ) {
                                    currentContext.withTopic(topicDTO);
                                    // Only the open conversation gets the topic swapped in and an
                                    // event of type CHANGE_TYPE_LATEST_MESSAGE.
                                    this.mobilePlatformFactory.getEventBus().publish(new ContextualTopicChangedEvent(topicDTO, ContextualTopicChangedEvent.CHANGE_TYPE_LATEST_MESSAGE));
                                }
                                // Runs for every topic found, whether or not it is the open
                                // conversation.
                                OutMessagePool.getInstance().updateTopic(topicDTO);
                            }
                        }
                    }
                }

                // The MQTT payload is replaced with the JSON of the stored record, so receivers
                // see the STATUS_SENT state and inbox fields.
                String json = JSONUtils.toJson(outMessageDTO);
                mqttMessageDTO.message = this.stringUtils.toBytes(json);

                if( listener != null ) listener.onMessageSent(mqttMessageDTO, outMessageDTO);
                else this.mobilePlatformFactory.getEventBus().publish(mqttMessageDTO);
            }
        }
    }
}
