/*
 * Base type for handlers that apply a batch of synced topic changes.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;

public abstract class TopicChangeMessageProcessor {
    public abstract void process(TopicListSyncInDTO topicListSyncInDTO);
}
