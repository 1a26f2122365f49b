/*
 * Checks the platform EventBus under Robolectric. Subscribers are keyed by an event class name,
 * and a subscriber registered twice under one key receives each event once. An event published on
 * the main thread is delivered at once, while one published from another thread waits on the main
 * looper until it is idled and then runs on the main thread. Unsubscribing during delivery
 * prevents the removed subscriber from hearing the current event, and flushBus discards deliveries
 * still waiting on the looper.
 */
package com.tortalia.droid.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.SqliteLoadedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    /**
     * Keeps each event with the thread it arrived on, so the tests can check both order and
     * thread.
     */
    private static class Recorder implements IEventSubscriber {
        final List<IEvent> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        @Override public void onEvent(IEvent event) { events.add(event); threads.add(Thread.currentThread()); }
        @Override public String getClassName() { return getClass().getName(); }
        @Override public String stringify() { return "Recorder"; }
    }

    private IEventBus bus;

    @Before
    public void setUp() {
        // Each test gets a fresh factory in the locator and takes its bus from it.
        MobilePlatformFactory factory = new MobilePlatformFactory();
        MobilePlatformFactoryLocator.setMobilePlatformFactory(factory);
        bus = factory.getEventBus();
    }

    private static SqliteLoadedEvent loaded() {
        return new SqliteLoadedEvent("app.db", 2);
    }

    @Test
    public void deliversToSubscribersOfTheEventsClassOnTheMainThread() throws Exception {
        Recorder subscriber = new Recorder();
        Recorder other = new Recorder();
        String key = SqliteLoadedEvent.CLASS_NAME;
        // The same subscriber is registered twice under one key, yet one publish adds only one
        // event below.
        bus.subscribe(key, subscriber);
        bus.subscribe(key, subscriber);
        bus.subscribe("some.other.Event", other);

        final SqliteLoadedEvent fromMain = loaded();
        // Published on the main thread, the event has already been delivered when publish returns.
        bus.publish(fromMain);
        assertEquals(1, subscriber.events.size());
        assertSame(fromMain, subscriber.events.get(0));

        // a worker's event waits for the main looper, like a sync response reaching a presenter
        final SqliteLoadedEvent fromWorker = loaded();
        Thread worker = new Thread(() -> bus.publish(fromWorker));
        worker.start();
        worker.join();
        // The worker has finished, but its event is still queued on the main looper.
        assertEquals(1, subscriber.events.size());
        // Idling runs the queued delivery, which makes it the second event and places it on the
        // main looper's thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, subscriber.events.size());
        assertSame(fromWorker, subscriber.events.get(1));
        assertSame(Looper.getMainLooper().getThread(), subscriber.threads.get(1));
        assertTrue(other.events.isEmpty());

        // After unsubscribing from every key, further publishes leave the count at 2.
        bus.unsubscribeAllEventsOf(subscriber);
        bus.publish(loaded());
        assertEquals(2, subscriber.events.size());
    }

    @Test
    public void aSubscriberDroppedDuringDeliveryGetsNothingAndFlushDropsAll() {
        final Recorder second = new Recorder();
        String key = SqliteLoadedEvent.CLASS_NAME;
        // The first subscriber removes second while the same event is being delivered, so second
        // records nothing.
        IEventSubscriber first = new Recorder() {
            @Override public void onEvent(IEvent event) { bus.unsubscribe(key, second); }
        };
        bus.subscribe(key, first);
        bus.subscribe(key, second);
        bus.publish(loaded());
        assertTrue(second.events.isEmpty());

        Recorder late = new Recorder();
        bus.subscribe(key, late);
        Thread worker = new Thread(() -> bus.publish(loaded()));
        worker.start();
        try { worker.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        // Flushing before the looper is idled drops the worker's queued event, so late receives
        // nothing even after idle.
        bus.flushBus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(late.events.isEmpty());
    }
}
