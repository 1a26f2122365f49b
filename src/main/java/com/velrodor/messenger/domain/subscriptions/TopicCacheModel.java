package com.velrodor.messenger.domain.subscriptions;

import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Finds a topic by uuid; subclasses define how the search works.
 */
public abstract class TopicCacheModel extends NewMessageProcessingModel {
    public abstract TopicDTO getTopicByDeepSearch(String topicUuid);
}
