package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

// Represents an MQTT client-connected event
@SuppressWarnings("UnusedDeclaration")
public class MqttRemoteClientConnectedDTO extends DataObject {
    /**
     * Equality uses only clientid, so two connect events from the same client with different ts,
     * ipaddress or connack are equal, and a hash-based collection holds one of them per client.
     */
    private static final long serialVersionUID = 1L;
    
    public static final String CLASS_NAME = MqttRemoteClientConnectedDTO.class.getName();

    public String CRUDOperation;

    public String clientid;         // MQTT Client ID
    public long ts;                 // timestamp
    public String ipaddress;        // the client's ip address
    public String username;         // username used to log in
    public int connack;             // connection ack code
    public int protocol;            // MQTT protocol version used
    public boolean session;         // session flag of the connection
    
    public MqttRemoteClientConnectedDTO() {
        CRUDOperation = "U";
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MqttRemoteClientConnectedDTO that = (MqttRemoteClientConnectedDTO) o;

        return clientid != null ? clientid.equals(that.clientid) : that.clientid == null;

    }

    @Override
    public int hashCode() {
        // Hashes clientid alone to stay consistent with equals; a null clientid hashes to 0.
        return clientid != null ? clientid.hashCode() : 0;
    }
}
