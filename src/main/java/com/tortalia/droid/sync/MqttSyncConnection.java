/*
 * Connects the sync layer's queued network requests to an MQTT broker through the Paho Android
 * client. serveRequest parses each request's JSON into an MqttRequestDTO and issues a connect,
 * subscribe, unsubscribe, publish or disconnect, then keys the request in requestCache by the Paho
 * token that call returns. The callback dispatcher is handed to Paho as both listener and
 * callback, and the completion methods here (onTokenSuccess, onTokenFailure, onDeliveryComplete
 * and the connection events) take a token, look up its request, send a NetResponseDTO to the
 * response listener and forward typed events to the pub/sub transceiver. Arriving messages that
 * match a recent publish on the same topic are dropped, and the rest go to the inbound queue. The
 * serving flag, guarded by lock, is set when a request starts and cleared on the response and
 * failure paths, while close and reconnect release the client and replace the dispatcher.
 */
package com.tortalia.droid.sync;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.util.Crypto;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.IAsyncNetResponseListener;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;
import com.tortalia.mobile.sync.dtos.MqttTopicDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

/**
 * Implements MqttTraceHandler so that Paho trace output for the client set up in connect reaches
 * the platform logger through the trace methods at the end.
 */
final class MqttSyncConnection extends VanilaObject implements MqttTraceHandler {
	/**
	 * Compared with 5 in onTokenSuccess and reset to 0 there. setConnectState writes it under
	 * lock.
	 */
	private int connectState;
	/**
	 * True while a request is being served. serveRequest sets it at the start, and it is cleared
	 * once a response or failure is reported.
	 */
	private boolean serving;
	/**
	 * Maps each outstanding Paho token to the request that produced it. The success and failure
	 * paths look a token up here to decide whether it belongs to a queued request.
	 */
	private IGenericMap<IMqttToken, NetRequestDTO> requestCache;
	private final Object lock = new Object();

	/**
	 * Token of the most recent connect call. notifyResponse and onTokenSuccess compare tokens
	 * against it, and close sets it back to null.
	 */
	private IMqttToken connectToken;
	/**
	 * Set only by disconnect(), not by disconnectRequest. onTokenSuccess matches it to trigger
	 * transceiver.onReconnect.
	 */
	private IMqttToken disconnectToken;
	/**
	 * Request to replay after a connect token succeeds. serveRequest clears it whenever the client
	 * is already connected.
	 */
	private NetRequestDTO pendingRequest;

	private IAsyncNetResponseListener responseListener;
	private IPubSubTransceiver transceiver;

	private MqttInQueue inboundQueue;
	/**
	 * Keeps topic and payload pairs of outgoing publishes so onMessageArrived can drop arrivals
	 * that match them.
	 */
	private MqttLastSentCache lastSentCache;
	private MqttErrorHandler failureHandler;
	/**
	 * Given to Paho as both the action listener and the client callback. reconnect replaces it
	 * because close detaches it.
	 */
	private MqttCallbackDispatcher callbackHandler;
	private IMobilePlatformFactory mobilePlatform; 	

	private ILogger logger;
	private SSLSocketFactory sslSocketFactory;
	private byte[] certificate;

	private MqttAndroidClient mqttClient;
	/**
	 * cleanSession, connectionTimeout and keepAliveInterval are copied into a new
	 * MqttConnectOptions on every connect.
	 */
	private boolean cleanSession;
	private int connectionTimeout;
	private int keepAliveInterval;

	/**
	 * Builds the default SSL factory, a platform map for requestCache and the inbound queue from
	 * the network thread. The queue is handed to the transceiver here only if the thread supplied
	 * one; otherwise setTransceiver does that wiring later.
	 */
	MqttSyncConnection(IAsyncNetResponseListener listener, SyncAdapterHandlerThread networkThread){
		this.responseListener = listener;

		this.transceiver = networkThread.getPubSubTransceiver();

		this.sslSocketFactory = Crypto.newSSLSocketFactory();

		this.logger = PlatformFactoryLocator.getPlatformFactory().getLogger();

		// Paho reads both values in seconds: 30 seconds to establish the connection and 60 seconds
		// between keep-alive pings.
		this.connectionTimeout = 30;
		this.keepAliveInterval = 60;
		this.cleanSession = true;

		this.mobilePlatform = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		this.requestCache = mobilePlatform.newMap();
		this.inboundQueue = new MqttInQueue(networkThread);		

		if(this.transceiver != null){
			this.transceiver.setMqttInQueue(inboundQueue);
		}

		// The error handler and the dispatcher both receive this connection; the dispatcher also
		// receives the network thread.
		this.lastSentCache = new MqttLastSentCache(20);		
		this.failureHandler = new MqttErrorHandler(this);
		this.callbackHandler = new MqttCallbackDispatcher(this, networkThread);		
	}

	/**
	 * Replaces the default factory. It is used only for URLs starting with ssl, and only by
	 * connects made after this call.
	 */
	final void useCustomSslFactory(String certificateAsset){
		this.sslSocketFactory = Crypto.newCustomSSLSocketFactory(certificateAsset);
	}

	final void setCertificate(byte[] certificate){
		this.certificate = certificate;
	}

	/**
	 * Wires both directions: the queue gets the transceiver and the transceiver gets the queue. A
	 * null argument throws NullPointerException on setMqttInQueue.
	 */
	final void setTransceiver(IPubSubTransceiver transceiver){
		this.transceiver = transceiver;
		this.inboundQueue.setTransceiver(transceiver);
		transceiver.setMqttInQueue(inboundQueue);
	}

	final IPubSubTransceiver getTransceiver(){
		return this.transceiver;
	}

	final MqttInQueue getInboundQueue(){
		return this.inboundQueue;
	}

	final void setConnectState(int connectState){
		synchronized(this.lock){
			this.connectState = connectState;
		}
	}	

	private void setServing(boolean serving){
		synchronized(this.lock){
			this.serving = serving;
		}
	}

	final boolean isServing(){
		synchronized(this.lock){
			return this.serving;
		}
	}

	/**
	 * Used outside the request queue. The token is stored in disconnectToken rather than in
	 * requestCache, so its success is handled by the connectState check in onTokenSuccess. A
	 * synchronous MqttException goes to onDisconnectFailure with no request and ends in
	 * onConnectFailure. mqttClient must be non-null.
	 */
	final void disconnect(){
		try{
			this.disconnectToken = this.mqttClient.disconnect(null, this.callbackHandler);

		}catch (MqttException e) {
			this.onDisconnectFailure(e, null);
		}
	}

	/**
	 * Fails only connect tokens (message id 0) with ERROR_TYPE_SERVER_EXCEPTION, then empties the
	 * whole cache and ends serving.
	 */
	final void discardAllConnectTokens(){
		if(this.isDebugBuild()){
			System.out.println("MqttDebug : discardAllConnectTokens.. starts.. ");
		}

		// Resets the queue's async CUD processing before the cache is emptied. The cast expects
		// the sync adapter's queue to be a NetRequestQueue.
		NetRequestQueue networkRequestQueue = (NetRequestQueue) this.mobilePlatform.getSyncAdapter().getNetRequestQueue();
		networkRequestQueue.resetAsyncCudProcessing();
		IGenericList<IMqttToken> requestCacheKeys = this.requestCache.getKeys();
		
		if(requestCacheKeys != null && requestCacheKeys.size() > 0){		
			for(IMqttToken token : requestCacheKeys){				
				// connect tokens carry no message id
				if(token.getMessageId() == 0){
					NetRequestDTO netRequest = this.requestCache.get(token);
					// Sets the count one past the retry limit, for example limit 3 gives count 4,
					// so the request is reported as beyond its retries.
					netRequest.FailureCount = netRequest.RetryLimitOnFailure + 1;
					
					NetResponseDTO response = new NetResponseDTO();
					response.NetRequest = netRequest;
					
					FailureResponseDTO failureResponse = new FailureResponseDTO();
					failureResponse.type = FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION;
					failureResponse.message = "Failed connection request";

					response.Error = JSONUtils.toJson(failureResponse).getBytes();
					response.Response = null;
					if(this.isDebugBuild()){
						System.out.println("MqttDebug : discarding Mqtt request.. " + netRequest);
					}
					// Only connect entries are answered here. Entries for other tokens leave the
					// cache through the clear below, and no response is sent for them.
					this.responseListener.onNetResponse(response);					
				}
			}
		}

		this.requestCache.clear();
		this.setServing(false);

		if(this.isDebugBuild()){
			System.out.println("MqttDebug : discardAllConnectTokens.. ends.. ");
		}
	}

	/**
	 * Performs the same reset and clear as discardAllConnectTokens, but sends no responses and
	 * leaves serving unchanged. onConnectionLost uses it.
	 */
	final void clearRequestCache(){
		NetRequestQueue networkRequestQueue = (NetRequestQueue) this.mobilePlatform.getSyncAdapter().getNetRequestQueue();
		networkRequestQueue.resetAsyncCudProcessing();
		this.requestCache.clear();
	}

	/**
	 * Any exception from the client, such as one raised after it was released, is printed and
	 * treated as not connected.
	 */
	final boolean isConnected(){
		if(this.mqttClient != null){
			try {
				return this.mqttClient.isConnected();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Adds the token mapping and, in debug builds, prints every cached token with its request type
	 * and id. Every caller passes this.requestCache as requestCacheForConnect.
	 */
	private void putCachedToken(NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect, IMqttToken token, String msg){
		if(this.isDebugBuild()){
			System.out.println(msg);
		}
		
		requestCacheForConnect.put(token, netRequest);

		if(this.isDebugBuild()){System.out.println("MqttDebug : Cache : ------ on put starts ----");
		IGenericList<IMqttToken> keys = requestCacheForConnect.getKeys();					
		for(IMqttToken token2 : keys){
			NetRequestDTO netReq = requestCacheForConnect.get(token2);
			System.out.println("MqttDebug : Cache : token : " + token2+" , request " +netReq.RequestType+" with id "+netReq.UniqueId);
		}
		System.out.println("MqttDebug : Cache : ------ on put ends -----");			
		}					
	}

	/**
	 * Removes the mapping and, in debug builds, lists the entries that remain.
	 */
	private void removeCachedToken(IMqttToken token){
		this.requestCache.remove(token);

		if(this.isDebugBuild()){			
			System.out.println("MqttDebug : Cache : ------ on remove starts ----");
			IGenericList<IMqttToken> keys = this.requestCache.getKeys();					
			for(IMqttToken token2 : keys){
				NetRequestDTO netReq = this.requestCache.get(token2);
				System.out.println("MqttDebug : Cache : token : " + token2+" , request " +netReq.RequestType+" with id "+netReq.UniqueId);
			}
			System.out.println("MqttDebug : Cache : ------ on remove ends -----");	
		}
	}

	/**
	 * close detaches the current dispatcher, so a new one is created for the next client. The cast
	 * expects the sync adapter to be the SyncAdapterHandlerThread.
	 */
	final void reconnect() {				
		this.close();
		this.callbackHandler = new MqttCallbackDispatcher(this, (SyncAdapterHandlerThread) this.mobilePlatform.getSyncAdapter());
	}

	/**
	 * Releases the client in order: unregister its resources, detach the dispatcher and cancel
	 * pending inbound work, then disconnect and close only when the client's private mqttService
	 * field is set. If that step throws, close alone is tried again under the same check.
	 * Afterwards the client and connectToken are always set to null, so the next connect request
	 * builds a fresh client.
	 */
	@SuppressWarnings("deprecation")
	public final void close(){		
		if(this.mqttClient != null){
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : disconnect & closing connection -----");
			}

			this.mqttClient.unregisterResources();
			this.callbackHandler.detach();
			this.inboundQueue.cancelPending();	

			try {

				// the client can only be released while its service binding is still present
				Field mqttServiceField = this.mqttClient.getClass().getDeclaredField("mqttService");
				mqttServiceField.setAccessible(true);				
				if(mqttServiceField.get(this.mqttClient) != null){					
					this.mqttClient.disconnect();
					this.mqttClient.close();
				}else{
					if(this.isDebugBuild()){
						System.out.println("MqttDebug : failed to release because clientId null -----");
					}					
				}				

			} catch (Exception e) {
				e.printStackTrace();
				
				try {
					Field mqttServiceField = this.mqttClient.getClass().getDeclaredField("mqttService");
					mqttServiceField.setAccessible(true);				
					if(mqttServiceField.get(this.mqttClient) != null){					
						this.mqttClient.close();
					}
				} catch (Exception e1) {					
					e1.printStackTrace();
				}
			}

			this.mqttClient = null;			
			this.connectToken = null;
		}
	}

	/**
	 * Marks serving, then drops a request already waiting in requestCache (found with contains, so
	 * by the request's own equality) and clears serving again. Otherwise it parses the request
	 * string and routes it by message type. Any exception, including a parse error, becomes an
	 * ERROR_TYPE_API_EXCEPTION failure for the request.
	 */
	final void serveRequest(NetRequestDTO netRequest) {
		this.setServing(true); 

		IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect = this.requestCache;
		IGenericList<NetRequestDTO> values = requestCacheForConnect.getValues();
		boolean isCachePresent = (values != null && values.contains(netRequest));

		if(isCachePresent){
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : serveRequest is ignored because it is already in cache " + netRequest);
			}

			this.setServing(false);
			return;
		}

		if(this.isDebugBuild()){
			System.out.println("MqttDebug : serveRequest " + netRequest + " on Thread " + Thread.currentThread().getName());
		}

		try {
			// The parsed DTO stays on the request so that completion code can later read its
			// message type, its fireAndForget flag and its other fields.
			MqttRequestDTO mqttRequest = (MqttRequestDTO)JSONUtils.toDataObject(netRequest.RequestString.getBytes(), MqttRequestDTO.class.getName());
			netRequest.EnclosedDto = mqttRequest;

			if(this.mqttClient != null && this.mqttClient.isConnected()){

				if(this.isDebugBuild()){
					System.out.println("MqttDebug : communicating as clientId " + this.mqttClient.getClientId() + " connected? " + this.mqttClient.isConnected() + " for " + MqttRequestDTO.stringifyMqttMessageType(mqttRequest.mqtt_message_type) + " on thread " + Thread.currentThread().getName());
				}

				// With a live connection there is nothing to replay after a connect.
				this.pendingRequest = null;

				switch(mqttRequest.mqtt_message_type) {

				// In this branch the client already reports connected, so a connect request is
				// answered through notifySimulatedResponse and no second connection is opened.
				case MqttWireMessage.MESSAGE_TYPE_CONNECT:
					if(this.isDebugBuild()){System.out.println("MqttDebug : connect flow case 2 ");}
					if(!this.mqttClient.isConnected()){
						this.connect(mqttRequest, netRequest.Url, netRequest, requestCacheForConnect);					
					}else{
						if(this.isDebugBuild()){System.out.println("MqttDebug : connect flow case 2 ignored.. default response will be served");}
						notifySimulatedResponse(netRequest);
					}
					break;

				case MqttWireMessage.MESSAGE_TYPE_SUBSCRIBE:
					// A null list is answered by ignoreRequest. An empty list reaches subscribe,
					// which reports it as a data failure.
					if(mqttRequest.mqtt_topic_list != null){
						this.subscribe(mqttRequest.mqtt_topic_list, netRequest, requestCacheForConnect);
					}else{
						this.ignoreRequest(netRequest);
					}
					break;


				case MqttWireMessage.MESSAGE_TYPE_UNSUBSCRIBE:
					if(mqttRequest.mqtt_topic_list != null){
						this.unsubscribe(mqttRequest.mqtt_topic_list, netRequest, requestCacheForConnect);
					}else{
						this.ignoreRequest(netRequest);
					}
					break;

				// Follows the same null and empty rule as subscribe: null is ignored, and an empty
				// list fails inside publish.
				case MqttWireMessage.MESSAGE_TYPE_PUBLISH:			
					if(mqttRequest.mqtt_message_list != null){
						this.publish(mqttRequest.mqtt_message_list, netRequest, requestCacheForConnect);							
					}else{
						this.ignoreRequest(netRequest);
					}
					break;	

				// Disconnect caches its token, so its completion arrives as an ordinary response
				// and does not go through disconnectToken.
				case MqttWireMessage.MESSAGE_TYPE_DISCONNECT:
					this.disconnectRequest(netRequest, requestCacheForConnect);
					break;	

				// PINGREQ and any other type are ignored, and the listener gets an
				// ERROR_TYPE_BUSINESS_EXCEPTION response.
				default :
					this.ignoreRequest(netRequest);					
				}

			}else{

				// Without a live client only connect requests go out; anything else is
				// answered as ignored.
				boolean isConnectionReq = (mqttRequest.mqtt_message_type == MqttWireMessage.MESSAGE_TYPE_CONNECT);
				if(isConnectionReq){			
					int messageType = mqttRequest.mqtt_message_type;
					boolean isConnectionPending = (messageType != MqttWireMessage.MESSAGE_TYPE_CONNECT && messageType != MqttWireMessage.MESSAGE_TYPE_PINGREQ && messageType != MqttWireMessage.MESSAGE_TYPE_DISCONNECT);						

					if(isConnectionPending){
						this.pendingRequest = netRequest;
					}

					// The context comes from the platform's application object, cast to
					// Application.
					Context applicationContext = ((Application)mobilePlatform.getApplication()).getApplicationContext();
					String clientId = mqttRequest.clientId;

					if(this.isDebugBuild()){
						System.out.println("MqttDebug : communicating as clientId(fresh) " + clientId+ " for " + MqttRequestDTO.stringifyMqttMessageType(mqttRequest.mqtt_message_type));
					}

					// An existing client is reused even if it was built for another URL or
					// clientId. close sets the field to null, so the next request makes a new
					// client.
					if(this.mqttClient == null){
						this.mqttClient = new MqttAndroidClient(applicationContext, netRequest.Url, clientId);							
					}

					this.connect(mqttRequest, netRequest.Url, netRequest, requestCacheForConnect);					

				}else{
					this.ignoreRequest(netRequest);
				}		
			}

		} catch (Exception e) {				

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : serveRequest exception.. " + netRequest.EnclosedDto);
			}
			this.notifyFailure(e, netRequest, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
		}
	}

	private IMqttToken connect(MqttRequestDTO req, String url, NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect) {
		MqttConnectOptions options = new MqttConnectOptions();			

		if(url.startsWith("ssl")){
			options.setSocketFactory(this.sslSocketFactory);
		}

		options.setCleanSession(this.cleanSession);
		options.setAutomaticReconnect(true);
		options.setConnectionTimeout(this.connectionTimeout);
		options.setKeepAliveInterval(this.keepAliveInterval);
		IMqttToken token = null;

		try{
			if(req.username != null){
				options.setUserName(req.username);
			}

			if(req.password != null){
				options.setPassword(req.password.toCharArray());
			}

			if(req.last_will_message != null){
				MqttMessageDTO lastWillMsg = req.last_will_message;
				// retained is an int flag: 1 means retained and any other value means not
				// retained.
				options.setWill(lastWillMsg.topic, lastWillMsg.message, lastWillMsg.qos, lastWillMsg.retained == 1);					
			}

			MqttAndroidClient connection = mqttClient;

			// Callback and trace handler are set on the current client just before connecting, so
			// a client created after close receives them too.
			connection.setCallback(this.callbackHandler);
			connection.setTraceCallback(MqttSyncConnection.this);

			token = connection.connect(options, null, this.callbackHandler);
			this.connectToken = token;

			// Cached only once connect() returns a token; if it throws, nothing is cached and a
			// ERROR_TYPE_API_EXCEPTION failure is sent.
			this.putCachedToken(netRequest, requestCacheForConnect, token, "MqttDebug : (token) connect " + token);

		}catch (Exception e) {				

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : connect exception.." + netRequest.EnclosedDto);
			}
			this.notifyFailure(e, netRequest, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);					
		}

		return token;				
	}	

	/**
	 * Unlike disconnect(), this caches the token against the request, so notifyResponse answers
	 * it. If connectToken is set and is a different token, notifyResponse then dispatches state
	 * DISCONNECT to onDisconnected.
	 */
	private IMqttToken disconnectRequest(NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect){
		IMqttToken token = null;

		try {				
			token = this.mqttClient.disconnect(null, this.callbackHandler);					
			this.putCachedToken(netRequest, requestCacheForConnect, token, "MqttDebug : (token) disconnect " + token);

		} catch (MqttException e) {
			this.onDisconnectFailure(e, netRequest);
		}

		return token;
	}

	/**
	 * Copies the list into the parallel arrays Paho expects: topics a and b with qos 1 and 0 give
	 * topicFilters {a, b} and qos {1, 0}, sent as one subscribe under one token.
	 */
	private void subscribe(IGenericList<MqttTopicDTO> topicList, NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect){
		// A null or empty list is reported as an ERROR_TYPE_API_EXCEPTION data failure rather than sent.
		if(topicList != null && topicList.size() != 0){
			int size = topicList.size();

			String[] topicFilters = new String[size];
			int[] qos = new int[size];
			int count = 0;

			for (MqttTopicDTO topic : topicList) {
				topicFilters[count] = topic.topic;
				qos[count] = topic.qos;
				count++;
			}

			try {
				IMqttToken token = null;

				token = mqttClient.subscribe(topicFilters, qos, null, this.callbackHandler);

				this.putCachedToken(netRequest, requestCacheForConnect, token, "MqttDebug : (token) subscribe " + token);

			} catch (MqttException e) {
				this.onDataFailure(e, netRequest);
			}

		}else{
			this.onDataFailure(new IllegalArgumentException("mqtt_topic_list should not be empty"), netRequest);
		}
	}

	/**
	 * Has the same shape as subscribe without QoS, and the whole list travels under one token.
	 */
	private void unsubscribe(IGenericList<MqttTopicDTO> topicList, NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect){
		if(topicList != null && topicList.size() != 0){			
			String[] topicFilters = new String[topicList.size()];
			int count = 0;

			for (MqttTopicDTO topic : topicList) {
				topicFilters[count] = topic.topic;
				count++;
			}

			try {
				IMqttToken token = null;

				token = mqttClient.unsubscribe(topicFilters, null, this.callbackHandler);

				this.putCachedToken(netRequest, requestCacheForConnect, token, "MqttDebug : (token) unsubscribe " + token);

			} catch (MqttException e) {
				this.onDataFailure(e, netRequest);
			}			
		}else{
			this.onDataFailure(new IllegalArgumentException("mqtt_topic_list should not be empty"), netRequest);
		}
	}

	/**
	 * Each message is published separately and gets its own token, and all of those tokens map to
	 * the same request, so the listener gets one response per completed message. A failure on one
	 * message is reported, and the loop continues with the next.
	 */
	private void publish(IGenericList<MqttMessageDTO> msgList, NetRequestDTO netRequest, IGenericMap<IMqttToken, NetRequestDTO> requestCacheForConnect){			
		if(msgList != null && msgList.size() != 0){
			Iterator<MqttMessageDTO> msgIterator = msgList.iterator();

			while(msgIterator.hasNext()){
				MqttMessageDTO message = msgIterator.next();

				try {
					IMqttToken token = null;

					if(this.isDebugBuild()){
						System.out.println("MqttDebug : publish 1 " + message);
					}

					// remembered so our own echo is not delivered as an inbound message
					this.lastSentCache.put(message.topic, message.message);							
					// qos and retained come from the DTO, and retained is mapped the same way as
					// the will in connect.
					token = this.mqttClient.publish(message.topic, message.message, message.qos, message.retained == 1, null, this.callbackHandler);

					if(this.isDebugBuild()){
						System.out.println("MqttDebug : publish 2 token id " + token.getMessageId() + " for " + message);
					}

					this.putCachedToken(netRequest, requestCacheForConnect, token, "MqttDebug : (token) publish " + token);

				} catch (MqttException e) {
					this.onDataFailure(e, netRequest);
				}
			}

		}else{
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : publish 0 - failure - " + netRequest.EnclosedDto);
			}

			this.onDataFailure(new IllegalArgumentException("mqtt_message_list should not be empty"), netRequest);
		}			
	}		

	/**
	 * Clears serving and tells the transceiver it is connected, with no response object. This runs
	 * for first connects and for automatic reconnects, and it is the path that reports
	 * connections, because notifyResponse does not dispatch for the connect token.
	 */
	final void onConnectComplete(boolean reconnect, String serverURI){
		if(this.isDebugBuild()){

			if(reconnect){
				System.out.println("MqttDebug : connectComplete via reconnect " + serverURI);
			}else{
				System.out.println("MqttDebug : connectComplete via new connection " + serverURI);
			}
		}

		this.setServing(false);				

		this.transceiver.onConnected(null);
	}

	/**
	 * Has three outcomes. A cached token is answered through notifyResponse, and a successful
	 * token with message id 0 then replays pendingRequest. The disconnectToken from disconnect(),
	 * with connectState at 5, resets the state to 0 and asks the transceiver to reconnect. Any
	 * other uncached token except connectToken becomes a connect failure.
	 */
	final void onTokenSuccess(IMqttToken token){
		if(this.isDebugBuild()){
			System.out.println("MqttDebug : (token) onSuccess " + token);
			System.out.println("MqttDebug : onSuccess " + token.getMessageId() + " on Thread " + Thread.currentThread().getName()); 
		}

		NetRequestDTO netRequest = this.requestCache.get(token);

		if(netRequest != null) {
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : onSuccess if - notify" + token.getMessageId());
			}

			this.notifyResponse(token, netRequest);

			if((token.getMessageId() == 0) && (this.pendingRequest != null)){
				if(this.isDebugBuild()){
					System.out.println("MqttDebug : onSuccess firing cached request " + token.getMessageId());
				}

				this.serveRequest(pendingRequest);
			}

		}else {
			if(this.connectState == 5
					&& this.disconnectToken != null && this.disconnectToken.equals(token)) {

				this.disconnectToken = null;
				this.setConnectState(0);

				if(this.isDebugBuild()){
					System.out.println("MqttDebug : (token) onSuccess else - if - reconnect " + token);
				}

				this.transceiver.onReconnect();

			}else{

				if(this.isDebugBuild()){
					System.out.println("MqttDebug : (token) onSuccess else - missed " + token);
				}

				// An uncached connect token, for example one left after discardAllConnectTokens
				// emptied the cache, is ignored.
				if(this.connectToken != null && token.equals(this.connectToken)) {
					return;
				}

				if(this.isDebugBuild()){
					System.out.println("MqttDebug : onSuccess else missed wiredMessage publishing exception");
				}

				String result = null;

				// Throws either the token's own exception or a VanilaException carrying the id and
				// the response payload text, so the catch hands it to onConnectFailure.
				try {
					MqttException exception = token.getException();

					if(exception != null){				
						throw exception;
					}

					MqttWireMessage wm = token.getResponse();				
					if(wm != null) {

						result = new String(wm.getPayload());
					}					

					throw new VanilaException("token : " +token.getMessageId()+ " result : "+result);

				} catch (Exception e) {
					this.onConnectFailure(e);
				}
			}
		}
	}

	/**
	 * Answers with ERROR_TYPE_BUSINESS_EXCEPTION and sets the failure count equal to the retry
	 * limit, for example limit 3 gives 3, one lower than discardAllConnectTokens sets. The
	 * transceiver is not notified.
	 */
	private void ignoreRequest(NetRequestDTO netRequest) {
		if(this.isDebugBuild()){
			System.out.println("MqttDebug : onIgnore " + netRequest.EnclosedDto);
		}

		NetResponseDTO response = new NetResponseDTO();
		response.NetRequest = netRequest;

		FailureResponseDTO failureResponse = new FailureResponseDTO();
		failureResponse.type = FailureResponseDTO.ERROR_TYPE_BUSINESS_EXCEPTION;
		failureResponse.message = "Ignored due to abnormal flow";

		response.Error = JSONUtils.toJson(failureResponse).getBytes();
		response.Response = null;

		netRequest.FailureCount = netRequest.RetryLimitOnFailure;
		this.responseListener.onNetResponse(response);
		this.setServing(false);
	}

	/**
	 * Looks the request up before anything is removed; the result is null when the token was never
	 * cached. MqttException causes go to the error handler with that request, which may be null.
	 * Other causes remove the token and report an API failure, or a connect failure when no
	 * request was found. A failed connect token is then served again while the client is not
	 * connected.
	 */
	final void onTokenFailure(IMqttToken token, Throwable cause){

		if(this.isDebugBuild()){
			System.out.println("MqttDebug : (token) onFailure for "+token+" with messageId = "+token.getMessageId());
		}

		NetRequestDTO netRequest = this.requestCache.get(token);

		if(netRequest != null) {

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : (token) onFailure removing token " + token);
			}

		}else {
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : (token) onFailure failed to get response for token " + token + " with messageId = "+token.getMessageId());
			}
		}

		if(cause instanceof MqttException){

			this.failureHandler.handleError((MqttException)cause, netRequest);

		}else{
			this.removeCachedToken(token);
			this.notifyFailure(cause, netRequest, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);

			if((netRequest != null) && (this.connectToken != null) && token.equals(this.connectToken)
					&& token.isComplete() && (token.getException() != null)
					&& (this.mqttClient == null || !this.mqttClient.isConnected())){

				this.serveRequest(netRequest);
			}

		}
	}

	private void onDisconnectFailure(MqttException cause, NetRequestDTO netRequest){
		if(this.isDebugBuild()){
			if(netRequest != null){
				System.out.println("MqttDebug : onDisconnectFailure " + netRequest.EnclosedDto);
			}else{
				System.out.println("MqttDebug : onDisconnectFailure ..");
			}
		}

		this.notifyFailure(cause, netRequest, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
	}

	private void onDataFailure(Exception cause, NetRequestDTO netRequest){
		if(this.isDebugBuild()){
			System.out.println("MqttDebug : onDataFailure " + netRequest.EnclosedDto);
		}

		this.notifyFailure(cause, netRequest, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
	}

	/**
	 * Failure path for work not tied to a request. It clears serving and reports to the
	 * transceiver with a null request, wrapping the cause under its class name.
	 */
	private void onConnectFailure(Throwable cause){
		this.setServing(false);

		VanilaException vanilaEx = new VanilaException(cause.getClass().getName());
		vanilaEx.initCause(cause);
		this.transceiver.onFailure(null, vanilaEx);
	}

	/**
	 * When a client exists, outstanding tokens are dropped and no responses are sent. A null cause
	 * is reported under the name UnknownException.
	 */
	final void onConnectionLost(Throwable cause){
		if(this.mqttClient != null){
			this.clearRequestCache();
		}

		this.setServing(false);

		VanilaException vanilaEx = new VanilaException((cause != null)?cause.getClass().getName():"UnknownException");
		vanilaEx.initCause(cause);

		this.transceiver.onConnectionLost(vanilaEx);
	}

	/**
	 * Each arrival gets a fresh UUID and the local receive time, and its retained and duplicate
	 * flags become 1 or 0. Only payloads that do not match a recent publish on the same topic are
	 * queued.
	 */
	final void onMessageArrived(String topic, MqttMessage message){
		MqttMessageDTO msg = new MqttMessageDTO();
		msg.mqtt_message_uuid = mobilePlatform.getUUIDGenerator().getRandomUUID();
		msg.created_at = System.currentTimeMillis();
		msg.topic = topic;
		msg.qos = message.getQos();
		msg.retained = message.isRetained()?1:0;
		msg.message = message.getPayload();
		msg.duplicate = message.isDuplicate()?1:0;

		if(!this.lastSentCache.contains(topic, msg.message)){
			this.inboundQueue.enqueue(msg);
		}else{
			if(this.isDebugBuild())
			{
				System.out.println("MqttDebug : messageArrived - silent" );
			}
		}
	}

	/**
	 * A cached delivery is answered first, and its request's fireAndForget flag is copied onto the
	 * delivered-message event. The event still goes to the transceiver when the token was not
	 * cached. Errors while reading the token's message are printed and swallowed.
	 */
	final void onDeliveryComplete(IMqttDeliveryToken token){
		if(this.isDebugBuild()){
			System.out.println("MqttDebug : delivery complete for " + token.getMessageId());
		}

		NetRequestDTO netRequest = this.requestCache.get(token);
		boolean fireAndForget = false; 

		if(netRequest != null) {
			if(this.isDebugBuild()){
				System.out.println("MqttDebug : delivery complete - notifyResponse");
			}

			this.notifyResponse(token, netRequest);
			fireAndForget = ((MqttRequestDTO)netRequest.EnclosedDto).fireAndForget;
		}

		if(this.isDebugBuild()){
			System.out.println("MqttDebug : delivery complete - onMessageDelivered");
		}

		try{
			MqttMessage m = token.getMessage();			
			MqttMessageDTO msg = new MqttMessageDTO();
			// Topics are joined with Arrays.toString, so a single topic a/b becomes the string
			// [a/b].
			msg.topic = Arrays.toString(token.getTopics());
			msg.qos = m.getQos();
			msg.retained = m.isRetained()?1:0;
			msg.message = m.getPayload();
			msg.duplicate = m.isDuplicate()?1:0;
			msg.fireAndForget = fireAndForget;

			this.transceiver.onMessageDelivered(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no request, it falls back to onConnectFailure. Otherwise the listener gets an error
	 * body holding the failure type and the exception message, or a fixed text when the exception
	 * is null. Serving is then cleared, and the transceiver gets the parsed request with a wrapped
	 * exception.
	 */
	final void notifyFailure(Throwable exception, NetRequestDTO netRequest, int failureType) {
		String errorMsg;

		if(netRequest == null){
			this.onConnectFailure(exception);

		}else{
			NetResponseDTO response = new NetResponseDTO();
			response.NetRequest = netRequest;

			FailureResponseDTO failureResponse = new FailureResponseDTO();
			failureResponse.type = failureType;

			if(exception != null) {
				errorMsg = exception.getMessage();

			}else {
				errorMsg = "failed to get exception";
			}

			failureResponse.message = errorMsg;

			response.Error = JSONUtils.toJson(failureResponse).getBytes();
			response.Response = null;
			this.responseListener.onNetResponse(response);
			this.setServing(false);
			
			VanilaException vanilaEx = new VanilaException((exception == null)?"Null Exception":exception.getClass().getName());
			vanilaEx.initCause(exception);			

			// EnclosedDto may be null when parsing failed in serveRequest, and then the
			// transceiver receives a null request.
			MqttRequestDTO req = (MqttRequestDTO)response.NetRequest.EnclosedDto;
			this.transceiver.onFailure(req, vanilaEx);
		}
	}

	/**
	 * Builds the success body from the token. It removes the token, answers the listener and
	 * clears serving before dispatching any typed event, so the cache is already updated when
	 * transceiver callbacks run.
	 */
	private void notifyResponse(IMqttToken token, NetRequestDTO netRequest) {

		NetResponseDTO response = new NetResponseDTO();
		response.NetRequest = netRequest;
		MqttRequestDTO req;
		MqttResponseDTO mqttResponse;

		try {
			mqttResponse = new MqttResponseDTO();
			// The state starts at 0, is mapped from the request type, then replaced by the wire
			// message type when a response exists. For example, SUBSCRIBE becomes SUBACK unless
			// a wire message overrides it.
			mqttResponse.responseState = 0;

			if(response.NetRequest.EnclosedDto != null) {
				req = (MqttRequestDTO)response.NetRequest.EnclosedDto;
				mqttResponse.request = req;

				mqttResponse.responseState = MqttSyncConnection.toResponseState(req.mqtt_message_type);
			}
			// A token exception is rethrown so it takes the failure path below, as ERROR_TYPE_API_EXCEPTION.
			MqttException exception = token.getException();

			if(exception != null) {
				throw exception;
			}		

			mqttResponse.isComplete = token.isComplete()?1:0;

			if(token.getTopics() != null) {
				mqttResponse.topicList = new GenericList<String>();
				for(String topic : token.getTopics()) {
					mqttResponse.topicList.add(topic);
				}
			}

			// Tokens with id 0 skip this block and keep the state mapped from the request type.
			// For example, a subscribe token with id 7 whose response is a SUBACK keeps state
			// SUBACK and copies the SUBACK payload.
			if(token.getMessageId() > 0) {
				mqttResponse.sessionPresent = token.getSessionPresent()?1:0;

				mqttResponse.grantedQosList = new GenericList<Integer>();
				for(int qos : token.getGrantedQos()){
					mqttResponse.grantedQosList.add(Integer.valueOf(qos));
				}

				MqttWireMessage wm = token.getResponse();				
				if(wm != null) {
					mqttResponse.responseState = wm.getType();
					mqttResponse.response = wm.getPayload();							
				}
			}

			response.Response = JSONUtils.toJson(mqttResponse).getBytes();

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : notifyResponse : "+token+" message id "+token.getMessageId()+" "+response.NetRequest);
			}

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : (token) onSuccess removing token " + token + " isConnectionActive ? " + this.mqttClient.isConnected());
			}

			this.removeCachedToken(token);
			this.responseListener.onNetResponse(response);
			this.setServing(false);

			// Nothing is dispatched after close, when connectToken is null, or for the connect
			// token itself; onConnectComplete reports connections.
			if((this.connectToken == null) || token.equals(this.connectToken)){						
				return; 
			}		

			this.dispatchResponseState(mqttResponse);

		} catch (Exception e) {
			// Reached by a rethrown token exception or a serialization error. The token is still
			// removed, the listener gets an ERROR_TYPE_API_EXCEPTION body and the transceiver gets
			// onFailure.
			FailureResponseDTO failureResponse = new FailureResponseDTO();
			failureResponse.message = e.getMessage();
			failureResponse.type = FailureResponseDTO.ERROR_TYPE_API_EXCEPTION;
			response.Error = JSONUtils.toJson(failureResponse).getBytes();

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : notifyResponse : "+token+" failure message id "+token.getMessageId()+" "+response.NetRequest);
			}

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : (token) onSuccess failure removing token "+token+" isConnectionActive ? " + (this.mqttClient != null && this.mqttClient.isConnected()));
			}

			this.removeCachedToken(token);
			this.responseListener.onNetResponse(response);
			this.setServing(false);

			VanilaException vanilaEx = new VanilaException(e.getClass().getName());
			vanilaEx.initCause(e);			

			MqttRequestDTO mqttReq = (MqttRequestDTO)response.NetRequest.EnclosedDto;
			this.transceiver.onFailure(mqttReq, vanilaEx);
		}			
	}

	/**
	 * Reports completion without any token, used when a connect arrives while already connected;
	 * CONNECT maps to CONNACK and so calls onConnected.
	 */
	final void notifySimulatedResponse(NetRequestDTO netRequest) {

		NetResponseDTO response = new NetResponseDTO();
		response.NetRequest = netRequest;
		MqttRequestDTO req;
		MqttResponseDTO mqttResponse;

		try {
			// Builds the same body as notifyResponse but with no token fields. isComplete is
			// forced to 1 and the state comes only from the request type, for example CONNECT
			// gives CONNACK. Unlike notifyResponse, dispatch is not suppressed for connects.
			mqttResponse = new MqttResponseDTO();
			mqttResponse.responseState = 0;

			if(response.NetRequest.EnclosedDto != null) {
				req = (MqttRequestDTO)response.NetRequest.EnclosedDto;
				mqttResponse.request = req;

				mqttResponse.responseState = MqttSyncConnection.toResponseState(req.mqtt_message_type);
			}

			mqttResponse.isComplete = 1;				
			response.Response = JSONUtils.toJson(mqttResponse).getBytes();

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : notifySimulatedResponse : " + response.NetRequest);
			}

			this.responseListener.onNetResponse(response);
			this.setServing(false);

			this.dispatchResponseState(mqttResponse);

		} catch (Exception e) {
			FailureResponseDTO failureResponse = new FailureResponseDTO();
			failureResponse.message = e.getMessage();
			failureResponse.type = FailureResponseDTO.ERROR_TYPE_API_EXCEPTION;
			response.Error = JSONUtils.toJson(failureResponse).getBytes();

			if(this.isDebugBuild()){
				System.out.println("MqttDebug : notifySimulatedResponse : failure" + response.NetRequest.EnclosedDto);
			}

			this.responseListener.onNetResponse(response);
			this.setServing(false);

			VanilaException vanilaEx = new VanilaException(e.getClass().getName());
			vanilaEx.initCause(e);			

			MqttRequestDTO mqttReq = (MqttRequestDTO)response.NetRequest.EnclosedDto;
			this.transceiver.onFailure(mqttReq, vanilaEx);
		}			
	}

	/**
	 * States outside this switch, such as PINGRESP from PINGREQ, dispatch nothing.
	 */
	private void dispatchResponseState(MqttResponseDTO mqttResponse){
		// A PUBLISH request whose token has no wire response keeps state PUBLISH and calls
		// onPublished. With a PUBACK wire response, it calls onPublishAcknowledged instead.
		switch (mqttResponse.responseState) {

		case MqttWireMessage.MESSAGE_TYPE_CONNACK :
			this.transceiver.onConnected(mqttResponse);
			break;

		// DISCONNECT maps to itself in toResponseState, so a disconnect request lands here.
		case MqttWireMessage.MESSAGE_TYPE_DISCONNECT :
			this.transceiver.onDisconnected(mqttResponse);
			break;

		case MqttWireMessage.MESSAGE_TYPE_PUBLISH :
			this.transceiver.onPublished(mqttResponse);
			break;		

		case MqttWireMessage.MESSAGE_TYPE_PUBREC:
			this.transceiver.onPublishReceived(mqttResponse);
			break;

		case MqttWireMessage.MESSAGE_TYPE_PUBCOMP:
			this.transceiver.onPublishCompleted(mqttResponse);
			break;

		case MqttWireMessage.MESSAGE_TYPE_PUBACK:
			this.transceiver.onPublishAcknowledged(mqttResponse);
			break;		

		case MqttWireMessage.MESSAGE_TYPE_SUBACK:
			this.transceiver.onSubscribed(mqttResponse);
			break;

		case MqttWireMessage.MESSAGE_TYPE_UNSUBACK:
			this.transceiver.onUnsubscribed(mqttResponse);
			break;		
		}
	}

	/**
	 * Every debug print in this class is gated on this check of the platform's build info.
	 */
	private boolean isDebugBuild(){
		return this.mobilePlatform.getBuildInfo().isDebugBuild();
	}

	/**
	 * Debug and error trace lines go to the same logger call without any level distinction.
	 */
	@Override
	public final void traceDebug(String tag, String message) {

		this.logger.log(tag, message);
	}

	@Override
	public final void traceError(String tag, String message){

		this.logger.log(tag, message);
	}

	@Override
	public final void traceException(String tag, String message, Exception e) {

		// The stack trace is appended after a newline so the whole trace goes out as one log
		// entry.
		message += "\n" + Log.getStackTraceString(e);
		this.logger.log(tag, message);
	}

	// maps a request message type to the response state reported for it
	private static int toResponseState(int requestType){
		// For example, SUBSCRIBE maps to SUBACK and PINGREQ maps to PINGRESP, and
		// dispatchResponseState has no case for PINGRESP.
		switch (requestType) {			

			case MqttWireMessage.MESSAGE_TYPE_CONNECT: return MqttWireMessage.MESSAGE_TYPE_CONNACK;					
			case MqttWireMessage.MESSAGE_TYPE_SUBSCRIBE: return MqttWireMessage.MESSAGE_TYPE_SUBACK;
			case MqttWireMessage.MESSAGE_TYPE_UNSUBSCRIBE: return MqttWireMessage.MESSAGE_TYPE_UNSUBACK;
			case MqttWireMessage.MESSAGE_TYPE_PINGREQ: return MqttWireMessage.MESSAGE_TYPE_PINGRESP;
			case MqttWireMessage.MESSAGE_TYPE_DISCONNECT: return MqttWireMessage.MESSAGE_TYPE_DISCONNECT;

			// Other types pass through unchanged, so a publish request stays PUBLISH and reaches
			// onPublished.
			default: return requestType;
		}		
	}
}
