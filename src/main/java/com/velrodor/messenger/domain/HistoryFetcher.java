/*
 * Requests older message history from the server through the message sync gateway, either for many
 * topics at once (syncTopics) or for one topic on demand (syncTopicHistoryOnDemand), and reports
 * each outcome as an MqttViaHttpInQProcessingEvent on the event bus. Both paths go through
 * sendReadRequest, which builds one SyncEntityDTO per topic covering a seven-day window that ends
 * at the stored sync point or now, with limits from computeFetchLimit. resyncWithNextOffset takes
 * a sent request back and moves each unfinished topic's window a further seven days back until
 * every topic's creation date is reached. currentKey marks an on-demand fetch, pendingTopics holds
 * the last requested topics, and reset clears both.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.gateways.MessageSyncGateway;

import java.util.Objects;

final class HistoryFetcher {
    /**
     * Set by syncTopicHistoryOnDemand to the topic path, or the topic path plus "/" and the oldest
     * message uuid; null while no on-demand fetch is active.
     */
    private String currentKey;
    /**
     * Topic list of the latest sendReadRequest call, stored even when that list is empty; reset
     * sets it back to null.
     */
    private IGenericList<String> pendingTopics;
    /**
     * Limit per topic for first-page fetches; stays 0 until syncTopics runs, and reset leaves it
     * unchanged.
     */
    private int perTopicLimit;

    private IMobilePlatformFactory mobilePlatformFactory;
    private IMqttMessageIOListener ioListener;
    private IStringUtils stringUtils;

    HistoryFetcher() {
        this.mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        this.stringUtils = this.mobilePlatformFactory.getStringUtils();
    }

    final void setListener(IMqttMessageIOListener ioListener) {
        this.ioListener = ioListener;
    }

    final String getCurrentKey() {
        return this.currentKey;
    }

    final boolean hasCurrentKey() {
        return this.currentKey != null;
    }

    /**
     * True only after a multi-topic request and before its reset; an on-demand key hides any
     * pending topics.
     */
    final boolean hasPendingTopics() {
        return this.currentKey == null && this.pendingTopics != null && this.pendingTopics.size() > 0;
    }

    final void syncTopics(IGenericList<String> topics) {
        MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;

        // Returns without publishing any event when there are no topics or no signed-in user.
        if( Objects.isNull(topics) || topics.size() == 0 || Objects.isNull(user) ) return;

        this.currentKey = null;
        this.perTopicLimit = 50;

        // Spreads about 2000 messages over the topics, at most 50 and at least 1 each: 10 topics
        // give 200, capped to 50; 100 topics give 20; 3000 topics give 0, raised to 1.
        int topicsLength = (2000 / topics.size());
        if( topicsLength == 0 ) topicsLength = 1;
        this.perTopicLimit = this.mobilePlatformFactory.getNumberUtils().minOfInts(topicsLength, this.perTopicLimit);

        // STATE_REACHED_END means nothing was sent, and the state is reset after publishing.
        int eventType = MqttViaHttpInQProcessingEvent.STATE_REACHED_END;
        // -1 lets sendReadRequest compute each topic's limit from its local message count.
        if( this.sendReadRequest(topics, -1) ) {
            eventType = MqttViaHttpInQProcessingEvent.STATE_QUEUED;
            System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onMultiTopicSync with per topic limit "+this.perTopicLimit+", approx. "+(topics.size() * this.perTopicLimit)+" as results - QUEUED");
        } else {
            System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onMultiTopicSync - END");
        }

        MqttViaHttpInQProcessingEvent event = new MqttViaHttpInQProcessingEvent(eventType, topics);
        this.mobilePlatformFactory.getEventBus().publish(event);
        // Reset only when nothing was sent; a queued request keeps pendingTopics so
        // hasPendingTopics stays true.
        if( eventType == MqttViaHttpInQProcessingEvent.STATE_REACHED_END) {
            this.reset();
        }
    }

    /**
     * Fetches older history for one topic and returns true only when a read request went out. When
     * the request is skipped, STATE_IGNORED is published and currentKey is kept.
     */
    final boolean syncTopicHistoryOnDemand(TopicDTO topic, MessageDTO oldestMessageDTO, int requestedOffset, int offset) {

        String topicPath = topic.topic_path;
        String contextKey = topicPath;
        if( oldestMessageDTO != null ) {
            contextKey += ("/"+oldestMessageDTO.message_uuid);
        }
        // Set before any check, so the key is kept on ignored requests and is carried by every
        // event published below.
        this.currentKey =  contextKey;
        boolean sent = false;
        int eventType = MqttViaHttpInQProcessingEvent.STATE_IGNORED;
        int ignoreNextFetchAt = 0;

        // ignore more fetch beyond the hard cap
        if( (requestedOffset - offset) >= 1000 ) {
            ignoreNextFetchAt = (requestedOffset - 1000);
            System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onDemandSyncHistoryFor - IGNORED/FULL");

        } else {
            // Offset within the current 1000-message block; for example 2350 gives 350.
            int tempOffset = requestedOffset % 1000;

            MessagingDAOFactory daoFactory = (MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory();
            // A topic counts as synced beyond its first page, or when it already has read stats.
            boolean hasSynced = requestedOffset != 0 || daoFactory.getSyncStatsDAO().getRecordByEntityUuid(topicPath, MessageSyncGateway.READ_MESSAGE_LIST_URL) != null;

            // As a single-topic call the limit is perTopicLimit only for an unsynced first page
            // and 1000 otherwise; since perTopicLimit is 0 until syncTopics has run, such a first
            // page can end up ignored.
            tempOffset = this.computeFetchLimit(false, tempOffset, hasSynced);
            if( tempOffset > 0 ) {
                IGenericList<String> topicPaths = this.mobilePlatformFactory.newList();
                topicPaths.add(topicPath);

                // A false result means sendReadRequest left the topic out, which is reported as
                // the end of history.
                if( this.sendReadRequest(topicPaths, tempOffset) ) {
                    eventType = MqttViaHttpInQProcessingEvent.STATE_QUEUED;
                    sent = true;
                    System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onDemandSyncHistoryFor - QUEUED");
                } else {
                    eventType = MqttViaHttpInQProcessingEvent.STATE_REACHED_END;
                    System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onDemandSyncHistoryFor - END");
                }
            } else {
                System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : onDemandSyncHistoryFor - IGNORED");
            }
        }

        MqttViaHttpInQProcessingEvent event = new MqttViaHttpInQProcessingEvent(eventType, this.currentKey);
        event.onIgnoreNextFetchAt = ignoreNextFetchAt;
        this.mobilePlatformFactory.getEventBus().publish(event);
        if( eventType == MqttViaHttpInQProcessingEvent.STATE_REACHED_END) {
            this.reset();
        }
        return sent;
    }

    /**
     * Fires one read request holding an entry per eligible topic and returns true only when at
     * least one entry was added; an overrideLimit of -1 means each topic's limit is computed.
     */
    private boolean sendReadRequest(IGenericList<String> topicPaths, int overrideLimit) {

        // Recorded before the empty check so hasPendingTopics reflects this call even when nothing
        // is sent.
        this.pendingTopics = topicPaths;

        boolean sent = false;

        if( Objects.isNull(topicPaths) || topicPaths.size() == 0 ) return sent;

        boolean isMultiTopicSync = topicPaths.size() > 1;

        SyncEntitiesDTO syncEntitiesDTO = new SyncEntitiesDTO();
        syncEntitiesDTO.entity_list = this.mobilePlatformFactory.newList();

        String member_uuid = ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid;

        for(String topicPath : topicPaths) {

            SyncEntityDTO syncEntityDTO = new SyncEntityDTO();
            syncEntityDTO.entity_type = "topic";
            syncEntityDTO.entity_uuid = topicPath;
            syncEntityDTO.url = topicPath;

            // Paths that contain the current member's uuid are left out of the request.
            if( this.stringUtils.isXContainsY(topicPath, member_uuid) ) continue;

            SyncStatsDTO syncStatsDTO = ((MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory()).getSyncStatsDAO().getRecordByEntityUuid(syncEntityDTO.entity_uuid, MessageSyncGateway.READ_MESSAGE_LIST_URL);
            // Missing stats or a non-positive syncFromDateTime make the window end at the current
            // time.
            long lastSyncedAt = Objects.isNull(syncStatsDTO) ? 0 : syncStatsDTO.syncFromDateTime;
            if( lastSyncedAt <= 0 ) lastSyncedAt = 0;

            long currentTime = lastSyncedAt;
            if( currentTime == 0 ) {
                currentTime = this.mobilePlatformFactory.newDateTime().getTimeInMilliseconds();
            }

            // The window starts at the beginning of the day seven days before its end; an end on
            // the 15th at 14:30 gives a start at the beginning of the 8th.
            ICalendar calendar = PlatformFactoryLocator.getPlatformFactory().newCalendar(null, null);
            calendar.setDateTimeMillis(currentTime);
            calendar.addDaysOfMonth(-7);

            syncEntityDTO.sync_from_datetime = calendar.getDateWithOutTime().getTimeInMilliseconds();
            syncEntityDTO.sync_to_datetime = currentTime;
            syncEntityDTO.last_synced_item_uuid = Objects.isNull(syncStatsDTO) ? null : syncStatsDTO.lastSyncedItemUuid;

            // Stats present means an earlier read already ran for this topic.
            boolean isLogicalSync = Objects.nonNull(syncStatsDTO);

            boolean isTopicBehindEndDate = false;
            if( isLogicalSync ) {
                String topicUuid = TopicModel.getInstance().getTopicUuidFromTopicPath(topicPath);
                // A topic created after the window's end has nothing older in that window and is
                // left out.
                isTopicBehindEndDate = this.ioListener.getTopicByDeepSearch(topicUuid).created_datetime > syncEntityDTO.sync_to_datetime;
            }

            if( !isTopicBehindEndDate ) {
                // The computed limit uses the count of stored records after the time returned by
                // getOldestMessageTimeWithState(topicPath, 9).
                int limit = overrideLimit == -1
                        ? this.computeFetchLimit(isMultiTopicSync, ((MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory()).getMessageDAO().getRecordCountAfter(topicPath, ((MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory()).getMessageDAO().getOldestMessageTimeWithState(topicPath, 9)), isLogicalSync)
                        : overrideLimit;

                syncEntityDTO.limit = limit;
                syncEntitiesDTO.entity_list.add(syncEntityDTO);
            }
        }

        if( syncEntitiesDTO.entity_list.size() > 0 ) {
            MessageSyncGateway messageSyncGateway = (MessageSyncGateway) this.mobilePlatformFactory.getSyncAdapter().getSyncGateway(MessageSyncGateway.CLASS_NAME);
            messageSyncGateway.fireReadMessageListRequest(syncEntitiesDTO);
            sent = true;
        }

        return sent;
    }

    /**
     * Multi-topic requests always get perTopicLimit. A single topic gets perTopicLimit when
     * nothing is stored and it was never synced, 1000 when fewer than 1000 are stored, and
     * perTopicLimit again at 1000 or more; 300 stored gives 1000, 1500 gives perTopicLimit.
     */
    private int computeFetchLimit(boolean isMultiTopicSync, int alreadyCount, boolean isLogicalSync) {

        int limit = this.perTopicLimit;

        if( alreadyCount == 0 && !isLogicalSync ) limit = this.perTopicLimit;
        else if(!isMultiTopicSync && alreadyCount < 1000) limit = 1000;

        return limit;
    }

    /**
     * Walks further back for the entities of an earlier request: each topic created before its
     * window start gets its window moved seven days back and is requested again with the same
     * limit, while topics covered back to their creation date drop out.
     */
    final void resyncWithNextOffset(SyncEntitiesDTO syncEntitiesDTO) {
        System.out.println("CacheDebug : GetDebug : HistoryDebug : resyncWithNextOffset");

        MessagingDAOFactory daoFactory = (MessagingDAOFactory) this.mobilePlatformFactory.getDAOFactory();
        IGenericList<String> topicPaths = this.mobilePlatformFactory.newList();
        IGenericList<SyncEntityDTO> skippedEntities = this.mobilePlatformFactory.newList();

        boolean requestAgain = false;

        for(SyncEntityDTO syncEntityDTO : syncEntitiesDTO.entity_list ) {
            TopicDTO topicDTO = daoFactory.getTopicDAO().getRecordByPath(syncEntityDTO.url);

            if( topicDTO.created_datetime < syncEntityDTO.sync_from_datetime ) {
                requestAgain = true;

                // The old start becomes the new end, so consecutive windows join; a window from
                // the 8th to the 15th becomes the 1st to the 8th.
                syncEntityDTO.sync_to_datetime = syncEntityDTO.sync_from_datetime;

                ICalendar calendar = this.mobilePlatformFactory.newCalendar(null, null);
                calendar.setDateTimeMillis(syncEntityDTO.sync_from_datetime);
                calendar.addDaysOfMonth(-7);

                syncEntityDTO.sync_from_datetime = calendar.getDateWithOutTime().getTimeInMilliseconds();

                IDateTime syncFrom = this.mobilePlatformFactory.newDateTime(syncEntityDTO.sync_from_datetime);
                IDateTime syncTo = this.mobilePlatformFactory.newDateTime(syncEntityDTO.sync_to_datetime);
                if( this.mobilePlatformFactory.getBuildInfo().isDebugBuild() ) System.out.println("HistoryFetchDebug : CacheDebug : re-request - from "+syncFrom+" to "+syncTo+" limit "+ syncEntityDTO.limit);
            } else {
                // Topics covered back to creation are collected for removal from the repeated
                // request and for the final report.
                skippedEntities.add(syncEntityDTO);
                topicPaths.add(topicDTO.topic_path);
            }
        }

        if( requestAgain ) {
            System.out.println("CacheDebug : GetDebug : HistoryDebug : resyncWithNextOffset - requestAgain");

            // The same SyncEntitiesDTO is fired again, so finished entities must be removed from
            // it first.
            if( skippedEntities.size() > 0 ) {
                for(SyncEntityDTO syncEntityDTO : skippedEntities ) {
                    syncEntitiesDTO.entity_list.remove(syncEntityDTO);
                }
            }

            MessageSyncGateway messageSyncGateway = (MessageSyncGateway) this.mobilePlatformFactory.getSyncAdapter().getSyncGateway(MessageSyncGateway.CLASS_NAME);
            messageSyncGateway.fireReadMessageListRequest(syncEntitiesDTO);
        } else {
            System.out.println("CacheDebug : GetDebug : HistoryDebug : resyncWithNextOffset - end");
            // Every topic has reached its creation date, and STATE_REACHED_END reports them all as
            // done.
            this.reset();

            try {
                // topicPaths holds every topic of the request here, because none needed another
                // window.
                MqttViaHttpInQProcessingEvent event = new MqttViaHttpInQProcessingEvent(MqttViaHttpInQProcessingEvent.STATE_REACHED_END, null, topicPaths);
                this.mobilePlatformFactory.getEventBus().publish(event);
            } catch (VanilaException ve) {
                ve.printStackTrace();
            }
        }
    }

    /**
     * Ends any fetch in progress and publishes STATE_FAILED_WITH_RETRIES with no key or topics.
     */
    final void finishHistoryFetch() {
        this.reset();
        try {
            MqttViaHttpInQProcessingEvent event = new MqttViaHttpInQProcessingEvent(MqttViaHttpInQProcessingEvent.STATE_FAILED_WITH_RETRIES, null, null);
            this.mobilePlatformFactory.getEventBus().publish(event);
        } catch (VanilaException ve) {
            ve.printStackTrace();
        }
    }

    /**
     * perTopicLimit is kept, so later on-demand fetches still use the last multi-topic limit.
     */
    public final void reset() {
        System.out.println("CacheDebug : GetDebug : HistoryDebug : NetworkFetcher reset");
        this.currentKey = null;
        this.pendingTopics = null;
    }
}
