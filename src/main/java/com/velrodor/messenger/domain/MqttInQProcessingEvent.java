/*
 * Event reporting incoming MQTT queue processing as started, in progress or completed, with a
 * pending count and whether this is the very first run.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.io.DataObject;

public class MqttInQProcessingEvent extends DataObject {

    public static final String CLASS_NAME = MqttInQProcessingEvent.class.getCanonicalName();

    public static final int STATE_STARTED = 0;
    public static final int STATE_IN_Q_PROCESSING = 1;
    public static final int STATE_COMPLETED = 2;

    public int processingState;
    /**
     * The constructor leaves this at 0 and the publisher sets it afterwards. During processing, 0
     * hides the banner.
     */
    public int pendingCount;
    public boolean isVeryFirst;

    public MqttInQProcessingEvent(int state, boolean isVeryFirst) {
        this.processingState = state;
        this.isVeryFirst = isVeryFirst;
    }
}
