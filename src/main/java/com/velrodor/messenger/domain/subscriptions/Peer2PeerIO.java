/*
 * Sends and receives peer-to-peer API messages over MQTT. Outgoing member-state and topic payloads
 * are serialized to JSON and wrapped in an IM_API MessageDTO stamped with the current user's
 * identity and any send-as role. Each is then either published to a recipient member's API topic
 * through MessageModel or queued into OutMessagePool for the user's own topic. Incoming messages
 * reach handleArrivedMessage through the IMqttMessageIOListener callbacks: broker connect and
 * disconnect notices go to the member state processor, and IM_API payloads are decoded by
 * typeClass, dispatched, deleted from the message DAO and announced on the event bus. Other
 * messages go to the new-message processing models. The only instance state is the platform
 * factory and string utils captured at construction; models and processors are looked up through
 * MessengerFactory on each call.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientConnectedDTO;
import com.tortalia.mobile.sync.dtos.MqttRemoteClientDisconnectedDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.IMqttMessageIOListener;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.domain.OutMessagePool;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.dtos.UserRoleDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

public class Peer2PeerIO extends VanilaObject implements IMqttMessageIOListener {
    /**
     * Used as both the request type and the contained-object id on events from
     * publishApiMessageEvent, so subscribers can pick out API message results by this single
     * value.
     */
    public static final String REQUEST_TYPE_API_MESSAGE = "API_MESSAGE";

    /**
     * Fetched once in the constructor; all list, time, UUID, event bus, application and DAO access
     * in this class goes through it.
     */
    protected IMobilePlatformFactory mMobilePlatformFactory;
    protected IStringUtils mStringUtils;

    /**
     * The locator must already hold a platform factory, because getStringUtils is called on its
     * result straight away.
     */
    protected Peer2PeerIO() {
        mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        mStringUtils = mMobilePlatformFactory.getStringUtils();
    }

    /**
     * Read fresh on each call, so a user change takes effect at once; it serves as the sender uuid
     * in built states and as the test for the user's own echoed messages.
     */
    protected String getUserUuid() {
        return MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
    }

    protected ChannelModel getChannelModel() {
        return MessengerFactory.getInstance().getChannelModel();
    }

    /**
     * Gates all the MqttDebug console output in this class.
     */
    protected boolean isDebugBuild() {
        return mMobilePlatformFactory.getBuildInfo().isDebugBuild();
    }

    //STATE
    public void sendUserOnboardedEvent(IGenericList<MemberDTO> onboardedTopicList) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendUserOnboardedEvent");

        // A null or empty list sends nothing. One ONBOARDED state object is built and reused for
        // every member; publishMemberStates overwrites its receiver fields before serializing, so
        // each member still gets JSON with its own domain data.
        if (onboardedTopicList == null || onboardedTopicList.size() == 0) return;
        MemberStateDTO memberStateDTO = buildMemberState(MemberStateDTO.STATE_ONBOARDED, false);
        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();

        for (MemberDTO memberDTO : onboardedTopicList) {
            // A member unsubscribed from only one of followers or following still receives the
            // state.
            if (isMemberExcluded(memberModel, memberDTO)) continue;
            // Passes true, so each of these messages asks to overwrite an earlier identical one.
            publishMemberStates(memberDTO, memberStateDTO, true);
        }
    }

    public void sendUserCameOnlineEvent(IGenericList<MemberDTO> subscribedMemberList) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendUserCameOnlineEvent");

        // Same flow as sendUserOnboardedEvent; only the state value, ONLINE, differs.
        if (subscribedMemberList == null || subscribedMemberList.size() == 0) return;

        MemberStateDTO memberStateDTO = buildMemberState(MemberStateDTO.STATE_ONLINE, false);
        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();

        for (MemberDTO memberDTO : subscribedMemberList) {
            if (isMemberExcluded(memberModel, memberDTO)) continue;
            publishMemberStates(memberDTO, memberStateDTO, true);
        }
    }

    /**
     * Sends ONLINE with the acknowledgement flag set, asking to overwrite an earlier identical
     * message.
     */
    final void sendOnlineAckEvent(MemberDTO memberDTO) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendOnlineAckEvent");

        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();

        // The exclusion test runs before the member's state list is loaded, while
        // sendReverseAcknowledgement loads the list first.
        if (isMemberExcluded(memberModel, memberDTO)) return;

        // Called before publishing, which reads memberDTO.member_state_list to fill the receiver
        // domain fields.
        memberModel.loadMemberStateList(memberDTO);
        // Both flags are true here, while sendMemberState passes false for both.
        sendMemberStateWithAck(memberDTO, MemberStateDTO.STATE_ONLINE, true, true);
    }

    final void sendMemberState(MemberDTO memberDTO, int memberState) {
        // Domain type NONE, no ack, no overwrite. Nothing loads the member's state list here, so
        // memberDTO.member_state_list must already be set for publishMemberStates to iterate.
        sendMemberStateWithAck(memberDTO, memberState, false, false);
    }

    final void sendMemberDomainState(MemberDTO memberDTO, int domainTopicType, int memberState) {
        // Unlike sendMemberState, the state carries the given domain topic type, and stateAck is
        // left at its default because the domain builder never sets it.
        MemberStateDTO memberStateDTO = buildDomainMemberState(domainTopicType, memberState);
        publishMemberStates(memberDTO, memberStateDTO, false);
    }

    final void sendReverseAcknowledgement(MemberDTO memberDTO) {
        if (isDebugBuild()) {
            System.out.println("MqttDebug : sendReverseAcknowledgement - " + memberDTO.member_display_name);
        }
        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();
        // Loaded before the blocked and unsubscribed checks, so both see the freshly loaded state
        // list.
        memberModel.loadMemberStateList(memberDTO);
        if (memberModel.isMemberBlocked(memberDTO) || memberModel.isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING))
            return;
        // Followers with AWAITING_FOR_REVERSE_ACK; skipped if blocked or unsubscribed from
        // following.
        MemberStateDTO memberStateDTO = buildDomainMemberState(ChannelModel.TOPIC_TYPE_FOLLOWERS, MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK);
        publishMemberStates(memberDTO, memberStateDTO, false);
    }

    protected void sendDomainStateEvent(int memberState, int unsubscribedTopicType, int domainTopicType,
                                     IGenericList<MemberDTO> subscribedMemberList, boolean overwriteEarlierIdenticalMessage) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendDomainStateEvent");

        // The state is built and serialized once before the loop, so every recipient gets
        // identical JSON; unlike publishMemberStates, no receiver domain lists are attached.
        MemberStateDTO memberStateDTO = buildDomainMemberState(domainTopicType, memberState);
        String json = JSONUtils.toJson(memberStateDTO);
        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();
        // The parameter unsubscribedTopicType chooses which subscription the filter checks,
        // independent of the domain type carried in the state.
        for (MemberDTO memberDTO : subscribedMemberList) {
            // When memberState is AWAITING_FOR_REVERSE_ACK, unsubscribed members still get the
            // message and only blocked ones are skipped. The list is iterated without a null check.
            if (memberModel.isMemberBlocked(memberDTO) || (memberState != MemberStateDTO.STATE_AWAITING_FOR_REVERSE_ACK && memberModel.isMemberUnsubscribed(memberDTO, unsubscribedTopicType))) continue;
            TopicDTO topicDTO = getChannelModel().getApiTopic(memberDTO);
            // Each recipient gets a separate MessageDTO with its own uuid, sent on that member's
            // API topic.
            publishOnRemoteApiChannel(json, MemberStateDTO.CLASS_NAME, topicDTO, overwriteEarlierIdenticalMessage);
        }
    }

    //TOPIC
    final void sendPrivateTopicChange(TopicDTO topicDTO) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendPrivateTopicChangeToSubscribers");

        // Wraps the single topic in a list payload stamped with the current time in milliseconds
        // and serializes it once for all recipients.
        TopicListSyncInDTO topicListSyncInDTO = new TopicListSyncInDTO();
        topicListSyncInDTO.topic_list = mMobilePlatformFactory.newList();
        topicListSyncInDTO.topic_list.add(topicDTO);
        topicListSyncInDTO.last_synced_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        String json = JSONUtils.toJson(topicListSyncInDTO);

        MemberModel memberModel = MessengerFactory.getInstance().getMemberModel();
        for (MemberDTO memberDTO : topicDTO.subscribed_member_list) {
            // The unsubscribed check uses the topic's own domain_topic_type, so recipients are
            // filtered per that topic type.
            if (memberModel.isMemberBlocked(memberDTO) || memberModel.isMemberUnsubscribed(memberDTO, topicDTO.domain_topic_type))
                continue;
            TopicDTO topic = getChannelModel().getApiTopic(memberDTO);
            // Never requests overwrite of earlier identical messages.
            publishOnRemoteApiChannel(json, TopicListSyncInDTO.CLASS_NAME, topic, false);
        }
    }

    public void sendGroupTopicDeleteToAllRelatedMembers(TopicDTO deletedTopicDTO) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendGroupTopicDelete");

        // Recipients are collected from both subscribed and unsubscribed uuid lists, deduplicated
        // in order of first appearance; e.g. subscribed [a, b] and unsubscribed [b, c] yield a, b,
        // c. No blocked or unsubscribed filtering is applied here.
        IGenericList<MemberDTO> clonedMemberList = mMobilePlatformFactory.newList();
        IGenericList<String> memberUuidList = mMobilePlatformFactory.newList();

        // Both uuid lists must be non-null, since size() is called on each.
        if (deletedTopicDTO.subscribed_member_uuid_list.size() > 0) {
            for (String memberUuid : deletedTopicDTO.subscribed_member_uuid_list) {
                if (memberUuidList.contains(memberUuid)) continue;
                memberUuidList.add(memberUuid);
                // Each recipient is a new MemberDTO holding only member_uuid, which is all that is
                // passed to getApiTopic for it.
                MemberDTO memberDTO = new MemberDTO();
                memberDTO.member_uuid = memberUuid;
                clonedMemberList.add(memberDTO);
            }
        }

        if (deletedTopicDTO.unsubscribed_member_uuid_list.size() > 0) {
            for (String memberUuid : deletedTopicDTO.unsubscribed_member_uuid_list) {
                if (memberUuidList.contains(memberUuid)) continue;
                memberUuidList.add(memberUuid);
                MemberDTO memberDTO = new MemberDTO();
                memberDTO.member_uuid = memberUuid;
                clonedMemberList.add(memberDTO);
            }
        }

        // One payload is built for both the self queue and every member, so all copies carry the
        // same sync timestamp.
        TopicListSyncInDTO topicListSyncInDTO = new TopicListSyncInDTO();
        topicListSyncInDTO.topic_list = mMobilePlatformFactory.newList();
        topicListSyncInDTO.topic_list.add(deletedTopicDTO);
        topicListSyncInDTO.last_synced_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        String dtoJson = JSONUtils.toJson(topicListSyncInDTO);

        //To self Queuing
        queueApiMessage(dtoJson, TopicListSyncInDTO.CLASS_NAME, deletedTopicDTO);

        //To members
        for (MemberDTO memberDTO : clonedMemberList) {
            TopicDTO memberTopicDTO = getChannelModel().getApiTopic(memberDTO);
            publishOnRemoteApiChannel(dtoJson, TopicListSyncInDTO.CLASS_NAME, memberTopicDTO, false);
        }
    }

    public void sendGroupTopicChangeToSubscribers(TopicDTO subscribedGroupTopicListDTO, TopicDTO subscribedGroupTopicSyncDTO) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendGroupTopicChangeToSubscribers");

        // A missing or empty path defaults to one built from the topic uuid; e.g. uuid "r1" gives
        // "chat/room/r1/inbox". The DTO is changed in place, so the caller sees the new path.
        if (subscribedGroupTopicListDTO.topic_path == null || subscribedGroupTopicListDTO.topic_path.length() == 0)
            subscribedGroupTopicListDTO.topic_path = "chat/room/" + subscribedGroupTopicListDTO.topic_uuid + "/inbox";

        // This list payload, built from the first DTO, is queued only to the user's own topic;
        // members receive the second DTO below.
        TopicListSyncInDTO topicListSyncInDTO = new TopicListSyncInDTO();
        topicListSyncInDTO.topic_list = mMobilePlatformFactory.newList();
        topicListSyncInDTO.topic_list.add(subscribedGroupTopicListDTO);
        topicListSyncInDTO.last_synced_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        String dtoJson = JSONUtils.toJson(topicListSyncInDTO);
        //To self Queuing
        queueApiMessage(dtoJson, TopicListSyncInDTO.CLASS_NAME, subscribedGroupTopicListDTO);

        //to members
        if (subscribedGroupTopicListDTO.subscribed_member_list.size() <= 0)
            return;

        // Built only when there are subscribers; the member list is read from the first DTO, but
        // the payload sent carries the sync DTO.
        TopicListSyncInDTO topicListSyncDTO = new TopicListSyncInDTO();
        topicListSyncDTO.topic_list = mMobilePlatformFactory.newList();
        topicListSyncDTO.topic_list.add(subscribedGroupTopicSyncDTO);
        topicListSyncDTO.last_synced_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        String topicSyncDTOJson = JSONUtils.toJson(topicListSyncDTO);

        // No blocked or unsubscribed filtering: every listed member is sent the sync payload.
        for (MemberDTO memberDTO : subscribedGroupTopicListDTO.subscribed_member_list) {
            TopicDTO memberTopicDTO = getChannelModel().getApiTopic(memberDTO);
            publishOnRemoteApiChannel(topicSyncDTOJson, TopicListSyncInDTO.CLASS_NAME, memberTopicDTO, false);
        }
    }

    final void sendGroupTopicCreated(TopicDTO subscribedGroupTopicSyncDTO) {
        if (isDebugBuild()) System.out.println("MqttDebug : sendGroupTopicCreatedToSubscribers");

        // Same default path rule as sendGroupTopicChangeToSubscribers, also written back into the
        // DTO.
        if (subscribedGroupTopicSyncDTO.topic_path == null || subscribedGroupTopicSyncDTO.topic_path.length() == 0)
            subscribedGroupTopicSyncDTO.topic_path = "chat/room/" + subscribedGroupTopicSyncDTO.topic_uuid + "/inbox";

        TopicListSyncInDTO topicListSyncDTO = new TopicListSyncInDTO();
        topicListSyncDTO.topic_list = mMobilePlatformFactory.newList();
        topicListSyncDTO.topic_list.add(subscribedGroupTopicSyncDTO);
        topicListSyncDTO.last_synced_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        String json = JSONUtils.toJson(topicListSyncDTO);

        // Sends only to members and queues no self copy, unlike the change and delete methods.
        for (MemberDTO memberDTO : subscribedGroupTopicSyncDTO.subscribed_member_list) {
            TopicDTO topicDTO = getChannelModel().getApiTopic(memberDTO);
            publishOnRemoteApiChannel(json, TopicListSyncInDTO.CLASS_NAME, topicDTO, false);
        }
    }

    protected void publishOnRemoteApiChannel(String typeData, String typeClass, TopicDTO topicDTO, boolean overwriteEarlierIdenticalMessage) {
        // A fresh MessageDTO per call gives each recipient message its own uuid even when typeData
        // is shared. topic_uuid is not set here, unlike queueApiMessage.
        MessageDTO messageDTO = new MessageDTO();

        messageDTO.message_uuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
        messageDTO.topic_path = topicDTO.topic_path;
        messageDTO.message_type = MessageDTO.MESSAGE_TYPE_IM_API;
        messageDTO.message_state = MessageDTO.STATUS_SEND_WAITING;
        // One clock reading feeds created, received and updated, so the three datetimes are equal.
        messageDTO.created_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        messageDTO.received_datetime = messageDTO.created_datetime;
        messageDTO.updated_datetime = messageDTO.created_datetime;

        UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();

        messageDTO.from_uuid = user.user_uuid;
        messageDTO.from_display_name = user.display_name;
        messageDTO.from_mobile = user.mobile;
        messageDTO.from_email = user.email;

        //Retrieve switched role
        UserRoleDTO userSendAsRole = ActiveSessionManager.getInstance().getCurrentContext().userSendAsRole;
        // from_role_id is set only when a send-as role is active; otherwise it keeps the
        // MessageDTO default.
        if (userSendAsRole != null) messageDTO.from_role_id = userSendAsRole.role_id;

        MessageTypeImApiDTO messageTypeImApiDTO = new MessageTypeImApiDTO();
        messageTypeImApiDTO.typeData = typeData;
        messageTypeImApiDTO.typeClass = typeClass;
        messageDTO.typedDTO = messageTypeImApiDTO;
        messageTypeImApiDTO.overwriteEarlierIdenticalMessage = overwriteEarlierIdenticalMessage;

        // Runs on the fully populated DTO, after typedDTO and its overwrite flag are in place.
        MessageTypeEnricher.depleteMessageDTO(messageDTO);
        // Delivery goes through MessageModel with the recipient's topic, in contrast to
        // queueApiMessage, which adds to OutMessagePool.
        MessageModel.getInstance().sendAsApiMessage(topicDTO, messageDTO);
    }

    //PRIVATE
    private void queueApiMessage(String typeData, String typeClass, TopicDTO topicDTO) {
        // Builds the message the same way as publishOnRemoteApiChannel, but also copies
        // topic_uuid, never requests overwrite, and adds the result to OutMessagePool rather than
        // sending through MessageModel.
        MessageDTO messageDTO = new MessageDTO();
        messageDTO.message_uuid = mMobilePlatformFactory.getUUIDGenerator().getRandomUUID();
        messageDTO.topic_uuid = topicDTO.topic_uuid;
        messageDTO.topic_path = topicDTO.topic_path;
        messageDTO.message_type = MessageDTO.MESSAGE_TYPE_IM_API;
        messageDTO.message_state = MessageDTO.STATUS_SEND_WAITING;
        messageDTO.created_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        messageDTO.received_datetime = messageDTO.created_datetime;
        messageDTO.updated_datetime = messageDTO.created_datetime;

        UserDTO user = MessengerFactory.getInstance().getUserModel().getUser();

        messageDTO.from_uuid = user.user_uuid;
        messageDTO.from_display_name = user.display_name;
        messageDTO.from_mobile = user.mobile;
        messageDTO.from_email = user.email;

        //Retrieve switched role
        UserRoleDTO userSendAsRole = ActiveSessionManager.getInstance().getCurrentContext().userSendAsRole;
        if (userSendAsRole != null) messageDTO.from_role_id = userSendAsRole.role_id;

        MessageTypeImApiDTO messageTypeImApiDTO = new MessageTypeImApiDTO();
        messageTypeImApiDTO.typeData = typeData;
        messageTypeImApiDTO.typeClass = typeClass;
        messageDTO.typedDTO = messageTypeImApiDTO;
        messageTypeImApiDTO.overwriteEarlierIdenticalMessage = false;

        MessageTypeEnricher.depleteMessageDTO(messageDTO);
        OutMessagePool.getInstance().add(new OutMessageDTO(topicDTO, messageDTO));
    }

    private void notifyMessageProcessed(MessageDTO mProcessedResultDTO, String mRequestType) {
        // Every processing model sees the DTO first; the completion event keyed by the message
        // uuid is published only after all of them return.
        for (NewMessageProcessingModel newMessageProcessingModel : MessengerFactory.getInstance().getNewMessageProcessingModelList()) {
            newMessageProcessingModel.process(mProcessedResultDTO);
        }

        NetResponseProcessingCompletedEvent responseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        responseProcessingCompletedEvent.mRequestType = mRequestType;
        responseProcessingCompletedEvent.mContainedObjectUniqueId = mProcessedResultDTO.message_uuid;
        responseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;
        mMobilePlatformFactory.getEventBus().publish(responseProcessingCompletedEvent);
    }

    private void handleArrivedMessage(MqttMessageDTO mqttMessageDTO, MessageDTO messageDTO, boolean isCurrentContextsMessage) {
        boolean passToProcessingModels = false;

        // Topic suffixes are checked before messageDTO, so broker connect and disconnect notices
        // are handled even when messageDTO is null on the unidentified path.
        if (mStringUtils.isXEndsWithY(mqttMessageDTO.topic, "/connected")) {
            MqttRemoteClientConnectedDTO connectedDTO = MessageModel.getInstance().toMqttRemoteClientConnectedDTO(mqttMessageDTO);
            if (isDebugBuild()) System.out.println("MqttDebug : onMessageArrived member connected " + connectedDTO.clientid);
            MessengerFactory.getInstance().getMemberStateChangeMessageProcessor().onRemoteClientConnected(connectedDTO);
        } else if (mStringUtils.isXEndsWithY(mqttMessageDTO.topic, "/disconnected")) {
            MqttRemoteClientDisconnectedDTO disconnectedDTO = MessageModel.getInstance().toMqttRemoteClientDisconnectedDTO(mqttMessageDTO);
            if (isDebugBuild()) System.out.println("MqttDebug : onMessageArrived member disconnected " + disconnectedDTO.clientid);
            MessengerFactory.getInstance().getMemberStateChangeMessageProcessor().onRemoteClientDisconnected(disconnectedDTO);
        } else if (messageDTO != null) {
            PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) mMobilePlatformFactory.getApplication().newOrGetPubSubTransceiver();
            // Messages from the current user are ignored unless the transceiver allows same-user
            // messages; e.g. own uuid with allowSameUserMessages false is ignored, and own uuid
            // with true is processed.
            if (!(mStringUtils.areXAndYEqual(messageDTO.from_uuid, getUserUuid()) && !pubSubTransceiver.allowSameUserMessages())) {
                if (isDebugBuild()) System.out.println("MqttDebug : onMessageArrived from " + messageDTO.from_display_name + " -> " + messageDTO.message_uuid + " processing..");
                if (messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)) {
                    MessageTypeImApiDTO messageTypeImApiDTO = (MessageTypeImApiDTO) messageDTO.typedDTO;
                    DataObject processedResultDTO;

                    // The typeClass string picks the handler; any other class goes to
                    // onUnknownApiMessageReceived, which returns null unless overridden.
                    if (mStringUtils.areXAndYEqual(messageTypeImApiDTO.typeClass, TopicListSyncInDTO.CLASS_NAME))
                        processedResultDTO = processTopicListSync(messageTypeImApiDTO);
                    else if (mStringUtils.areXAndYEqual(messageTypeImApiDTO.typeClass, MemberAddRemoveDTO.CLASS_NAME))
                        processedResultDTO = processMemberAddRemove(messageTypeImApiDTO);
                    else if (mStringUtils.areXAndYEqual(messageTypeImApiDTO.typeClass, MemberStateDTO.CLASS_NAME))
                        processedResultDTO = processMemberState(messageTypeImApiDTO);
                    else
                        processedResultDTO = onUnknownApiMessageReceived(messageDTO);

                    ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getMessageDAO()
                            .deleteRecordById(messageDTO.message_uuid, 0);

                    // The stored API message record is deleted whatever the outcome; a null
                    // result, from a parse failure or an unknown type, only prints a line and
                    // publishes no event.
                    if (processedResultDTO != null) publishApiMessageEvent(processedResultDTO);
                    else System.out.println("Failed to publishApiMessageProcessedEvent");
                } else {
                    // Only non-API messages from allowed senders are passed on; the dispatch
                    // happens after the branch below.
                    passToProcessingModels = true;
                }
            } else if (isDebugBuild()) {
                System.out.println("MqttDebug : onMessageArrived from " + messageDTO.from_display_name + " -> " + messageDTO.message_uuid + " ignored..");
            }
        }

        if (passToProcessingModels) {
            for (NewMessageProcessingModel newMessageProcessingModel : MessengerFactory.getInstance().getNewMessageProcessingModelList()) {
                newMessageProcessingModel.process(messageDTO);
            }
        }

        // For current-context messages the method returns here, so neither the arrived event nor
        // the in-queue onProcessingComplete call below happens for them.
        if(isCurrentContextsMessage) return;

        // A multipart message part is announced only when its multipart record exists
        boolean proceed = true;
        // A null message or an index of 0 leaves proceed true, so unidentified messages and
        // non-multipart messages are always announced.
        if (messageDTO != null && messageDTO.multipart_message_index > 0) {
            proceed = ((MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory()).getMessageDAO()
                    .isRecordExits(messageDTO.multipart_message_uuid);
        }
        // With a null messageDTO the event still fires, carrying a weak reference to null.
        if (proceed) publishMessageArrivedEvent(mqttMessageDTO, messageDTO);

        // Runs for every message that passes the early return, whether or not the arrived event
        // was published.
        mMobilePlatformFactory.getApplication().newOrGetPubSubTransceiver().getMqttInQueue().onProcessingComplete(mqttMessageDTO);
    }

    private void publishMessageArrivedEvent(MqttMessageDTO mqttMessageDTO, MessageDTO messageDTO) {
        // The parsed message rides on the MQTT DTO's tag as a weak reference, and the MQTT DTO
        // itself is the event payload, keyed by its class name.
        mqttMessageDTO.tag = mMobilePlatformFactory.newWeakReference(messageDTO);
        NetResponseProcessingCompletedEvent responseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        responseProcessingCompletedEvent.mRequestType = "REQUEST_TYPE_MESSAGE_ARRIVED";
        responseProcessingCompletedEvent.mContainedObjectUniqueId = MqttMessageDTO.CLASS_NAME;
        responseProcessingCompletedEvent.mProcessedResultDTO = mqttMessageDTO;
        mMobilePlatformFactory.getEventBus().publish(responseProcessingCompletedEvent);
    }

    private TopicListSyncInDTO processTopicListSync(MessageTypeImApiDTO messageTypeImApiDTO) {
        TopicListSyncInDTO topicListSyncDTO = null;
        try {
            if(isDebugBuild()) System.out.println("P2PTopicDebug : " + messageTypeImApiDTO.typeData);
            // If parsing throws, the result stays null; if a processor throws instead, the parsed
            // object is still returned, so processors later in the list may not run.
            topicListSyncDTO = (TopicListSyncInDTO) JSONUtils.toDataObject(mStringUtils.toBytes(messageTypeImApiDTO.typeData), messageTypeImApiDTO.typeClass);

            // Processors run in list order on the same DTO instance.
            for (TopicChangeMessageProcessor topicChangeMessageProcessor : MessengerFactory.getInstance().getTopicChangeMessageProcessorList())
                topicChangeMessageProcessor.process(topicListSyncDTO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return topicListSyncDTO;
    }

    private MemberAddRemoveDTO processMemberAddRemove(MessageTypeImApiDTO messageTypeImApiDTO) {
        MemberAddRemoveDTO memberAddRemoveDTO = null;
        try {
            memberAddRemoveDTO = (MemberAddRemoveDTO) JSONUtils.toDataObject(mStringUtils.toBytes(messageTypeImApiDTO.typeData), messageTypeImApiDTO.typeClass);
            // The member's state list is cleared before the processor sees it. A null member
            // throws, which is caught, and the parsed DTO is still returned.
            memberAddRemoveDTO.member.member_state_list = null;
            MessengerFactory.getInstance().getMemberAddRemoveMessageProcessor().handleMemberAddRemove(memberAddRemoveDTO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return memberAddRemoveDTO;
    }

    private MemberStateDTO processMemberState(MessageTypeImApiDTO messageTypeImApiDTO) {
        MemberStateDTO memberStateDTO = null;
        try {
            memberStateDTO = (MemberStateDTO) JSONUtils.toDataObject(mStringUtils.toBytes(messageTypeImApiDTO.typeData), messageTypeImApiDTO.typeClass);
            // The processor's return value replaces the parsed DTO; a null return means no event
            // is published by the caller, while an exception keeps the parsed DTO.
            memberStateDTO = MessengerFactory.getInstance().getMemberStateChangeMessageProcessor().processStateChange(memberStateDTO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return memberStateDTO;
    }

    private void publishApiMessageEvent(DataObject dto) {
        // Both request type and object id use REQUEST_TYPE_API_MESSAGE; the DTO itself is the
        // payload.
        NetResponseProcessingCompletedEvent responseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        responseProcessingCompletedEvent.mRequestType = REQUEST_TYPE_API_MESSAGE;
        responseProcessingCompletedEvent.mContainedObjectUniqueId = REQUEST_TYPE_API_MESSAGE;
        responseProcessingCompletedEvent.mProcessedResultDTO = dto;
        mMobilePlatformFactory.getEventBus().publish(responseProcessingCompletedEvent);
    }

    final void sendMemberChangeEvent(MemberDTO memberDTO) {
        // Marks the member with CRUD operation "B" and only publishes a local event; nothing is
        // sent over MQTT.
        memberDTO.CRUDOperation = "B";
        publishApiMessageEvent(memberDTO);
    }

    /**
     * Returning null makes handleArrivedMessage delete the record and publish no event; a non-null
     * result is published as an API message event.
     */
    public DataObject onUnknownApiMessageReceived(MessageDTO messageDTO) {
        //Override it as per your functionality to process a custom message
        return null;
    }

    @Override
    public boolean onMigrate(MessageDTO messageDTO) {
        boolean modified = false;
        // Only type 3 at version 0 is rewritten to MESSAGE_TYPE_IM_LOCATION. The return value is
        // true only when a change was made.
        if (messageDTO.message_type == 3 && messageDTO.message_version == 0) {
            modified = true;
            messageDTO.message_type = DomainMessageTypes.MESSAGE_TYPE_IM_LOCATION;
        }
        return modified;
    }

    @Override
    public void onMessageSent(MqttMessageDTO mqttMessageDTO, MessageDTO messageDTO) {
        // API messages are skipped, so only ordinary messages reach the processing models and the
        // sent event.
        if (messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class))
            return;

        notifyMessageProcessed(messageDTO, "REQUEST_TYPE_MESSAGE_SENT");
    }

    @Override
    public void onMessageDelivered(MqttMessageDTO mqttMessageDTO, MessageDTO messageDTO) {
        // Same filter as onMessageSent, with the delivered request type.
        if (messageDTO.typedDTO.isInstanceOf(MessageTypeImApiDTO.class))
            return;

        notifyMessageProcessed(messageDTO, "REQUEST_TYPE_MESSAGE_DELIVERED");
    }

    @Override
    public void onMessageArrived(MqttMessageDTO mqttMessageDTO, MessageDTO messageDTO, boolean isCurrentContextsMessage) {
        handleArrivedMessage(mqttMessageDTO, messageDTO, isCurrentContextsMessage);
    }

    @Override
    public void onUnidentifiedMessageArrived(MqttMessageDTO unidentifiedMqttMessageDTO, boolean isCurrentContextsMessage) {
        // With a null messageDTO only the connect and disconnect suffix branches can act before
        // the arrived event and queue completion.
        handleArrivedMessage(unidentifiedMqttMessageDTO, null, isCurrentContextsMessage);
    }

    @Override
    public TopicDTO getTopicByDeepSearch(String topicUuid) {
        // Returns the result of the first TopicCacheModel in the list, even when that result is
        // null; later models are not consulted.
        for (NewMessageProcessingModel nmpm : MessengerFactory.getInstance().getNewMessageProcessingModelList()) {
            if (nmpm.isInstanceOf(TopicCacheModel.class))
                return ((TopicCacheModel) nmpm).getTopicByDeepSearch(topicUuid);
        }
        return null;
    }

    private MemberStateDTO buildMemberState(int memberState, boolean isOnlineEventAck) {
        // The sender, member and user uuids are all the current user's. The stateAck value comes
        // from the parameter, which only sendOnlineAckEvent passes as true.
        MemberStateDTO memberStateDTO = new MemberStateDTO();
        memberStateDTO.member_uuid = getUserUuid();
        memberStateDTO.from_uuid = getUserUuid();
        memberStateDTO.user_uuid = getUserUuid();
        // Plain member states always use domain type NONE and set the ack flag. The domain variant
        // below leaves the ack flag unset.
        memberStateDTO.domain_topic_type = ChannelModel.TOPIC_TYPE_NONE;
        memberStateDTO.member_state = memberState;
        memberStateDTO.state_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        memberStateDTO.stateAck = isOnlineEventAck;
        memberStateDTO.CRUDOperation = "U";

        return memberStateDTO;
    }

    private MemberStateDTO buildDomainMemberState(int domainTopicType, int memberState) {
        // Same sender fields as buildMemberState but with a caller-chosen domain type; stateAck is
        // left at its default.
        MemberStateDTO memberStateDTO = new MemberStateDTO();
        memberStateDTO.member_uuid = getUserUuid();
        memberStateDTO.from_uuid = getUserUuid();
        memberStateDTO.user_uuid = getUserUuid();
        memberStateDTO.domain_topic_type = domainTopicType;
        memberStateDTO.member_state = memberState;
        memberStateDTO.state_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        memberStateDTO.CRUDOperation = "U";

        return memberStateDTO;
    }

    /**
     * A member is skipped if blocked, or only if unsubscribed from both followers and following.
     * Being unsubscribed from just one of them still lets the state through.
     */
    private static boolean isMemberExcluded(MemberModel memberModel, MemberDTO memberDTO) {
        // E.g. unsubscribed from followers only: the second test fails, the result is false, and
        // the state is sent.
        return memberModel.isMemberBlocked(memberDTO) || (
                memberModel.isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS) &&
                        memberModel.isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)
        );
    }

    private void sendMemberStateWithAck(MemberDTO memberDTO, int memberState, boolean isOnlineEventAck, boolean overwriteEarlierIdenticalMessage) {
        // Builds a plain state with domain NONE and hands it on with the requested overwrite flag.
        MemberStateDTO memberStateDTO = buildMemberState(memberState, isOnlineEventAck);
        publishMemberStates(memberDTO, memberStateDTO, overwriteEarlierIdenticalMessage);
    }

    private void publishMemberStates(MemberDTO memberDTO, MemberStateDTO memberStateDTO, boolean overwriteEarlierIdenticalMessage) {
        // Collects the distinct domain types in the member's state list in order of first
        // appearance; e.g. states with types [2, 2, 5] give [2, 5]. member_state_list must be
        // non-null.
        IGenericList<Integer> receiverDomainTypesAtSender = mMobilePlatformFactory.newList();
        for(MemberStateDTO domainMemberState : memberDTO.member_state_list) {
            if(receiverDomainTypesAtSender.contains(domainMemberState.domain_topic_type)) continue;
            receiverDomainTypesAtSender.add(domainMemberState.domain_topic_type);
        }
        // Overwrites fields on the passed state, so a state shared across a loop is rewritten for
        // each member before its JSON is taken.
        memberStateDTO.receiver_domain_types_at_sender = receiverDomainTypesAtSender;
        // The full state list goes with the message, not deduplicated, alongside the distinct
        // types.
        memberStateDTO.receiver_domain_states_at_sender = memberDTO.member_state_list;
        String json = JSONUtils.toJson(memberStateDTO);
        // The recipient's API topic comes from ChannelModel; the message goes out through
        // publishOnRemoteApiChannel with the member-state class name.
        TopicDTO topicDTO = getChannelModel().getApiTopic(memberDTO);
        publishOnRemoteApiChannel(json, MemberStateDTO.CLASS_NAME, topicDTO, overwriteEarlierIdenticalMessage);
    }
}
