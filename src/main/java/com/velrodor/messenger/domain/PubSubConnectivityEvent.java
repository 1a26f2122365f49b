package com.velrodor.messenger.domain;

import com.tortalia.core.io.DataObject;

/**
 * The MQTT connection's state (PubSubTransceiver's CONNECTION_STATE_*: 0 idle, 1 lost,
 * 2 connecting, 3 connected, 4 disconnected) with a label to show.
 */
public class PubSubConnectivityEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.domain.PubSubConnectivityEvent";

    public int state;
    public String label;

    public PubSubConnectivityEvent(int state, String label) {
        this.state = state;
        this.label = label;
    }
}
