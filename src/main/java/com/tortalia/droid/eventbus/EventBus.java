package com.tortalia.droid.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscribers are kept per key, in the order they subscribed; events are keyed by getClassName(),
 * which is what the events' CLASS_NAME constants hold. Delivery happens on the main thread, because
 * most subscribers are presenters that touch their views: an event published there is delivered
 * at once, one published on any other thread is posted to the main looper.
 */
public class EventBus implements IEventBus {

	private final Map<String, List<IEventSubscriber>> mSubscribers = new HashMap<String, List<IEventSubscriber>>();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void subscribe(String eventClassName, IEventSubscriber eventSubscriber) {
		synchronized (mSubscribers) {
			List<IEventSubscriber> subscribers = mSubscribers.get(eventClassName);
			if (subscribers == null) {
				subscribers = new ArrayList<IEventSubscriber>();
				mSubscribers.put(eventClassName, subscribers);
			}
			// A second subscription under the same key is ignored, so each event arrives once.
			if (!subscribers.contains(eventSubscriber)) {
				subscribers.add(eventSubscriber);
			}
		}
	}

	@Override
	public void unsubscribe(String eventClassName, IEventSubscriber eventSubscriber) {
		synchronized (mSubscribers) {
			List<IEventSubscriber> subscribers = mSubscribers.get(eventClassName);
			if (subscribers != null) {
				subscribers.remove(eventSubscriber);
			}
		}
	}

	@Override
	public void unsubscribeAllEventsOf(IEventSubscriber eventSubscriber) {
		synchronized (mSubscribers) {
			for (List<IEventSubscriber> subscribers : mSubscribers.values()) {
				subscribers.remove(eventSubscriber);
			}
		}
	}

	@Override
	public void publish(final IEvent event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event);
		} else {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(event);
				}
			});
		}
	}

	/**
	 * Delivers to a copy of the subscriber list, so a subscriber may subscribe or unsubscribe from
	 * onEvent. One that an earlier subscriber unsubscribed in the same round is skipped.
	 */
	private void deliver(IEvent event) {
		String key = event.getClassName();
		List<IEventSubscriber> receivers;
		synchronized (mSubscribers) {
			List<IEventSubscriber> subscribers = mSubscribers.get(key);
			if (subscribers == null || subscribers.isEmpty()) {
				return;
			}
			receivers = new ArrayList<IEventSubscriber>(subscribers);
		}
		for (IEventSubscriber subscriber : receivers) {
			if (isSubscribed(key, subscriber)) {
				subscriber.onEvent(event);
			}
		}
	}

	private boolean isSubscribed(String key, IEventSubscriber subscriber) {
		synchronized (mSubscribers) {
			List<IEventSubscriber> subscribers = mSubscribers.get(key);
			return subscribers != null && subscribers.contains(subscriber);
		}
	}

	/**
	 * Drops every subscription; events already posted to the main looper then reach no one.
	 */
	@Override
	public void flushBus() {
		synchronized (mSubscribers) {
			mSubscribers.clear();
		}
	}
}
