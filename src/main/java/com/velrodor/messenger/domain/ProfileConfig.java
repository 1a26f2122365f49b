package com.velrodor.messenger.domain;

import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserConfigDTO;

/**
 * The signed-in user's configuration from the server: the uuids of the user's followers and
 * following topics, and how many members each may hold.
 */
public class ProfileConfig {

    private static final ProfileConfig sInstance = new ProfileConfig();

    public static ProfileConfig getInstance() {
        return sInstance;
    }

    private UserConfigDTO getConfiguration() {
        return MessengerFactory.getInstance().getUserModel().getUser().configuration;
    }

    /**
     * limitType is the domain topic type (ChannelModel.TOPIC_TYPE_FOLLOWERS or
     * TOPIC_TYPE_FOLLOWING): true while that topic holds fewer members than its limit. A limit the
     * server did not set (0) does not limit.
     */
    public boolean isWithinAddingLimit(int limitType) {
        UserConfigDTO configuration = getConfiguration();
        if (configuration == null) return true;
        int limit = limitType == ChannelModel.TOPIC_TYPE_FOLLOWERS ? configuration.followerLimit : configuration.followingLimit;
        if (limit <= 0) return true;
        TopicDTO topic = MessengerFactory.getInstance().getChannelModel().getUserTopic(limitType);
        int count = (topic == null || topic.subscribed_member_uuid_list == null) ? 0 : topic.subscribed_member_uuid_list.size();
        return count < limit;
    }

    public String getFollowersTopicUuid() {
        UserConfigDTO configuration = getConfiguration();
        return configuration == null ? null : configuration.followers_topic_uuid;
    }

    public String getFollowingTopicUuid() {
        UserConfigDTO configuration = getConfiguration();
        return configuration == null ? null : configuration.following_topic_uuid;
    }
}
