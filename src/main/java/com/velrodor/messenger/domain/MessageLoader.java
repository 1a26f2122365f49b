/*
 * Singleton that files messages into the message cache and loads message lists for display. Cached
 * messages are keyed by parent message uuid when set, otherwise by topic uuid. List loads run as
 * sequential background jobs through ChatListLoader, and each job publishes its token on the event
 * bus when it finishes. A bit-flag transaction state is tracked for callers. History sync is
 * handed to HistoryFetcher and can be switched off. setupCache must run before any store, uncache,
 * clear or transaction call, because messageCache starts null and only clearCache checks for that.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MessageDAO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class MessageLoader extends VanilaObject {

    /**
     * NOT_PART_OF_TRANSACTION is 1 and the others are distinct bits 2, 4 and 8, so they can be
     * combined. setTransactionMode does this with START|COMMIT = 10.
     */
    public static final int TRANSACTION_NONE = 0;
    public static final int NOT_PART_OF_TRANSACTION = 1;
    public static final int START_TRANSACTION = 1 << 1;
    public static final int PART_OF_TRANSACTION = 1 << 2;
    public static final int COMMIT_TRANSACTION = 1 << 3;

    /**
     * Built eagerly when the class loads. The constructor therefore runs while messageCache is
     * still null.
     */
    private static MessageLoader instance = new MessageLoader();

    private MessageCacheBase messageCache;
    private ChatListLoader cacheLoader;
    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

    private HistoryFetcher historySyncManager;
    private boolean historySyncSuppressed;

    public static MessageLoader getInstance() {
        return instance;
    }

    private int transactionState;

    private MessageLoader() {
        // messageCache is null at this point, so the loader gets null until setupCache supplies
        // the real cache.
        cacheLoader = new ChatListLoader(messageCache);
        historySyncManager = new HistoryFetcher();
    }

    /**
     * Only the first call builds the cache manager and hands it to the loader. Later calls are
     * ignored, even when they pass different caches.
     */
    public void setupCache(IObjectCache<IGenericList<MessageDTO>> cache, IObjectCache<IGenericList<MessageCacheKey>> messageCacheKeyCache) {
        if (null == messageCache) {
            messageCache = new MessageCacheManager(cache, messageCacheKeyCache);
            cacheLoader.setMessageCache(messageCache);
        }
    }

    public void suppressHistorySync(boolean state) {
        this.historySyncSuppressed = state;
    }

    public void setMqttMessageIOListener(IMqttMessageIOListener listener) {
        historySyncManager.setListener(listener);
    }

    final void applyTransactionState(String transactionLabel, int transactionState) {
        messageCache.applyTransactionState(transactionLabel, transactionState);
    }

    /**
     * Both this and removeTopic pass the topic uuid to the cache. If setupCache has not run yet,
     * they throw a NullPointerException.
     */
    final void clearTopic(String topicUuid) {
        messageCache.postStartTransaction(topicUuid);
    }

    final void removeTopic(String topicUuid) {
        messageCache.postCommitTransaction(topicUuid);
    }

    final void storeMessage(MessageDTO message) {
        storeMessageWithState(message, NOT_PART_OF_TRANSACTION);
    }

    final void storeMessageWithState(MessageDTO message, int transactionState) {
        if (MessageModel.getInstance().isCacheable(message)) {
            // A reply with parent_message_uuid "p1" and topic_uuid "t1" is cached under "p1". A
            // top-level message with no parent is cached under "t1". Messages that MessageModel
            // reports as not cacheable are skipped.
            String key = (null != message.parent_message_uuid) ? message.parent_message_uuid : message.topic_uuid;
            messageCache.addMessageWithCount(message, key, transactionState);
        }
    }

    final void uncacheMessage(MessageDTO message) {
        if (MessageModel.getInstance().isCacheable(message)) {
            String key = (null != message.parent_message_uuid) ? message.parent_message_uuid : message.topic_uuid;
            messageCache.removeMessage(message, key);
        }
    }

    /**
     * Applies the same cacheability and key rules to each message. A null list throws.
     */
    final void uncacheMessages(IGenericList<MessageDTO> messageList) {
        for(MessageDTO message : messageList) {
            uncacheMessage(message);
        }
    }

    public void clearCache() {
        if (null != messageCache) {
            messageCache.clearAll();
        }
    }

    /**
     * With pending work (for example pendingCount 3) only START (2) is set. With 0 or a negative
     * count, start and commit are set together as 10.
     */
    final void setTransactionMode(int pendingCount) {
        if (pendingCount > 0) {
            this.transactionState = START_TRANSACTION;
        } else {
            this.transactionState = START_TRANSACTION | COMMIT_TRANSACTION;
        }
    }

    final void markPartOfTransaction() {
        this.transactionState = PART_OF_TRANSACTION;
    }

    /**
     * Moves to COMMIT only from exactly START or PART_OF. The combined value 10, NOT_PART_OF (1)
     * and NONE (0) stay as they are.
     */
    final void commitTransaction() {
        if (transactionState == START_TRANSACTION || transactionState == PART_OF_TRANSACTION) {
            this.transactionState = COMMIT_TRANSACTION;
        }
    }

    final int getTransactionState() {
        return this.transactionState;
    }

    /**
     * Background job that fills a message list through ChatListLoader.
     * setCanExecuteInParallel(false) keeps these jobs from running in parallel. execute stores the
     * list as the token result, and finish publishes the token so subscribers receive it.
     */
    private final class MessageListLoadJob extends BgAsyncJob<IGenericList<MessageDTO>> {
        private ChatListLoader cacheLoader;
        private TopicDTO topic;
        private MessageDTO message;
        private IGenericList<MessageDTO> messages;
        private int limit;
        private MessageDTO startMessage;
        private Integer sizeTag;

        MessageListLoadJob(ChatListLoader cacheLoader,
                           TopicDTO topic, MessageDTO message,
                           IGenericList<MessageDTO> messages, int limit, MessageDTO startMessage) {
            this.cacheLoader = cacheLoader;
            this.message = message;
            this.topic = topic;
            this.messages = messages;
            this.limit = limit;
            this.startMessage = startMessage;
            this.setCanExecuteInParallel(false);
        }

        @Override
        public void execute() {
            this.messages = cacheLoader.loadChatList(topic, message, this.messages, limit, startMessage);
            this.getToken().result = messages;
        }

        @Override
        public void finish() {
            PlatformFactoryLocator.getPlatformFactory()
                    .getEventBus().publish(this.getToken());
        }
    }


    /**
     * Counts replies of the message when one is given, otherwise messages of the topic. In that
     * case topic must not be null.
     */
    public int loadMessageListSize(MessageDTO message, TopicDTO topic) {
        MessageDAO messageDAO = ((MessagingDAOFactory) platformFactory.getDAOFactory()).getMessageDAO();
        int count = 0;
        if (message != null) {
            count = (messageDAO.getMessageListSizeByParentMessageUuid(message.message_uuid,
                    2));
        } else {
            count = (messageDAO.getMessageListSizeByTopicUuid(topic.topic_uuid,
                    2));
        }
        return count;
    }

    /**
     * Counts the messages first and uses that count as the load limit. The returned token carries
     * a weak reference to the boxed count, and the job keeps a strong reference to the same
     * Integer through sizeTag.
     */
    public AsyncToken<IGenericList<MessageDTO>> loadMessageListEarly(TopicDTO topic, MessageDTO message, MessageDTO tmpMessage) {
        AsyncToken<IGenericList<MessageDTO>> token;
        int messagesSize = loadMessageListSize(message, topic);
        IGenericList<MessageDTO> messageList = platformFactory.newList();
        Integer boxedSize = messagesSize;
        MessageListLoadJob job = new MessageListLoadJob(cacheLoader,
                topic,
                message,
                messageList,
                messagesSize,
                tmpMessage);
        job.sizeTag = boxedSize;
        token = job.post();
        token.tag = platformFactory.newWeakReference(boxedSize);
        return token;
    }

    /**
     * Returns null when no load is needed. An empty list with totalSize > 0 always loads.
     * Otherwise a load needs no prefetch, a non-empty list, listSize - currentSize ≤ 200, and rows
     * left unloaded. Example: list 300, current 150, total 500 gives 150 ≤ 200 and 200 left, so it
     * loads. With list 400 the gap of 250 exceeds 200, so it returns null.
     */
    public AsyncToken<IGenericList<MessageDTO>> loadMessageListFromDB(MessageDTO message, TopicDTO topic, IGenericList<MessageDTO> messageList, int currentSize, int totalSize, boolean hasPrefetchedMessages) {
        AsyncToken<IGenericList<MessageDTO>> token = null;
        int messageListSize;

        messageListSize = messageList.size();

        if (messageListSize == 0 && totalSize > 0) {
            token = (new MessageListLoadJob(cacheLoader,
                    topic,
                    message,
                    messageList,
                    totalSize, null)).post();
        } else if (!hasPrefetchedMessages && messageListSize > 0 && messageListSize - currentSize <= 200 && totalSize - messageListSize > 0) {
            token = (new MessageListLoadJob(cacheLoader,
                    topic,
                    message,
                    messageList,
                    totalSize, null)).post();
        }

        return token;
    }

    /**
     * Does nothing while history sync is suppressed. Otherwise it syncs history for every data
     * channel the transceiver reports as subscribed.
     */
    public void onConnectMqttQProcessingCompleteSyncHistory() {
        if (historySyncSuppressed) return;
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver();
        IGenericList<String> subscribedChannels = pubSubTransceiver.getSubscribedDataChannels();
        historySyncManager.syncTopics(subscribedChannels);
    }

    public void onEmptyResponse(SyncEntitiesDTO syncEntitiesDTO) {
        historySyncManager.resyncWithNextOffset(syncEntitiesDTO);
    }

    /**
     * Resets the fetcher once a history sync completes.
     */
    final void onHistorySyncComplete() {
        System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onSyncComplete");
        historySyncManager.reset();
    }

    /**
     * Ends the history fetch instead of resetting it; the printed text matches
     * onHistorySyncComplete.
     */
    public void onFailedAfterRetryAttempts(SyncEntitiesDTO syncEntitiesDTO) {
        System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onSyncComplete");
        historySyncManager.finishHistoryFetch();
    }

    public boolean isSingleTopicHttpSyncInProgress() {
        return historySyncManager.hasCurrentKey();
    }

    public boolean isMultiTopicHttpSyncInProgress() {
        return historySyncManager.hasPendingTopics();
    }

    /**
     * Returns the fetcher's current key, reported as the sync depth.
     */
    public String getCurrentOrLastHttpSyncDepth() {
        return historySyncManager.getCurrentKey();
    }

    /**
     * Returns false without any network call while suppressed. Otherwise it returns the fetcher's
     * result. Note the fetcher takes limit before offset.
     */
    public boolean loadMessageListFromNetwork(MessageDTO message, TopicDTO topic, int offset, int limit) {
        if (!historySyncSuppressed) {
            System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onDemandSyncHistoryFor " + topic.topic_display_name);
            return historySyncManager.syncTopicHistoryOnDemand(topic, message, limit, offset);
        }
        return false;
    }
}
