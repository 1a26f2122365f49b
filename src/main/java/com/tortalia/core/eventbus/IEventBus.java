package com.tortalia.core.eventbus;

public interface IEventBus {

    /**
     * Subscriptions are keyed by a string, passed as eventClassName.
     */
    public void subscribe(String eventClassName,IEventSubscriber eventSubscriber);

    public void unsubscribe(String eventClassName,IEventSubscriber eventSubscriber);

    /**
     * Drops this subscriber from every key in one call.
     */
    public void unsubscribeAllEventsOf(IEventSubscriber eventSubscriber);

    public void publish(IEvent event);

    public void flushBus();

}
