package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;

/**
 * The server refused the login; subscribers wipe the local data and go back to sign-up.
 */
public class AuthorizationFailureEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent";

    public String message;

    public AuthorizationFailureEvent(String message) {
        this.message = message;
    }
}
