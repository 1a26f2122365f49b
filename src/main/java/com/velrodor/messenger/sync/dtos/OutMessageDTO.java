/*
 * Pairs an outgoing message with its topic, and records the message's uuid at construction as the
 * identity used by equals and hashCode.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class OutMessageDTO extends DataObject {
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.OutMessageDTO";
    /**
     * Captured once in the constructor, so later changes to messageDTO.message_uuid do not alter
     * equality or hashing.
     */
    private String messageUuid;

    public TopicDTO topicDTO;
    public MessageDTO messageDTO;

    public transient boolean isProcessing;
    public transient boolean isRemoved;
    /**
     * These status flags are transient, so Java serialization drops them and they read back as
     * false.
     */
    public transient boolean addNotify;

    public OutMessageDTO(TopicDTO topicDTO, MessageDTO messageDTO) {
        super();
        this.topicDTO = topicDTO;
        this.messageDTO = messageDTO;

        // messageDTO must be non-null here, or this dereference throws NullPointerException.
        this.messageUuid = messageDTO.message_uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OutMessageDTO that = (OutMessageDTO) o;
        return messageUuid != null ? messageUuid.equals(that.messageUuid) : that.messageUuid == null;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Because result starts at 0, this reduces to the uuid's own hash, or to 0 for a null
        // uuid.
        result = 31 * result + (messageUuid != null ? messageUuid.hashCode() : 0);
        return result;
    }
}
