/*
 * Singleton event subscriber that turns pub/sub connectivity, follow-list, incoming-queue and
 * network-response events into banner updates and connected callbacks. Those go to connectivity
 * watchdogs held through weak references. It receives nothing until subscribeToEvents is called. A
 * connected event that arrives before the follow-type list exists sets followListPending, and the
 * next FollowListChangedEvent then runs the deferred connected handling. History sync starts only
 * when the very first incoming-queue processing completes. autoConnectIfRequired replays the
 * current connectivity state and reconnects when neither connected nor connecting.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class MqttAutoConnectHelper extends VanilaObject implements IEventSubscriber {

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private IStringUtils stringUtils = platformFactory.getStringUtils();
    /**
     * Weak references keep registration from holding watchdogs alive. Entries whose target is gone
     * stay in the list and are skipped during dispatch, not removed.
     */
    private IGenericList<IWeakReference<IConnectivityWatchDog>> watchDogs = platformFactory.newList();
    private MessengerFactory messengerFactory = MessengerFactory.getInstance();
    private static MqttAutoConnectHelper instance = new MqttAutoConnectHelper();
    /**
     * Set when CONNECTED arrives before the follow-type list is loaded. The next
     * FollowListChangedEvent clears it and runs handleConnected.
     */
    private boolean followListPending;

    public static MqttAutoConnectHelper getInstance() {
        return instance;
    }

    private MqttAutoConnectHelper() {
    }

    /**
     * Registers for four event types by class name. unsubscribeToEvents removes the same four.
     */
    public void subscribeToEvents() {
        platformFactory.getEventBus().subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        platformFactory.getEventBus().subscribe(PubSubConnectivityEvent.CLASS_NAME, this);
        platformFactory.getEventBus().subscribe(FollowListChangedEvent.CLASS_NAME, this);
        platformFactory.getEventBus().subscribe(MqttInQProcessingEvent.CLASS_NAME, this);

    }

    public void unsubscribeToEvents() {
        platformFactory.getEventBus().unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        platformFactory.getEventBus().unsubscribe(PubSubConnectivityEvent.CLASS_NAME, this);
        platformFactory.getEventBus().unsubscribe(FollowListChangedEvent.CLASS_NAME, this);
        platformFactory.getEventBus().unsubscribe(MqttInQProcessingEvent.CLASS_NAME, this);
    }

    /**
     * Skips registration when a live entry already reports isEqualsTo for this watchdog. Cleared
     * entries never block a new add.
     */
    public void addConnectivityWatchDog(IConnectivityWatchDog watchDog) {
        boolean add = true;
        for (IWeakReference<IConnectivityWatchDog> ref : watchDogs) {
            IConnectivityWatchDog observer = ref.get();
            if (null != observer && observer.isEqualsTo(watchDog)) {
                add = false;
                break;
            }
        }
        if (add) {
            watchDogs.add(platformFactory.newWeakReference(watchDog));
        }
    }

    /**
     * Removes only the first live matching entry, and stops right after the removal so the loop
     * never continues over the changed list.
     */
    public void removeConnectivityWatchDog(IConnectivityWatchDog watchDog) {
        for (IWeakReference<IConnectivityWatchDog> ref : watchDogs) {
            IConnectivityWatchDog observer = ref.get();
            if (null != observer && observer.isEqualsTo(watchDog)) {
                watchDogs.remove(ref);
                break;
            }
        }
    }

    /**
     * Filters the given paths, then replays the transceiver's current connectivity event so the
     * banners match the real state.
     */
    public void autoConnectIfRequired(IGenericList<String> exclusionPaths) {
        ActiveSessionManager.getInstance().filterableSubscribedPaths(exclusionPaths);
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver();
        onPubSubConnectivityChanged(pubSubTransceiver.getConnectivityEvent());
        // CONNECTING also counts as connected, so no reconnect is started then.
        boolean connected = pubSubTransceiver.isConnected() || pubSubTransceiver.getConnectionState() == PubSubTransceiver.CONNECTION_STATE_CONNECTING;
        // When not connected, it clears the context user and deletes none-type member states. It
        // then excludes the "following" path, reloads the context with the current user as member,
        // and auto-connects. This order rebuilds the context before the connect starts.
        if (!connected) {
            ActiveSessionManager.getInstance().getCurrentContext().withUser(null);
            messengerFactory.getMemberModel().deleteNoneTypeMemberStates();
            ConversationContext conversationContext = ActiveSessionManager.getInstance().getCurrentContext();
            IGenericList<String> exclPaths = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
            exclPaths.add("following");
            ActiveSessionManager.getInstance().excludePaths(exclPaths);
            conversationContext.withUser(messengerFactory.getUserModel().toMemberDTO(messengerFactory.getUserModel().getUser()));
            conversationContext.loadContext();
            ActiveSessionManager.getInstance().autoConnect();
        }
    }

    /**
     * Subscribes each topic path, skipping null entries and paths the session manager marks as
     * excluded.
     */
    public void autoSubscribeIfRequired(IGenericList<TopicDTO> topicList) {
        IPubSubTransceiver pubSubTransceiver = platformFactory.getApplication().newOrGetPubSubTransceiver();

        for (TopicDTO topicDTO : topicList) {
            if (topicDTO == null) continue;
            if (!ActiveSessionManager.getInstance().isExcluded(topicDTO.topic_path)) {
                pubSubTransceiver.subscribe(topicDTO.topic_path, 1);
            }
        }
    }

    /**
     * Dispatches on event type, and each event matches at most one branch. Types not listed here
     * are ignored.
     */
    @Override
    public void onEvent(IEvent event) {
        if (event.isInstanceOf(PubSubConnectivityEvent.class)) {
            onPubSubConnectivityChanged((PubSubConnectivityEvent) event);
        } else if (event.isInstanceOf(FollowListChangedEvent.class)) {
            // The test reduces to followListPending being true. It is cleared before
            // handleConnected, so one pending connect triggers the handling only once.
            if (followListPending != false && followListPending) {
                followListPending = false;
                handleConnected();
            }
        } else if (event.isInstanceOf(MqttInQProcessingEvent.class)) {
            MqttInQProcessingEvent inQ = (MqttInQProcessingEvent) event;
            // While processing, an empty queue hides the banner. Otherwise the banner shows the
            // count, so pendingCount 3 shows "Processing messages... 3".
            if (inQ.processingState == MqttInQProcessingEvent.STATE_STARTED ||
                    inQ.processingState == MqttInQProcessingEvent.STATE_IN_Q_PROCESSING) {
                if (inQ.pendingCount == 0) {
                    hideConnectivityBanner();
                } else {
                    showConnectivityBanner("Processing messages... " + inQ.pendingCount, "#7AA404", true);
                }
            } else if (inQ.processingState == MqttInQProcessingEvent.STATE_COMPLETED) {
                hideConnectivityBanner();
                // History sync runs only after the very first queue processing completes, not
                // after later runs.
                if (inQ.isVeryFirst) {
                    MessageLoader.getInstance().onConnectMqttQProcessingCompleteSyncHistory();
                }
            }
        } else if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent) event;
            // Handles only responses to requests whose type contains MqttRequestDTO's class name
            // and whose result is not a plain NetResponseDTO. SUBACK and UNSUBACK update the
            // follow types' subscribed state and hide the banner. A null topic list or any other
            // response state is ignored.
            if (stringUtils.isXContainsY(responseEvent.mRequestType, MqttRequestDTO.CLASS_NAME)) {
                if (!responseEvent.mProcessedResultDTO.isInstanceOf(NetResponseDTO.class)) {
                    MqttResponseDTO responseDTO = (MqttResponseDTO) responseEvent.mProcessedResultDTO;
                    IGenericList<String> subscribedChannels = responseDTO.topicList;
                    if (subscribedChannels != null) {
                        if (responseDTO.responseState == MqttMessageDTO.MESSAGE_TYPE_SUBACK) {
                            messengerFactory.getFollowTypeModel().updateSubscribedState(subscribedChannels);
                            hideConnectivityBanner();
                        } else if (responseDTO.responseState == MqttMessageDTO.MESSAGE_TYPE_UNSUBACK) {
                            messengerFactory.getFollowTypeModel().updateUnsubscribedState(subscribedChannels);
                            hideConnectivityBanner();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null event comes from autoConnectIfRequired when the transceiver has no connectivity
     * event. The state is then taken from isConnected directly.
     */
    private void onPubSubConnectivityChanged(PubSubConnectivityEvent event) {
        IPubSubTransceiver pubSubTransceiver = platformFactory.getApplication().newOrGetPubSubTransceiver();
        if (event == null) {
            if (pubSubTransceiver.isConnected()) {
                PubSubTransceiver transceiver = (PubSubTransceiver) pubSubTransceiver;
                boolean hasExclusiveSubscription = transceiver.isSubscribed();
                messengerFactory.getUserModel().setSelfListening(hasExclusiveSubscription);
                hideConnectivityBanner();
            } else {
                boolean isSelfListening = messengerFactory.getUserModel().isSelfListening();
                showConnectivityBanner("Establishing connection...", "#222222", isSelfListening);
            }

        } else if (event.state == PubSubTransceiver.CONNECTION_STATE_CONNECTED) {
            boolean isSelfListening = messengerFactory.getUserModel().isSelfListening();
            showConnectivityBanner("Connected", "#7AA404", isSelfListening);

            // Defers the connected handling until the follow-type list exists.
            if (messengerFactory.getFollowTypeModel().getFollowTypeList() != null) {
                handleConnected();
            } else {
                followListPending = true;
            }
            PubSubTransceiver transceiver = (PubSubTransceiver) pubSubTransceiver;
            // Flushes the transceiver's event after the connected handling.
            transceiver.flushEvent();

        } else {
            // Any state other than CONNECTED clears self-listening before the banner is shown.
            messengerFactory.getUserModel().setSelfListening(false);
            // A lost connection shows the event label on a dark banner. Every other non-connected
            // state shows it in orange.
            if (event.state == PubSubTransceiver.CONNECTION_STATE_LOST) {
                showConnectivityBanner(event.label, "#222222", messengerFactory.getUserModel().isSelfListening());
            } else {
                showConnectivityBanner(event.label, "#FF9800", messengerFactory.getUserModel().isSelfListening());
            }
        }
    }

    /**
     * Reloads the follow-type list only when deleting none-type member states reports true. The
     * onboarded flag is removed before its event is sent, so that event fires once. The
     * came-online event is sent on every call, and then each live watchdog is notified.
     */
    private void handleConnected() {
        if (messengerFactory.getMemberModel().deleteNoneTypeMemberStates()) {
            messengerFactory.getFollowTypeModel().loadFollowTypeList();
        }
        boolean fireOnboardedEvent = KeyValueStore.getInstance()
                .getBoolean("flag_FIRE_ONBOARDED_EVENT", false);
        if (fireOnboardedEvent) {
            KeyValueStore.getInstance().remove("flag_FIRE_ONBOARDED_EVENT");
            messengerFactory.getPeer2PeerIO().sendUserOnboardedEvent(messengerFactory.getFollowTypeModel().getFollowTypeList());
        }
        messengerFactory.getPeer2PeerIO().sendUserCameOnlineEvent(messengerFactory.getFollowTypeModel().getFollowTypeList());
        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : PubSubDebug : onConnectedHandleAppSpecificStates " + this.watchDogs);
        }

        if (watchDogs == null || watchDogs.size() == 0) return;
        for (IWeakReference<IConnectivityWatchDog> ref : watchDogs) {
            IConnectivityWatchDog observer = ref.get();
            if (null != observer) {
                observer.onConnectedHandleAppSpecificStates();
            }
        }
    }

    private void hideConnectivityBanner() {
        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : PubSubDebug : hideConnectivityBannerView " + watchDogs);
        }

        if (watchDogs == null || watchDogs.size() == 0) return;
        for (IWeakReference<IConnectivityWatchDog> ref : watchDogs) {
            IConnectivityWatchDog observer = ref.get();
            if (null != observer) {
                observer.hideConnectivityBannerView();
            }
        }
    }

    private void showConnectivityBanner(String message, String color, boolean isSelfListening) {
        if (platformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : PubSubDebug : showConnectivityBannerView " + message + " <> " + watchDogs);
        }

        if (watchDogs == null || watchDogs.size() == 0) return;
        for (IWeakReference<IConnectivityWatchDog> ref : watchDogs) {
            IConnectivityWatchDog observer = ref.get();
            if (null != observer) {
                observer.showConnectivityBannerView(message, color, isSelfListening);
            }
        }
    }

    /**
     * Trims the transceiver's "/followers" subscriptions to the given list and returns the list
     * the transceiver reports back.
     */
    public IGenericList<String> trimOngoingFollowingSubscriptionsTo(IGenericList<String> newCompoundList) {
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) platformFactory.getApplication().newOrGetPubSubTransceiver();
        return pubSubTransceiver.syncSubscriptions(newCompoundList, "/followers");
    }
}
