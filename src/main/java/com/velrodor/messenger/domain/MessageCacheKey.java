/*
 * Describes one cached slice of messages under a topic or parent message uuid, spanning from..to
 * with a count. The loaded message list is marked transient, so Java serialization skips it and it
 * must be reattached after a key is read back. Keys sort by from in descending order.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IComparable;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public class MessageCacheKey extends DataObject implements IComparable<MessageCacheKey> {
    public static final String CLASS_NAME = "com.velrodor.messenger.domain.MessageCacheKey";

    private static final long serialVersionUID = 1L;

    String parentUuid;  //topic or parent-message-uuid
    String keyUuid;
    long from;
    long to;
    int count;

    transient IGenericList<MessageDTO> messageList;

    /**
     * Orders by from with the larger value first: from 9 compared with from 5 gives -1, so 9 sorts
     * ahead. Keys with equal from compare as 0 even when their uuids differ.
     */
    @Override
    public int compareTo(MessageCacheKey messageCacheKey) {
        if(this.from < messageCacheKey.from) {
            return 1;
        } else  if(this.from > messageCacheKey.from) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "MessageCacheKey{" +
                "topicOrParentMessageUuid='" + parentUuid + '\'' +
                ", keyUuid='" + keyUuid + '\'' +
                ", from=" + from +
                ", to=" + to +
                ", count=" + count +
                '}';
    }
}
