/*
 * A DataObject event that carries a topic and a code giving the reason it changed; the four
 * CHANGE_TYPE constants are the codes, though the constructor accepts any int.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class ContextualTopicChangedEvent extends DataObject {

    public static final String CLASS_NAME = ContextualTopicChangedEvent.class.getName();

    public static final int CHANGE_TYPE_LOAD = 0;

    public static final int CHANGE_TYPE_P2P = 1;

    public static final int CHANGE_TYPE_ATTACHMENT = 2;

    public static final int CHANGE_TYPE_LATEST_MESSAGE = 3;

    public TopicDTO topic;

    public int changeType;

    public ContextualTopicChangedEvent(TopicDTO topic, int changeType) {
        this.topic = topic;
        this.changeType = changeType;
    }
}
