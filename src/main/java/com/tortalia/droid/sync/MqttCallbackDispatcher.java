/*
 * Forwards Paho MQTT client callbacks (action results, connection loss, message arrival, delivery
 * and connect completion) onto the looper of a given HandlerThread, so the MqttSyncConnection
 * listener is called on that thread rather than on the client's threads. Each callback wraps its
 * arguments in a Runnable, stores it in its own slot of runnables and posts it to the handler.
 * detach removes the stored Runnables from the queue and drops the listener.
 */
package com.tortalia.droid.sync;

import android.os.Handler;
import android.os.HandlerThread;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class MqttCallbackDispatcher implements IMqttActionListener,
		MqttCallbackExtended {
	private MqttSyncConnection listener;
	private Handler handler;
	/**
	 * One slot per callback kind, indexes 0 to 5 in declaration order; a slot holds only the most
	 * recently posted Runnable of that kind.
	 */
	private Runnable[] runnables;

	MqttCallbackDispatcher(MqttSyncConnection listener, HandlerThread handlerThread) {
		this.listener = listener;
		this.handler = new Handler(handlerThread.getLooper());
		this.runnables = new Runnable[6];
	}

	@Override
	public final void onSuccess(final IMqttToken token) {
		handler.post(runnables[0] = new Runnable() {
			@Override
			public final void run() {
				if (listener != null)
					listener.onTokenSuccess(token);
			}
		});
	}

	@Override
	public final void onFailure(final IMqttToken token, final Throwable ex) {
		handler.post(runnables[1] = new Runnable() {
			@Override
			public final void run() {
				if (listener != null)
					listener.onTokenFailure(token, ex);
			}
		});
	}

	@Override
	public final void connectionLost(final Throwable ex) {
		handler.post(runnables[2] = new Runnable() {
			@Override
			public final void run() {
				if (listener != null)
					listener.onConnectionLost(ex);
			}
		});
	}

	@Override
	public final void messageArrived(final String topic,
			final MqttMessage msg) {
		handler.post(runnables[3] = new Runnable() {
			@Override
			public final void run() {
				try {
					// Exceptions thrown while delivering the message are printed here instead of
					// propagating out of the looper.
					listener.onMessageArrived(topic, msg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	@Override
	public final void deliveryComplete(final IMqttDeliveryToken token) {
		handler.post(runnables[4] = new Runnable() {
			@Override
			public final void run() {
				if (listener != null)
					listener.onDeliveryComplete(token);
			}
		});
	}

	@Override
	public final void connectComplete(final boolean reconnect,
			final String serverURI) {
		handler.post(runnables[5] = new Runnable() {
			@Override
			public final void run() {
				if (listener != null)
					listener.onConnectComplete(reconnect, serverURI);
			}
		});
	}

	/**
	 * Earlier posts of the same kind that were overwritten in their slot stay queued, but once
	 * listener is null the Runnables that check it return without calling it.
	 */
	public final void detach() {
		if ((runnables != null) && (handler != null)) {
			for (Runnable runnable : runnables) {
				handler.removeCallbacks(runnable);
			}
			listener = null;
		}
	}
}
