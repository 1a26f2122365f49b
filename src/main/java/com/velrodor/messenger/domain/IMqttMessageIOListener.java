package com.velrodor.messenger.domain;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Receives MQTT message events. Both arrival callbacks take isHistory, so history messages can be
 * told apart from live ones.
 */
public interface IMqttMessageIOListener extends IVanilaObject {

    boolean onMigrate(MessageDTO messageDTO);

    /**
     * Looks up the topic for the given topic uuid; returns null if none is found.
     */
    TopicDTO getTopicByDeepSearch(String topicUuid);

    void onMessageArrived(MqttMessageDTO mqttMessageDTO, MessageDTO incomingMessageDTO, boolean isHistory);

    void onMessageDelivered(MqttMessageDTO mqttMessageDTO, MessageDTO pendingMessageDTO);

    void onMessageSent(MqttMessageDTO mqttMessageDTO, MessageDTO pendingMessageDTO);

    /**
     * Called for an mqtt message that could not be identified as a known message.
     */
    void onUnidentifiedMessageArrived(MqttMessageDTO mqttMessageDTO, boolean isHistory);

}
