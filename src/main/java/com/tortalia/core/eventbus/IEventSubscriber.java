/*
 * Receiver contract: the bus hands each event it delivers to onEvent.
 */
package com.tortalia.core.eventbus;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IEventSubscriber extends IVanilaObject{

    void onEvent(IEvent event);

}
