/*
 * Event data carrying the message being sent. The no-argument constructor leaves message null.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public class MessageSendingEvent extends DataObject {
    public static final String CLASS_NAME = MessageSendingEvent.class.getCanonicalName();

    public MessageDTO message;

    public MessageSendingEvent() {
    }

    public MessageSendingEvent(MessageDTO message) {
        this.message = message;
    }
}
