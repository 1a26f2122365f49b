/*
 * Holds a user's follower and following topic uuids and their limits, with CRUDOperation set to
 * "U" by a field initializer rather than a constructor.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class UserConfigDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.UserConfigDTO";
    private static final long serialVersionUID = 1L;
    public String followers_topic_uuid;
    public String following_topic_uuid;
    public int followerLimit;
    public int followingLimit;

    public String CRUDOperation = "U";
}
