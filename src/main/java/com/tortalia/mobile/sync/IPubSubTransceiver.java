/*
 * Contract for a publish/subscribe client that works on MQTT DTOs. It covers connecting,
 * subscribing and unsubscribing by single topic or in batches, publishing, and holding an
 * IMqttInQueue for inbound messages. The on* methods are the lifecycle callbacks for connection,
 * subscription, message arrival and delivery, the publish stages and failures. Each carries the
 * related DTO or a VanilaException.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;

public interface IPubSubTransceiver {

	void connect();
	void disconnect();
	boolean isConnected();
	/**
	 * A readiness flag set from outside, kept separate from isConnected.
	 */
	void setIsTransceiverReady(boolean isReady);
	boolean isTransceiverReady();
	void subscribe(String topicName, int QoS);
	void subscribe(IGenericMap<String, Integer> subscriptions);
	void unsubscribe(String topicName);
	void unsubscribe(IGenericList<String> topicNames);
	void publish(MqttMessageDTO message);
	IMqttInQueue getMqttInQueue();
	void setMqttInQueue(IMqttInQueue inQueue);
	
	void onConnected(MqttResponseDTO responseDTO);
	void onReconnect();
	void onDisconnected(MqttResponseDTO responseDTO);
	void onConnectionLost(VanilaException vanilaException);
	void onSubscribed(MqttResponseDTO responseDTO);
	void onUnsubscribed(MqttResponseDTO responseDTO);
	void onMessageArrived(MqttMessageDTO message, int messageResponseCode);
	void onMessageDelivered(MqttMessageDTO message);
	void onFailure(MqttRequestDTO requestResponse, VanilaException exception);
	public void onPublishAcknowledged(MqttResponseDTO responseDTO);
	public void onPublishCompleted(MqttResponseDTO responseDTO);
	public void onPublished(MqttResponseDTO responseDTO);
	public void onPublishReceived(MqttResponseDTO responseDTO);
}
