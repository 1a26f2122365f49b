/*
 * Acts as the client side of an MQTT publish/subscribe link. Each connect, disconnect, subscribe,
 * unsubscribe and publish call becomes an MqttRequestDTO that carries the client id, user uuid and
 * auth token, and is fired at the sync gateway. The gateway's callbacks (onConnected,
 * onSubscribed, onMessageArrived and the rest) update shared state and post background jobs for
 * message processing. One ordered connectionState integer, together with the disconnecting and
 * connectRequested flags, decides when to reconnect. Desired topics live in topicSubscriptions and
 * are replayed on every onConnected, while broker-confirmed topics live in subscribedTopics.
 * Credentials load lazily in initialize, and reset clears them so the next call reloads them.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.droid.util.Crypto;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.job.IOAsyncJob;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.IMqttInQueue;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;
import com.tortalia.mobile.sync.dtos.MqttTopicDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.events.NetworkAvailabilityEvent;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.gateways.MqttSyncGateway;

/**
 * Plays three roles at once: it receives NetworkAvailabilityEvent through onEvent, it serves as
 * the transceiver the sync layer calls back, and it listens for ConversationContext changes that
 * toggle readiness.
 */
public class PubSubTransceiver extends VanilaObject implements IEventSubscriber, IPubSubTransceiver, IContextChangeListener
{
    public static final int QOS_0 = 0;
    public static final int QOS_1 = 1;
    public static final int QOS_2 = 2;

    /**
     * Declared as QoS 0, yet syncSubscriptions subscribes with QOS_1 and every unsubscribe topic
     * is sent with QOS_0, whatever this value is.
     */
    public static final int SUPPORTED_QOS = QOS_0;

    public static final int RETAIN_POLICY_NOT_REQUIRED = 0;
    public static final int RETAIN_POLICY_RETAIN = 1;

    /**
     * The numeric order matters. onConnectionLost tests "> LOST", disconnect tests ">= CONNECTING"
     * and subscribe(map) tests "<= CONNECTING", so inserting or renumbering a state changes all
     * three decisions.
     */
    public static final int CONNECTION_STATE_IDLE = 0;
    public static final int CONNECTION_STATE_LOST = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_DISCONNECTED = 4;

    public static final String REQUEST_TYPE_P2P_ENTITY_CHANGE = "REQUEST_TYPE_P2P_ENTITY_CHANGE";
    public static final String REQUEST_TYPE_MESSAGE_ARRIVED = "REQUEST_TYPE_MESSAGE_ARRIVED";
    public static final String REQUEST_TYPE_MESSAGE_DELIVERED = "REQUEST_TYPE_MESSAGE_DELIVERED";
    public static final String REQUEST_TYPE_MESSAGE_SENT = "REQUEST_TYPE_MESSAGE_SENT";

    private final Object lock = new Object();

    /**
     * Identity fields filled by initialize and copied into every request by createRequestDto;
     * reset nulls them.
     */
    private String clientId;
    private String userUuid;
    /**
     * Used as enclosedObjectUuid for batch subscribe requests and echoed as
     * mContainedObjectUniqueId in the first onSubscribed event; unsubscribeUuid does the same for
     * batch unsubscribes.
     */
    private String requestUuid;
    private String unsubscribeUuid;
    private String authToken;

    private int connectionState;
    /**
     * Last pending count reported by the broker; zero means no arrival batch is open, and
     * onMessageArrived starts a new MessageLoader transaction.
     */
    private int cachedPendingCount;
    /**
     * Set by disconnect and cleared by connect when the network is reachable; while set,
     * onConnectionLost does not reconnect.
     */
    private boolean disconnecting;
    /**
     * Set by the first connect so that only one CONNECT request is fired; only reset clears it, so
     * later connect calls just update state and publish events.
     */
    private boolean connectRequested;
    private boolean sameUserAllowed;
    private boolean transceiverReady;
    /**
     * Becomes true when an arrival batch first completes or when HistoryFetchJob fires; it gates
     * the history fetch in onSubscribed and the flag carried by MqttInQProcessingEvent.
     */
    private boolean historyLoaded;

    /**
     * Captured once at construction and passed to the history and arrival processors.
     */
    private long creationTime;

    private MqttSyncGateway syncGateway;
    private IStringUtils stringUtils;
    private INumberUtils numberUtils;
    private IMqttInQueue mqttInQueue;
    private PubSubConnectivityEvent connectivityEvent;
    /**
     * Desired topics mapped to QoS. subscribe(map) replaces it wholesale, unsubscribe calls remove
     * entries, and onConnected replays it after every (re)connect.
     */
    private IGenericMap<String, Integer> topicSubscriptions;
    /**
     * Topics the broker confirmed. Entries are added in onSubscribed and removed in onUnsubscribed
     * or by the single-topic unsubscribe, and the list is cleared on every onConnected.
     */
    private IGenericList<String> subscribedTopics;
    private IMobilePlatformFactory platformFactory;
    private IMqttMessageIOListener messageIOListener;
    private HistoryFetchJob historyFetchJob;
    /**
     * Payload holder for the most recent fire-and-forget publish, compared byte for byte in
     * onMessageDelivered to silence its echo.
     */
    private MqttMessageDTO lastFireAndForgetMessage;

    /**
     * When non-null, publish encrypts outgoing payloads in place and MessageArrivedJob decrypts
     * incoming ones with it.
     */
    private byte[] tlsKey;

    /**
     * Does not call initialize, so collections, gateway and credentials stay null until the first
     * connect, subscribe, unsubscribe, publish or qualifying disconnect call.
     */
    public PubSubTransceiver(IMqttMessageIOListener listener, boolean allowSameUser)
    {
        this.messageIOListener = listener;
        sameUserAllowed = allowSameUser;
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        creationTime = platformFactory.newDateTime().getTimeInMilliseconds();
        transceiverReady = false;
        numberUtils = platformFactory.getNumberUtils();
        stringUtils = platformFactory.getStringUtils();
    }

    public void setMqttMessageIOListener(IMqttMessageIOListener listener)
    {
        this.messageIOListener = listener;
    }

    /**
     * Collections are cleared in place while syncGateway and authToken are nulled, so the next
     * initialize fails its early-return guard and reloads everything. The network subscription is
     * dropped here; connect adds it back.
     */
    public void reset()
    {
        syncGateway = null;
        userUuid = null;
        clientId = null;
        authToken = null;
        if (null != topicSubscriptions)
        {
            topicSubscriptions.clear();
        }
        if(null != subscribedTopics)
        {
            subscribedTopics.clear();
        }
        connectionState = CONNECTION_STATE_IDLE;
        disconnecting = false;
        connectRequested = false;
        connectivityEvent = null;
        unsubscribeUuid = null;
        requestUuid = null;
        transceiverReady = false;
        cachedPendingCount = 0;
        historyLoaded = false;
        platformFactory.getEventBus().unsubscribe(NetworkAvailabilityEvent.CLASS_NAME, this);
    }

    /**
     * Marks the transceiver ready on every call. The full setup runs only when the gateway or
     * token is missing. If the stored auth token is null, every call rebuilds both topic
     * collections and draws new request uuids, discarding whatever they held.
     */
    private void initialize()
    {
        transceiverReady = true;
        if (null != syncGateway && null != authToken)
        {
            return;
        }
        topicSubscriptions = platformFactory.newMap();
        subscribedTopics = platformFactory.newList();
        syncGateway = (MqttSyncGateway) platformFactory.getSyncAdapter().getSyncGateway(MqttSyncGateway.CLASS_NAME);
        userUuid = KeyValueStore.getInstance().getString("flag_USER_UUID", null);
        authToken = KeyValueStore.getInstance().getString("flag_USER_AUTH_TOKEN", null);
        if (sameUserAllowed)
        {
            // Example: userUuid "u1" on device "d9" gives clientId "u1_d9" when same-user messages
            // are allowed, so each device of one user gets its own broker client; otherwise the id
            // is just "u1".
            clientId = userUuid + "_" + ((MobilePlatformInfo)platformFactory.getPlatformInfo()).deviceIdentifier;
        }
        else
        {
            clientId = userUuid;
        }
        requestUuid = platformFactory.getUUIDGenerator().getRandomUUID();
        unsubscribeUuid = platformFactory.getUUIDGenerator().getRandomUUID();
    }

    /**
     * The event is also kept in connectivityEvent so that getConnectivityEvent can return the last
     * status to a caller that missed the bus publication.
     */
    private void publishConnectivityEvent(String label)
    {
        connectivityEvent = new PubSubConnectivityEvent(
        	connectionState,
                label
        );
        platformFactory.getEventBus().publish(connectivityEvent);
    }

    @Override
    public void setMqttInQueue(IMqttInQueue queue)
    {
        this.mqttInQueue = queue;
    }

    @Override
    public IMqttInQueue getMqttInQueue()
    {
        return mqttInQueue;
    }

    /**
     * A new HistoryMessageProcessor is built for each sync, seeded with this instance's creation
     * time, and results go to the current listener.
     */
    public void onHistoryMessageSync(
        IGenericList<String> knownTopicPaths,
        IGenericList<String> unknownTopicPaths,
        IGenericList<MessageDTO> messages
    )
    {
        new HistoryMessageProcessor(creationTime).processHistory(
                knownTopicPaths,
                unknownTopicPaths,
                messages,
                messageIOListener
        );
    }

    /**
     * Groups arrivals into one MessageLoader transaction using the broker's pending count. Trace
     * with counts 3, 2, 1, 0: the 3 opens the transaction and publishes STATE_STARTED, the 2 and 1
     * mark parts and publish IN_Q_PROCESSING, and the 0 commits and publishes STATE_COMPLETED. A
     * lone arrival with count 0 while no batch is open takes the first branch and leaves
     * cachedPendingCount at 0.
     */
    @Override
    public void onMessageArrived(MqttMessageDTO message, int pendingCount)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : onMessageReceived - " + message);
            System.out.println("MqttDebug : pendingCount - " + pendingCount + " cachedCount " + cachedPendingCount);
        }
        // Arrivals are dropped unless the state is CONNECTED, and they then never reach the
        // in-queue or the listener.
        if (connectionState != CONNECTION_STATE_CONNECTED)
        {
            return;
        }
        if (cachedPendingCount == 0)
        {
            // Real queue traffic has started, so the fallback timer from onSubscribed is stopped
            // before it can mark history loaded on its own.
            if (historyFetchJob != null && !historyLoaded)
            {
                historyFetchJob.cancel();
            }
            MessageLoader.getInstance().setTransactionMode(pendingCount);
            cachedPendingCount = pendingCount;
            platformFactory.getEventBus().publish(new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_STARTED, historyLoaded));
        }
        else if (pendingCount == 0)
        {
            MessageLoader.getInstance().commitTransaction();
            cachedPendingCount = 0;
            if (!historyLoaded)
            {
                historyLoaded = true;
                platformFactory.getEventBus().publish(new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_COMPLETED, true));
            }
            else
            {
                platformFactory.getEventBus().publish(new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_COMPLETED, false));
            }
        }
        else
        {
            MessageLoader.getInstance().markPartOfTransaction();
            cachedPendingCount = pendingCount;
            MqttInQProcessingEvent event = new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_IN_Q_PROCESSING, historyLoaded);
            event.pendingCount = pendingCount;
            platformFactory.getEventBus().publish(event);
        }
        // The transaction state is read now, on the callback thread, so the job processes the
        // message with the state at arrival even if later arrivals change it first.
        int txnState = MessageLoader.getInstance().getTransactionState();
        new MessageArrivedJob(message, this, txnState).post();
    }

    /**
     * The cause is printed before any state check, so every loss is logged even when reconnect is
     * skipped.
     */
    @Override
    public void onConnectionLost(final VanilaException exception)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : onConnectionLost - "
                    + (null != exception ? exception.getExceptionMessage() : ""));
        }
        if(null != exception && null != exception.getCause())
        {
            exception.getCause().printStackTrace();
        }
        //Reconnect on connection loss,
        //except when you are explicitly disconnecting
        if (!disconnecting && connectionState > CONNECTION_STATE_LOST)
        {
            // Reached from CONNECTING, CONNECTED or DISCONNECTED. IDLE and LOST are excluded, so
            // repeated losses do not stack reconnects. The state is set to LOST before connect so
            // the event reports the loss; connect then moves it to CONNECTING or leaves it LOST.
            connectionState = CONNECTION_STATE_LOST;
            publishConnectivityEvent("Connection lost...");
            //Force a reconnect
            connect();
        }
        else
        {
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("MqttDebug : reconnection ignored due to already connecting/connected or disconnecting : mIsDisconnecting ?" 
            + disconnecting + " , mConnectionState = " + (
                        (CONNECTION_STATE_IDLE == connectionState) ? "CONNECTION_STATE_IDLE" :
                                (CONNECTION_STATE_LOST == connectionState) ? "CONNECTION_STATE_LOST" :
                                        (CONNECTION_STATE_CONNECTING == connectionState) ? "CONNECTION_STATE_CONNECTING" :
                                                (CONNECTION_STATE_CONNECTED == connectionState) ? "CONNECTION_STATE_CONNECTED" : null
                ));
            }
        }
    }

    @Override
    public void connect()
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : connect");
        }
        // initialize must run first so that syncGateway and the credentials exist before
        // createRequestDto reads them.
        initialize();
        platformFactory.getEventBus().subscribe(NetworkAvailabilityEvent.CLASS_NAME, this);
        // With no network the state becomes LOST, so the onEvent handler for this just-registered
        // subscription calls connect again once the network returns. The disconnecting flag is
        // cleared only on the reachable branch.
        if (!platformFactory.getSyncAdapter().isNetworkAvailable())
        {
            connectionState = CONNECTION_STATE_LOST;
            publishConnectivityEvent("Network not reachable...");
        }
        else
        {
            disconnecting = false;
            connectionState = CONNECTION_STATE_CONNECTING;
            publishConnectivityEvent("Connecting...");
        }
        // The CONNECT request is fired at most once between resets, even when connect is called
        // again by onConnectionLost, onReconnect or onEvent.
        if (!connectRequested)
        {
            connectRequested = true;
            MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_CONNECT,
                                                         MqttRequestDTO.stringifyMqttMessageType(MqttMessageDTO.MESSAGE_TYPE_CONNECT));
            syncGateway.fireMqttRequest(RequestDTO);
        }
    }

    @Override
    public void disconnect()
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : disconnect");
        }
        // Acts only from CONNECTING, CONNECTED or DISCONNECTED and only once per disconnect.
        // Setting LOST and disconnecting before the request goes out means the connection loss it
        // causes does not trigger a reconnect.
        if (!disconnecting && connectionState >= CONNECTION_STATE_CONNECTING)
        {
            initialize();
            connectionState = CONNECTION_STATE_LOST;
            // An empty desired map means the next onConnected has nothing to replay, so callers
            // must subscribe again after reconnecting.
            topicSubscriptions = platformFactory.newMap();
            disconnecting = true;
            publishConnectivityEvent("Disconnecting...");
            MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_DISCONNECT,
                                                         MqttRequestDTO.stringifyMqttMessageType(MqttMessageDTO.MESSAGE_TYPE_DISCONNECT));
            syncGateway.fireMqttRequest(RequestDTO);
        }
        else
        {
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("MqttDebug : disconnect ignored");
            }
        }
    }

    /**
     * Skips topics the broker already confirmed. The topic is not added to topicSubscriptions, so
     * it is not replayed after a reconnect, and it is sent regardless of connection state. The
     * topic string itself serves as the request's enclosedObjectUuid.
     */
    @Override
    public void subscribe(String topic, int qos)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : subscribe only one");
        }
        initialize();
        if (subscribedTopics.contains(topic))
        {
            return;
        }

        MqttTopicDTO topicDTO = createTopicDto(topic, qos);

        MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_SUBSCRIBE, topic);
        RequestDTO.mqtt_topic_list = platformFactory.newList();
        RequestDTO.mqtt_topic_list.add(topicDTO);
        //Force subscribe
        RequestDTO.overwriteEarlierRequests = true;
        syncGateway.fireMqttRequest(RequestDTO);
    }

    /**
     * The given map becomes the desired set by reference. Below CONNECTING the method only stores
     * it and starts a connect, while at CONNECTING it waits. In both cases onConnected replays the
     * map once the link is up, which is when this method fires the request.
     */
    @Override
    public void subscribe(IGenericMap<String, Integer> topics)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : subscribe many");
        }
        initialize();
        //Always reset the subscription map
        topicSubscriptions = topics;

        if (connectionState <= CONNECTION_STATE_CONNECTING)
        {
            if (connectionState < CONNECTION_STATE_CONNECTING)
            {
                connect();
            }
            return;
        }

        // Every batch subscribe uses the same requestUuid, which onSubscribed later publishes as
        // the contained object id.
        MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_SUBSCRIBE, requestUuid);
        RequestDTO.mqtt_topic_list = platformFactory.newList();
        //Force subscribe
        RequestDTO.overwriteEarlierRequests = true;
        for(String topic : topics.getKeys())
        {
            MqttTopicDTO topicDTO = createTopicDto(topic, topics.get(topic));
            RequestDTO.mqtt_topic_list.add(topicDTO);
        }
        syncGateway.fireMqttRequest(RequestDTO);
    }

    /**
     * Both local stores drop the topic before the broker confirms, so the later onUnsubscribed
     * finds nothing left to remove for it.
     */
    @Override
    public void unsubscribe(String topic)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : unsubscribe " + topic);
        }
        initialize();
        topicSubscriptions.remove(topic);
        subscribedTopics.remove(topic);

        MqttTopicDTO topicDTO = createTopicDto(topic, QOS_0);

        MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_UNSUBSCRIBE, topic);
        RequestDTO.mqtt_topic_list = platformFactory.newList();
        RequestDTO.mqtt_topic_list.add(topicDTO);
        //Force unsubscribe
        RequestDTO.overwriteEarlierRequests = true;

        syncGateway.fireMqttRequest(RequestDTO);
    }

    /**
     * Compares the confirmed topics with newSubscriptions for one object. Confirmed topics that
     * isXContainsY matches against enclosedObjectUuid and that are absent from newSubscriptions
     * are unsubscribed, so topics of other objects survive. New topics that are not yet confirmed
     * are subscribed with QOS_1. Because subscribe(map) replaces topicSubscriptions, the desired
     * set afterwards holds only those new topics. The returned list holds the topics dropped.
     */
    final IGenericList<String> syncSubscriptions(final IGenericList<String> newSubscriptions, String enclosedObjectUuid)
    {
        IGenericList<String> unsubscriptions = platformFactory.newList();
        IGenericMap<String, Integer> subscriptions = platformFactory.newMap();
        //Determine topics to unsubscribe
        for (String oldTopic : this.subscribedTopics)
        {
            if (stringUtils.isXContainsY(oldTopic, enclosedObjectUuid) && !newSubscriptions.contains(oldTopic))
            {
                unsubscriptions.add(oldTopic);
            }
        }
        //Determine the topics to subscribe
        for (String newTopic : newSubscriptions)
        {
            if (!this.subscribedTopics.contains(newTopic))
            {
                subscriptions.put(newTopic, QOS_1);
            }
        }
        // The size checks avoid firing an unsubscribe or subscribe request with an empty topic
        // list.
        if(unsubscriptions.size() > 0)
        {
            unsubscribe(unsubscriptions);
        }
        if(subscriptions.size() > 0)
        {
            subscribe(subscriptions);
        }
        return unsubscriptions;
    }

    /**
     * Only topicSubscriptions is updated here; subscribedTopics keeps the topics until
     * onUnsubscribed confirms them. An empty list still fires a request with no topics.
     */
    @Override
    public void unsubscribe(IGenericList<String> topics)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : unsubscribe " + topics);
        }
        initialize();

        MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_UNSUBSCRIBE, unsubscribeUuid);
        RequestDTO.mqtt_topic_list = platformFactory.newList();
        //Force unsubscribe
        RequestDTO.overwriteEarlierRequests = true;
        for(String topic : topics)
        {
            topicSubscriptions.remove(topic);

            MqttTopicDTO topicDTO = createTopicDto(topic, QOS_0);
            RequestDTO.mqtt_topic_list.add(topicDTO);
        }
        syncGateway.fireMqttRequest(RequestDTO);
    }

    /**
     * The caller's message object is changed in place: its payload is replaced by the ciphertext,
     * and if Crypto.encrypt returns null the original bytes are kept. The fireAndForget flag is
     * copied onto the request so the publish callbacks can handle it silently.
     */
    @Override
    public void publish(MqttMessageDTO message)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : publish to " + message.topic);
        }
        initialize();
        if(null != tlsKey)
        {
            byte[] encryptedContent = Crypto.encrypt(tlsKey, message.message);
            if(null != encryptedContent)
            {
                message.message = encryptedContent;
            }
        }
        MqttRequestDTO RequestDTO = createRequestDto(MqttMessageDTO.MESSAGE_TYPE_PUBLISH, message.enclosedObjectUuid);
        RequestDTO.mqtt_message_list = platformFactory.newList();
        RequestDTO.mqtt_message_list.add(message);
        RequestDTO.overwriteEarlierRequests = message.overwriteMessagesWithSameIdentity;
        RequestDTO.fireAndForget = message.fireAndForget;

        syncGateway.fireMqttRequest(RequestDTO);
    }

    //Internal Callback
    @Override
    public void onConnected(MqttResponseDTO mProcessedResultDTO)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : onConnected");
        }

        // IDLE here means reset ran after the connect was requested, so a late connect
        // acknowledgement must not revive the link.
        if(connectionState == CONNECTION_STATE_IDLE)
        {
            System.out.println("MqttDebug : onConnected - ignored.");
            return;
        }

        connectionState = CONNECTION_STATE_CONNECTED;
        publishConnectivityEvent("Connected...");

        // A new broker session starts with no confirmed topics, so the list is emptied before the
        // desired map is replayed; subscribe(map) now sees CONNECTED and fires the request.
        if (null != subscribedTopics)
        {
            subscribedTopics.clear();
        }

        if (null != topicSubscriptions && topicSubscriptions.size() > 0)
        {
            subscribe(topicSubscriptions);
        }
        else
        {
            publishConnectivityEvent("Connected... but no topics to subscribe");
        }
    }

    @Override
	public void onSubscribed(MqttResponseDTO mProcessedResultDTO)
    {
		if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
				&& null != mProcessedResultDTO.request.mqtt_topic_list)
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onSubscribed to " + mProcessedResultDTO.request.mqtt_topic_list);
			}
            // True when nothing was confirmed before this response, which after the clear in
            // onConnected holds for the first subscription after each connect.
            boolean firstTimeSync = subscribedTopics.isEmpty();
			for (MqttTopicDTO topicDTO : mProcessedResultDTO.request.mqtt_topic_list)
			{
                String topic = topicDTO.topic;
				if (!subscribedTopics.contains(topic))
				{
					subscribedTopics.add(topic);
				}
			}
            // The history steps run only once per load: they start the fallback timer, announce
            // completion of the subscribe request under the key CLASS_NAME + "/" + type name with
            // requestUuid, and publish STATE_STARTED.
            if(firstTimeSync && !historyLoaded)
            {
                historyFetchJob = new HistoryFetchJob();
                historyFetchJob.post();
                NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
                event.mRequestType = MqttRequestDTO.CLASS_NAME + "/" + MqttRequestDTO.stringifyMqttMessageType(MqttMessageDTO.MESSAGE_TYPE_SUBSCRIBE);
                event.mContainedObjectUniqueId = requestUuid;
                event.mProcessedResultDTO = mProcessedResultDTO;
                platformFactory.getEventBus().publish(event);
                platformFactory.getEventBus().publish(new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_STARTED, historyLoaded));
            }
            // Runs after every subscription response with a topic list, not only the first one.
            OutMessagePool.getInstance().process();
		}
		else
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onSubscribed ?");
			}
		}
	}

    @Override
	public void onUnsubscribed(MqttResponseDTO mProcessedResultDTO)
    {
		if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
				&& null != mProcessedResultDTO.request.mqtt_topic_list)
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onUnsubscribed to " + mProcessedResultDTO.request.mqtt_topic_list);
			}
			// Only topics that are still listed are removed, so topics already removed by the
			// single-topic unsubscribe are skipped.
			for (MqttTopicDTO topicDTO : mProcessedResultDTO.request.mqtt_topic_list)
			{
                String topic = topicDTO.topic;
				if (subscribedTopics.contains(topic))
				{
					subscribedTopics.remove(topic);
				}
			}
		}
		else
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onUnsubscribed ?");
			}
		}
	}

    @Override
	public void onDisconnected(MqttResponseDTO mProcessedResultDTO)
    {
		if (platformFactory.getBuildInfo().isDebugBuild())
		{
			System.out.println("MqttDebug : onDisconnected");
		}
		// DISCONNECTED lasts only for the published event. The state then drops to LOST, so a
		// later reachable NetworkAvailabilityEvent can reconnect. getConnectivityEvent will then
		// see a mismatch and relabel the stored event "Network not reachable...".
		connectionState = CONNECTION_STATE_DISCONNECTED;
		publishConnectivityEvent("Disconnected...");
		connectionState = CONNECTION_STATE_LOST;
	}

    @Override
	public void onPublished(MqttResponseDTO mProcessedResultDTO)
    {
		if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
				&& null != mProcessedResultDTO.request.mqtt_message_list)
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : MessageIO : onPublished to "
						+ mProcessedResultDTO.request.mqtt_message_list.get(0).topic);
			}
            // Only the first message of the request is inspected. Fire-and-forget publishes are
            // remembered for debouncing in onMessageDelivered and are not reported to the
            // listener.
            if (mProcessedResultDTO.request.fireAndForget)
            {
                lastFireAndForgetMessage = mProcessedResultDTO.request.mqtt_message_list.get(0);
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("MqttDebug : MessageIO : onPublished silent");
                }
                return;
            }
            new PublishResponseJob(mProcessedResultDTO, this).post();
		}
		else
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : MessageIO : onPublished ?");
			}
		}
	}

    @Override
	public void onPublishAcknowledged(MqttResponseDTO mProcessedResultDTO)
    {
        if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
                && null != mProcessedResultDTO.request.mqtt_message_list)
        {
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("MqttDebug : MessageIO : onPublishAcknowledged to "
                                       + mProcessedResultDTO.request.mqtt_message_list.get(0));
            }
            // Handled exactly as in onPublished: fire-and-forget acknowledgements are remembered
            // and silenced, and all others post a PublishResponseJob.
            if (mProcessedResultDTO.request.fireAndForget)
            {
                lastFireAndForgetMessage = mProcessedResultDTO.request.mqtt_message_list.get(0);
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("MqttDebug : MessageIO : onPublishAcknowledged silent");
                }
                return;
            }
            new PublishResponseJob(mProcessedResultDTO, this).post();
        }
        else
        {
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("MqttDebug : MessageIO : onPublishAcknowledged to ?");
            }
        }
    }

    /**
     * Only debug logging happens here; no state changes and no listener call.
     */
    @Override
	public void onPublishReceived(MqttResponseDTO mProcessedResultDTO)
    {
        // NOT IMPLEMENTED YET !
		if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
				&& null != mProcessedResultDTO.request.mqtt_message_list)
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onPublishReceived from "
						+ mProcessedResultDTO.request.mqtt_message_list.get(0).topic);
			}
		}
		else
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onPublishReceived from ?");
			}
		}
	}

    /**
     * Only debug logging happens here; completion produces no state change or listener call.
     */
    @Override
	public void onPublishCompleted(MqttResponseDTO mProcessedResultDTO)
    {
		if (null != mProcessedResultDTO && null != mProcessedResultDTO.request
				&& null != mProcessedResultDTO.request.mqtt_message_list)
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onPublishCompleted to "
						+ mProcessedResultDTO.request.mqtt_message_list.get(0).topic);
			}
		}
		else
		{
			if (platformFactory.getBuildInfo().isDebugBuild())
			{
				System.out.println("MqttDebug : onPublishCompleted to ?");
			}
		}
	}

    @Override
    public void onMessageDelivered(MqttMessageDTO message)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("MqttDebug : MessageIO : onMessageDelivered");
        }

        // The out-message pool is processed before the silencing checks, so even silenced
        // deliveries move it forward.
        OutMessagePool.getInstance().process();

        final boolean fromSyncMessage = message.fireAndForget;
        // The payloads are compared byte for byte, so any delivery whose payload equals the last
        // fire-and-forget publish is silenced, even a different message with identical content.
        final boolean debounceMessage = (null != lastFireAndForgetMessage
                                        && numberUtils.areBytesEqual(lastFireAndForgetMessage.message, message.message));
        if(fromSyncMessage || debounceMessage)
        {
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("MqttDebug : MessageIO : onMessageDelivered - silent");
            }
            return;
        }
        new MessageDeliveredJob(message, this).post();
    }

    @Override
    public void onReconnect()
    {
        this.connect();
    }

    @Override
    public void setIsTransceiverReady(boolean isReady)
    {
         this.transceiverReady = isReady;
    }

    @Override
    public boolean isTransceiverReady()
    {
        return transceiverReady;
    }

    @Override
	public void onFailure(MqttRequestDTO mRequestDTO, VanilaException exception)
    {
		if (platformFactory.getBuildInfo().isDebugBuild())
		{
			System.out.println("MqttDebug : onFailure (P/S)");
		}
        if(null != exception && null != exception.getCause())
        {
            exception.getCause().printStackTrace();
        }
		// Only a failure during CONNECTING is reported, and the state is left at CONNECTING. The
		// event therefore carries CONNECTING with the label "Connection lost...", and
		// getConnectivityEvent returns it unchanged because the states match.
		if (connectionState == CONNECTION_STATE_CONNECTING)
		{
			publishConnectivityEvent("Connection lost...");
		}
	}

    private static MqttTopicDTO createTopicDto(String topic, int qos)
    {
        MqttTopicDTO topicDTO = new MqttTopicDTO();
        topicDTO.topic = topic;
        topicDTO.qos = qos;
        return topicDTO;
    }

    /**
     * Credentials are copied at creation time, so a request built before initialize or after reset
     * carries nulls.
     */
    private MqttRequestDTO createRequestDto(int type, String enclosedObjectUuid)
    {
        MqttRequestDTO RequestDTO = new MqttRequestDTO();
        RequestDTO.clientId = clientId;
        RequestDTO.username = userUuid;
        RequestDTO.password = authToken;
        RequestDTO.mqtt_message_type = type;
        // only the connect request is asynchronous
        RequestDTO.isSynchronous = (type != MqttMessageDTO.MESSAGE_TYPE_CONNECT);
        RequestDTO.enclosedObjectUuid = enclosedObjectUuid;
        return RequestDTO;
    }

    @Override
    public boolean isConnected()
    {
        return connectionState == CONNECTION_STATE_CONNECTED;
    }

    public int getConnectionState()
    {
        return connectionState;
    }

    /**
     * Returns true if either the desired map or the confirmed list is non-empty, so a pending
     * subscription counts as subscribed.
     */
    public boolean isSubscribed()
    {
    	return (topicSubscriptions != null && topicSubscriptions.size() > 0)
    			|| (subscribedTopics != null && subscribedTopics.size() > 0);
    }

    /**
     * Reconciles the stored event with the current state. For example, after onDisconnected the
     * event holds DISCONNECTED while the state is LOST, so it is relabelled "Network not
     * reachable..." with state LOST. A CONNECTED state clears the event, so null means nothing to
     * show, and IDLE leaves it untouched.
     */
    public PubSubConnectivityEvent getConnectivityEvent()
    {
        if(null != connectivityEvent && connectivityEvent.state != connectionState)
        {
            if(connectionState == CONNECTION_STATE_CONNECTED)
            {
                connectivityEvent = null;
            }
            else if(connectionState == CONNECTION_STATE_CONNECTING)
            {
                connectivityEvent.label = "Connecting...";
                connectivityEvent.state = connectionState;
            }
            else if(connectionState == CONNECTION_STATE_LOST)
            {
                connectivityEvent.label = "Network not reachable...";
                connectivityEvent.state = connectionState;
            }
            else if(connectionState == CONNECTION_STATE_DISCONNECTED)
            {
                connectivityEvent.label = "Disconnected...";
                connectivityEvent.state = connectionState;
            }
        }
        return connectivityEvent;
    }

    /**
     * Drops the stored status; the next publishConnectivityEvent creates a new one.
     */
    public void flushEvent()
    {
        connectivityEvent = null;
    }

    @Override
    public void onEvent(final IEvent event)
    {
        if (platformFactory.getBuildInfo().isDebugBuild())
        {
            System.out.println("Network: PubSub NetworkAvailabilityEvent");
        }
        if (event.isInstanceOf(NetworkAvailabilityEvent.class))
        {
            NetworkAvailabilityEvent naEvent = (NetworkAvailabilityEvent)event;
            if (platformFactory.getBuildInfo().isDebugBuild())
            {
                System.out.println("Network: PubSub NetworkAvailabilityEvent 2 state = " + naEvent.mReachableState);
            }
            // NOT_REACHABLE forces LOST from any state, including IDLE and during a disconnect,
            // and publishes the status.
            if (NetworkAvailabilityEvent.NOT_REACHABLE == naEvent.mReachableState)
            {
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("Network: PubSub NetworkAvailabilityEvent 3");
                }
                connectionState = CONNECTION_STATE_LOST;
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("Network: PubSub NetworkAvailabilityEvent -> NOT REACHABLE");
                }
                publishConnectivityEvent("Network not reachable");
            }
            else if (CONNECTION_STATE_LOST == connectionState)
            {
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("Network: PubSub NetworkAvailabilityEvent 4");
                    System.out.println("Network: PubSub NetworkAvailabilityEvent -> AVAILABLE triggering connect");
                }
                // Any reachable state other than NOT_REACHABLE restarts the connection, but only
                // from LOST.
                connect();
            }
            else
            {
                if (platformFactory.getBuildInfo().isDebugBuild())
                {
                    System.out.println("Network: PubSub NetworkAvailabilityEvent 5");
                }
            }
        }
    }

    //Local Utility
    public String getClientId()
    {
        // Null until initialize completes its full setup, and again after reset.
        return clientId;
    }

    public boolean allowSameUserMessages()
    {
        return sameUserAllowed;
    }

    private boolean isDebugLogging()
    {
        return platformFactory.getBuildInfo().isDebugBuild();
    }

    /**
     * Fallback for history loading. It is posted from the first onSubscribed, and when it executes
     * (delay 20 * 1000 passed to setDelay) it marks history loaded and publishes STATE_COMPLETED
     * with true, unless onMessageArrived cancelled it because a real queue batch started.
     */
    private final class HistoryFetchJob extends BgAsyncJob
    {
        HistoryFetchJob()
        {
            setDelay(20 * 1000);
            System.out.println("HistoryFetchDebug : Simulator : created..");
        }

        @Override
        public void execute()
        {
            // Both checks are needed: the job may run after cancel was requested, or after a
            // completed arrival batch already set historyLoaded.
            if(!isCancelled() && !historyLoaded)
            {
                System.out.println("HistoryFetchDebug : Simulator : publishing..");
                historyLoaded = true;
                platformFactory.getEventBus().publish(new MqttInQProcessingEvent(MqttInQProcessingEvent.STATE_COMPLETED, true));
            }
            else
            {
                System.out.println("HistoryFetchDebug : Simulator : ignoring..");
            }
        }

        @Override
        public void cancel()
        {
            super.cancel();
            System.out.println("HistoryFetchDebug : Simulator : cancelling..");
        }
    }

    /**
     * The transceiver's fields are read when the job executes, not when it is posted, so a reset
     * in between leaves null identity fields and a key change in between affects decryption.
     */
    private final class MessageArrivedJob extends IOAsyncJob
    {
        private MqttMessageDTO message;
        private PubSubTransceiver transceiver;
        private int transactionState;
        private long executionTime;

        MessageArrivedJob(MqttMessageDTO message, PubSubTransceiver transceiver, int transactionState)
        {
            this.message = message;
            this.transceiver = transceiver;
            this.transactionState = transactionState;
        }

        @Override
        public void execute()
        {
            long startTime = platformFactory.newDateTime().getTimeInMilliseconds();
            if(null != transceiver.tlsKey)
            {
                // Decryption replaces the payload in place; if Crypto.decrypt returns null the
                // received bytes are processed as they are.
                byte[] decryptedContent = Crypto.decrypt(transceiver.tlsKey, message.message);
                if(null != decryptedContent)
                {
                    message.message = decryptedContent;
                }
            }
            new ArrivedMessageProcessor(transceiver.sameUserAllowed, transceiver.creationTime).
                    processArrivedMessage(message,
                            transceiver.mqttInQueue,
                            transceiver.messageIOListener,
                            transceiver.userUuid,
                            transceiver.clientId,
                            transactionState);
            executionTime = (platformFactory.newDateTime().getTimeInMilliseconds() - startTime);
        }
    }

    /**
     * Hands a delivered message to DeliveredMessageProcessor off the callback thread, using the
     * listener and user uuid current at execution time.
     */
    private final class MessageDeliveredJob extends IOAsyncJob
    {
        private MqttMessageDTO message;
        private PubSubTransceiver transceiver;

        MessageDeliveredJob(MqttMessageDTO message, PubSubTransceiver transceiver)
        {
            this.message = message;
            this.transceiver = transceiver;
        }

        @Override
        public void execute()
        {
            new DeliveredMessageProcessor().processDelivered(message,
                    transceiver.messageIOListener,
                    transceiver.userUuid);
        }
    }

    /**
     * Reports every message of a non-fire-and-forget publish request to the listener as sent, on a
     * background job.
     */
    private final class PublishResponseJob extends IOAsyncJob
    {
        private MqttResponseDTO response;
        private PubSubTransceiver transceiver;

        PublishResponseJob(MqttResponseDTO response, PubSubTransceiver transceiver)
        {
            this.response = response;
            this.transceiver = transceiver;
        }

        @Override
        public void execute()
        {
            new SendingMessageProcessor().processSentMessages(response.request.mqtt_message_list,
                                                              transceiver.messageIOListener,
                                                              transceiver.userUuid);
        }

        @Override
        public void finish()
        {
        }
    }

    //Subscribed topics, excluding those ending with "connected"
    public IGenericList<String> getSubscribedDataChannels()
    {
        // A new list is built on each call, so callers can change it freely. subscribedTopics must
        // already exist, which requires a prior initialize.
        IStringUtils utils = platformFactory.getStringUtils();
        IGenericList<String> dataChannels = platformFactory.newList();
        for (String topic : subscribedTopics)
        {
            if(!utils.isXEndsWithY(topic, "connected"))
            {
                dataChannels.add(topic);
            }
        }
        return dataChannels;
    }

    /**
     * Amounts to setting transceiverReady to whether context.user is non-null; it neither connects
     * nor disconnects.
     */
    @Override
    public void onContextChange(ConversationContext context)
    {
        if(context.user == null)
        {
            if(transceiverReady)
            {
                transceiverReady = false;
            }
        }
        else if(!transceiverReady)
        {
            transceiverReady = true;
        }
    }

    /**
     * A null key turns off encryption in publish and decryption in arrival jobs that execute after
     * the change.
     */
    public void setTlsKey(byte[] key)
    {
        this.tlsKey = key;
    }
}
