package com.velrodor.messenger.domain.events;

import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * A notice to show inside the app while it is in front: the object it is about (a member, for
 * instance), the text, the kind of notice and the topic it came through.
 */
public class InAppNotification extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.domain.events.InAppNotification";

    public Object dataObject;
    public String message;
    public int notificationState;
    public TopicDTO topic;
}
