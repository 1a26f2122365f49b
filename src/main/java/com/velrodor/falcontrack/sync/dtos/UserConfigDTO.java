/*
 * Holds a user's follower and following limits and a followers topic UUID; CRUDOperation defaults
 * to "U".
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class UserConfigDTO extends DataObject {

    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = UserConfigDTO.class.getName();
    public String CRUDOperation = "U";

    public int followerLimit;
    public int followingLimit;
    public String followers_topic_uuid;

}
