package com.tortalia.core.eventbus;

public interface IEventBus {

    /**
     * Subscriptions are keyed by a string, passed as charSequence.
     */
    public void subscribe(String charSequence,IEventSubscriber eventSubscriber);

    public void unsubscribe(String charSequence,IEventSubscriber eventSubscriber);

    /**
     * Drops this subscriber from every key in one call.
     */
    public void unsubscribeAllEventsOf(IEventSubscriber eventSubscriber);

    public void publish(IEvent event);

    public void flushBus();

}
