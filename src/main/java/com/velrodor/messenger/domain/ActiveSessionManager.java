/*
 * Builds the MQTT subscription set for the signed-in user and tracks which conversation is on
 * screen, through one app-wide instance. autoConnect reads the user's subscribed topics from the
 * DAO layer and drops those hit by the excluded substrings or by the follower whitelist. It then
 * adds presence paths for topic owners, disconnected-status paths for tracked members, and the
 * personal and room inboxes, and subscribes all of them on the shared transceiver in one call. The
 * ConversationContext is created lazily, and incoming messages are tested against it. reset clears
 * both the context and the tracked-member list.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * To vend app-wide session for mqtt client
 */
public class ActiveSessionManager {

    /**
     * Monitor for autoConnect, so two callers cannot build and subscribe path lists at the same
     * time; any thread waiting on it is woken when a build finishes.
     */
    private final Object lock = new Object();

    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static ActiveSessionManager instance = new ActiveSessionManager();

    /**
     * Substrings tested against topic paths in autoConnect, while isExcluded tests exact
     * membership; null means nothing is excluded.
     */
    private IGenericList<String> excludedPaths;

    /**
     * Whitelist for follower topics: a topic path containing "/followers" is kept only if listed
     * here exactly, and null turns the filter off.
     */
    private IGenericList<String> filterablePaths;

    private ConversationContext currentContext;

    private IMessengerModuleBridge messengerModuleBridge;

    /**
     * Holds member uuids, not topic paths; each one is turned into a disconnected-status path by
     * disconnectedTopicPath when it is subscribed.
     */
    private IGenericList<String> disconnectListeningPaths = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

    public static ActiveSessionManager getInstance() {
        return instance;
    }

    private ActiveSessionManager() {

    }

    /**
     * exclude these paths from being listed in auto-connect
     */
    public void excludePaths(IGenericList<String> paths) {
        // Keeps the caller's list reference, which is read on the next autoConnect and by
        // isExcluded.
        this.excludedPaths = paths;
    }

    public void filterableSubscribedPaths(IGenericList<String> paths) {
        this.filterablePaths = paths;
    }

    public void autoConnect() {

        final IMobilePlatformFactory mpf = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        // Fetched before taking the lock; this same transceiver is what the collected paths are
        // finally subscribed on.
        PubSubTransceiver client = (PubSubTransceiver) mpf.getApplication().newOrGetPubSubTransceiver();

        synchronized (lock) {

            final IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
            final MessagingDAOFactory factory = (MessagingDAOFactory) mobilePlatformFactory.getDAOFactory();

            // The signed-in user's uuid; it drives the topic query, the self-owner check and both
            // inbox paths.
            final String meUuid = KeyValueStore.getInstance().getString("flag_USER_UUID", null);

            // A null result skips all topic filtering, leaving only the tracked-member, personal
            // inbox and room inbox paths.
            IGenericList<TopicDTO> topicDTOs = factory.getTopicDAO().getTopicListByTopicPathFromSubscribedTopics(meUuid);

            // see who are all to be subscribed
            IGenericList paths = mobilePlatformFactory.newList();


            IStringUtils stringUtils = mobilePlatformFactory.getStringUtils();

            if (topicDTOs != null) {

                // Because of the break, each excluded entry removes only the first topic whose
                // path contains it; for example "/news" removes one of two matching topics per
                // call.
                if (excludedPaths != null) {
                    for (String excludedPath : excludedPaths) {
                        for (TopicDTO topicDTO : topicDTOs) {
                            if (stringUtils.isXContainsY(topicDTO.topic_path, excludedPath)) {
                                topicDTOs.remove(topicDTO);
                                break; // break inner foreach loop
                            }
                        }
                    }
                }

                if (filterablePaths != null) {

                    // Matches are collected first and removed afterwards, so topicDTOs is not
                    // changed while it is being iterated.
                    IGenericList<TopicDTO> toBeRemovedList = mobilePlatformFactory.newList();

                    for (TopicDTO topicDTO : topicDTOs) {

                        // Example: with the whitelist ["a/followers"], "b/followers" is removed,
                        // while "a/followers" and "b/posts" are kept.
                        if (stringUtils.isXContainsY(topicDTO.topic_path, "/followers") && !filterablePaths.contains(topicDTO.topic_path)) {

                            toBeRemovedList.add(topicDTO);

                        }

                    }

                    for (TopicDTO topicDTO : toBeRemovedList) {

                        topicDTOs.remove(topicDTO);

                    }

                }

                for (TopicDTO topicDTO : topicDTOs) {

                    paths.add(topicDTO.topic_path);

                    // Only topics owned by someone else and with a known owner add that owner's
                    // broker connected and disconnected paths, which give presence updates.
                    if (! stringUtils.areXAndYEqual(topicDTO.topic_owner_uuid, meUuid) && topicDTO.topic_owner_uuid != null) {
                        String ownerUuid = topicDTO.topic_owner_uuid;
                        paths.add("$SYS/brokers/"+ brokerAddress() +"/clients/" + ownerUuid + "/connected"); // subscribes to get notified of their online status
                        paths.add(disconnectedTopicPath(topicDTO.topic_owner_uuid)); // subscribes to get notified of their offline status
                    }

                }
            }

            if (paths == null) {
                paths = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            }

            // Re-adds the status paths of members tracked through
            // startListeningDisconnectedInterestAbout, skipping any that the owner loop already
            // added.
            for (String disconnectListeningPath : disconnectListeningPaths) {
                String offlinePath = disconnectedTopicPath(disconnectListeningPath); // subscribes to get notified of their offline status
                if(! paths.contains(offlinePath)) {
                    paths.add(offlinePath);
                }
            }


            paths.add("chat/user/" + meUuid +"/inbox"); // chat - personal mailbox

            /* chat-ROOM api */
            if(!paths.contains(chatRoomInboxApiPath(meUuid))) {
                paths.add(chatRoomInboxApiPath(meUuid));
            }
            /* end chat-ROOM api */


            if (!client.isConnected()) {

                if (paths == null) {
                    client.connect();
                } else {
                    subscribeAll(mobilePlatformFactory, paths, client);
                }

            } else {

                // as there is already a connection established, so just subscribe to the new interests
                // in order to get notified
                if (paths != null) {
                    subscribeAll(mobilePlatformFactory, paths, client);
                }
            }

            // Wakes any thread waiting on lock once this subscription round is done.
            lock.notifyAll();
        }

    }

    /**
     * Room-API inbox path, kept apart from the personal chat/user inbox path.
     */
    private static String chatRoomInboxApiPath(String meUuid){
        return "chat/room/" + meUuid +"/inbox/api";
    }

    /**
     * Example: memberUuid "u1" gives "$SYS/brokers/" + brokerAddress() +
     * "/clients/u1/disconnected".
     */
    private static String disconnectedTopicPath(String memberUuid) {
        return "$SYS/brokers/"+ brokerAddress() +"/clients/" + memberUuid + "/disconnected";
    }

    /**
     * Chooses the broker id used inside presence paths: debug builds get the dev broker and other
     * builds the main one.
     */
    private static String brokerAddress() {
        if (((MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo()).isDebugBuild()) {
            return "devbroker@10.10.10.13";
        } else {
            return "broker@10.10.10.14";
        }
    }

    /**
     * Puts every path into one map with the value 1, the same value used by
     * startListeningDisconnectedInterestAbout, and sends a single subscribe call.
     */
    private static void subscribeAll(IMobilePlatformFactory mobilePlatformFactory, IGenericList<String> paths, PubSubTransceiver client) {
        IGenericMap subscribeMap = mobilePlatformFactory.newMap();
        for (String topicPath : paths) {

            // Debug builds print each subscribed path.
            if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                System.out.println("MqttDebug - auto - subscribed on "+topicPath);
            }
            subscribeMap.put(topicPath, 1);
        }
        client.subscribe(subscribeMap);
    }


    public void setMessengerModuleBridge(IMessengerModuleBridge messengerModuleBridge) {
        this.messengerModuleBridge = messengerModuleBridge;
    }

    public IMessengerModuleBridge getMessengerModuleBridge() {
        return messengerModuleBridge;
    }

    public void setCurrentContext(ConversationContext currentContext) {
        this.currentContext = currentContext;
    }

    /**
     * Created lazily with the shared transceiver as its change listener, so later context changes
     * reach the transceiver; the cast expects the transceiver to implement IContextChangeListener.
     */
    public ConversationContext getCurrentContext() {

        if(currentContext == null) {
            currentContext = new ConversationContext((IContextChangeListener) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver());
        }

        return currentContext;
    }

    /**
     * true if the given messageDTO is belonging to the current context
     */
    public boolean belongsToCurrentContext(MessageDTO messageDTO) {

        // With no context nothing matches; getCurrentContext is not used here, so no context is
        // created.
        if (currentContext == null) {
            return false;
        }

        IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();

        // A parent message in context means a reply view: only replies to that message match, and
        // the topic is not checked.
        if(currentContext.messageDTO != null) {

            if (stringUtils.areXAndYEqual(messageDTO.parent_message_uuid, currentContext.messageDTO.message_uuid)) {
                return true;
            }

        } else if(currentContext.topicDTO != null) {
            // first level convo in a topic

            TopicDTO topicDTO = currentContext.topicDTO;

            // match if the topic uuids are equal OR p2p case & from user-uuid is equal to topic-owner_uuid
            if (stringUtils.areXAndYEqual(messageDTO.topic_uuid, topicDTO.topic_uuid)) {
                return true;
            } else if (topicDTO.conversation_type == TopicDTO.CONVERSATION_TYPE_1_TO_1 && stringUtils.areXAndYEqual(messageDTO.from_uuid, topicDTO.topic_owner_uuid)) {
                return true;
            }
        }

        return false;
    }

    public boolean belongsToCurrentTopic(String topicUUid) {

        if (currentContext == null) {
            return false;
        }

        IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();

        boolean belonging = false;

        // False unless a topic is set; an open parent message does not matter here.
        if (currentContext.topicDTO != null) {

            belonging = stringUtils.areXAndYEqual(topicUUid, currentContext.topicDTO.topic_uuid);

        }

        return belonging;
    }

    public void disconnect() {
        // Only the transceiver is disconnected; the context and the tracked members are kept.
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver().disconnect();
    }

    public void reset() {
        // Clearing the context makes the next getCurrentContext build a fresh one, and clearing
        // the list stops autoConnect from re-adding those members' paths.
        setCurrentContext(null);
        disconnectListeningPaths.clear();
        ((PubSubTransceiver) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver()).reset();
    }

    /**
     * Returns true only for MQTT request responses whose responseState is
     * MESSAGE_TYPE_DISCONNECT. The request type is matched by substring.
     */
    public boolean onNetResponseProcessingCompletedEvent(NetResponseProcessingCompletedEvent event) {

        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        IStringUtils stringUtils = mobilePlatformFactory.getStringUtils();

        // The request type is matched by substring, and the cast expects the processed result to
        // be an MqttResponseDTO in that case.
        if (stringUtils.isXContainsY(event.mRequestType, MqttRequestDTO.CLASS_NAME)) {
            MqttResponseDTO resp = (MqttResponseDTO) event.mProcessedResultDTO;
            if (resp.responseState == MqttMessageDTO.MESSAGE_TYPE_DISCONNECT) {
                return true;
            }
        }

        return false;
    }

    public boolean isExcluded(String path) {

        // Exact match only, unlike the substring test that autoConnect applies to the same list.
        if(excludedPaths != null && excludedPaths.contains(path)){
            return true;
        }

        return false;
    }

    public void startListeningDisconnectedInterestAbout(String memberUuid) {

        // A member already tracked is ignored, so repeat calls subscribe only once.
        if(disconnectListeningPaths.contains(memberUuid)) {
            return;
        }

        disconnectListeningPaths.add(memberUuid);

        // Subscribes at once instead of waiting for the next autoConnect, which re-adds the path
        // later from the list.
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver().subscribe(disconnectedTopicPath(memberUuid), 1);
    }

    public void stopListeningDisconnectedInterestAbout(String memberUuid) {

        // Members that are not tracked are ignored, so there is no unsubscribe for a path this
        // class never added.
        if(! disconnectListeningPaths.contains(memberUuid)) {
            return;
        }

        disconnectListeningPaths.remove(memberUuid);

        MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver().unsubscribe(disconnectedTopicPath(memberUuid));
    }
}
