package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.TopicModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * Singleton holding the user's topics in memory, keyed by topic uuid and loaded from storage on
 * first use. The message processors update the topics it hands out in place, and every topic
 * stored later joins it through the TopicDTO event the DAO publishes.
 */
public class ConversationListModel extends TopicCacheModel implements IEventSubscriber {

    /**
     * Created eagerly, so the platform factory must be locatable before this class is first used.
     */
    private static ConversationListModel instance = new ConversationListModel();

    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;
    private IGenericMap<String, TopicDTO> topicsByUuid;

    public static ConversationListModel getInstance() {
        return instance;
    }

    private ConversationListModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = platformFactory.getStringUtils();
    }

    /**
     * Drops the held topics; the next lookup loads them again, for the user now signed in.
     */
    public synchronized void reset() {
        topicsByUuid = null;
    }

    public void subscribeToEvents() {
        platformFactory.getEventBus().subscribe(TopicDTO.CLASS_NAME, this);
    }

    public void unsubscribeToEvents() {
        platformFactory.getEventBus().unsubscribe(TopicDTO.CLASS_NAME, this);
    }

    /**
     * The chats and rooms (topic types 0 and 1) the user may still write to: not among the
     * topic's unsubscribed members, and with comment access. A new list, so callers may sort it.
     */
    public synchronized IGenericList<TopicDTO> getUserAccessibleTopics() {
        String userUuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;
        IGenericList<TopicDTO> accessible = platformFactory.newList();
        for (TopicDTO topic : getTopics().getValues()) {
            if (topic.topic_type > TopicDTO.TOPIC_TYPE_SIMPLE) continue;
            if (topic.unsubscribed_member_uuid_list != null && topic.unsubscribed_member_uuid_list.contains(userUuid)) continue;
            if (TopicModel.getInstance().isUserHavingCommentAccess(topic)) accessible.add(topic);
        }
        return accessible;
    }

    /**
     * Only the topics held in memory; null for any other uuid.
     */
    public synchronized TopicDTO getTopicFor(String topicUuid) {
        return getTopics().get(topicUuid);
    }

    public synchronized void addTopic(TopicDTO topicDTO) {
        getTopics().put(topicDTO.topic_uuid, topicDTO);
    }

    public synchronized void removeTopic(TopicDTO topicDTO) {
        getTopics().remove(topicDTO.topic_uuid);
    }

    /**
     * A topic not held yet is read from storage and held from then on.
     */
    @Override
    public synchronized TopicDTO getTopicByDeepSearch(String topicUuid) {
        TopicDTO topic = getTopics().get(topicUuid);
        if (topic == null && topicUuid != null) {
            topic = ((MessagingDAOFactory) platformFactory.getDAOFactory()).getTopicDAO().getRecord(topicUuid);
            if (topic != null) getTopics().put(topicUuid, topic);
        }
        return topic;
    }

    /**
     * The processors have already updated the held topic of an arrived, sent or delivered
     * message; a topic stored since the list was loaded is picked up here.
     */
    @Override
    public void process(MessageDTO messageDTO) {
        if (messageDTO != null) getTopicByDeepSearch(messageDTO.topic_uuid);
    }

    /**
     * A stored topic replaces the one held under its uuid; it keeps the held latest message when
     * it came without one.
     */
    @Override
    public synchronized void onEvent(IEvent event) {
        if (event.isInstanceOf(TopicDTO.class)) {
            TopicDTO topic = (TopicDTO) event;
            if (topic.topic_uuid == null || stringUtils.areXAndYEqual(topic.CRUDOperation, "D")) return;
            TopicDTO held = getTopics().get(topic.topic_uuid);
            if (held != null && held != topic && topic.latestMessage == null) {
                topic.latestMessage = held.latestMessage;
                topic.updated_datetime = Math.max(topic.updated_datetime, held.updated_datetime);
            }
            getTopics().put(topic.topic_uuid, topic);
        }
    }

    private IGenericMap<String, TopicDTO> getTopics() {
        if (topicsByUuid == null) {
            IGenericMap<String, TopicDTO> topics = platformFactory.newMap();
            IGenericList<TopicDTO> stored = ((MessagingDAOFactory) platformFactory.getDAOFactory()).getTopicDAO().getAllRecords();
            if (stored != null) {
                for (TopicDTO topic : stored) {
                    topics.put(topic.topic_uuid, topic);
                }
            }
            topicsByUuid = topics;
        }
        return topicsByUuid;
    }
}
