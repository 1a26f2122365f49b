/*
 * Holds one client-disconnected event: the client id, a reason string meant to match REASON_NORMAL
 * or REASON_CLOSED, and a timestamp. Equality and hashing use only clientid, so two events for the
 * same client compare equal whatever their reason or time.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

// Represents an MQTT client-disconnected event
@SuppressWarnings("UnusedDeclaration")
public class MqttRemoteClientDisconnectedDTO extends DataObject {
    private static final long serialVersionUID = 1L;

    public static final String CLASS_NAME = MqttRemoteClientDisconnectedDTO.class.getName();

    public static final String REASON_NORMAL = "normal";
    public static final String REASON_CLOSED = "closed";

    public String CRUDOperation;

    public String clientid;         // MQTT Client ID
    public String reason;           // Reason for disconnect: closed or normal
    public long ts;                 // timestamp
    
    public MqttRemoteClientDisconnectedDTO() {
        // CRUDOperation starts as "U" and takes no part in equals or hashCode.
        CRUDOperation = "U";
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MqttRemoteClientDisconnectedDTO that = (MqttRemoteClientDisconnectedDTO) o;

        // A null clientid equals only another null clientid, and both then hash to 0.
        return clientid != null ? clientid.equals(that.clientid) : that.clientid == null;

    }

    @Override
    public int hashCode() {
        return clientid != null ? clientid.hashCode() : 0;
    }
}
