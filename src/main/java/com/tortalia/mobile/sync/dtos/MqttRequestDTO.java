/*
 * Describes one MQTT request: client credentials, an optional last will message, messages to
 * publish, topics to subscribe to and a message type code. equals and hashCode are built over the
 * same eight fields, so equal requests always hash alike. toString masks the credentials and turns
 * the type code into a name through stringifyMqttMessageType, which is public so other code can
 * reuse the mapping.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class MqttRequestDTO extends DataObject {
    private static final long serialVersionUID = 1L;


    public static final String CLASS_NAME = MqttRequestDTO.class.getName();

    public String CRUDOperation;

    /**
     * This field, fireAndForget, isSynchronous and overwriteEarlierRequests are left out of
     * equals, hashCode and toString, so two requests that differ only in these compare equal and
     * print alike.
     */
    public String enclosedObjectUuid;
    public boolean fireAndForget;
    public boolean isSynchronous;                           // indicates if the request is synchronous

    public String clientId;
    public String username;
    public String password;
    public MqttMessageDTO last_will_message;                // the last will message of the client
    public IGenericList<MqttMessageDTO> mqtt_message_list;  // messages to publish
    public IGenericList<MqttTopicDTO> mqtt_topic_list;      // topics to subscribe to
    public int mqtt_message_type;                           // MQTT message type - values 0 to 14, see stringifyMqttMessageType

    /**
     * Whether earlier requests may be overwritten by this one
     */
    public boolean overwriteEarlierRequests;

    /**
     * CRUDOperation takes part in equals, so two fresh requests with the same other fields are
     * equal because both start at "U".
     */
    public MqttRequestDTO() {
        CRUDOperation = "U";
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MqttRequestDTO that = (MqttRequestDTO) o;

        // The primitive type code is compared first, then each reference field with a null-aware
        // check in which two nulls count as equal.
        if (mqtt_message_type != that.mqtt_message_type) return false;
        if (CRUDOperation != null ? !CRUDOperation.equals(that.CRUDOperation) : that.CRUDOperation != null)
            return false;
        if (clientId != null ? !clientId.equals(that.clientId) : that.clientId != null)
            return false;
        if (username != null ? !username.equals(that.username) : that.username != null)
            return false;
        if (password != null ? !password.equals(that.password) : that.password != null)
            return false;
        if (last_will_message != null ? !last_will_message.equals(that.last_will_message) : that.last_will_message != null)
            return false;
        if (mqtt_message_list != null ? !mqtt_message_list.equals(that.mqtt_message_list) : that.mqtt_message_list != null)
            return false;
        return mqtt_topic_list != null ? mqtt_topic_list.equals(that.mqtt_topic_list) : that.mqtt_topic_list == null;

    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, in the order equals checks them; with
        // every reference null and mqtt_message_type 3, the result is 3.
        int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
        result = 31 * result + (clientId != null ? clientId.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (last_will_message != null ? last_will_message.hashCode() : 0);
        result = 31 * result + (mqtt_message_list != null ? mqtt_message_list.hashCode() : 0);
        result = 31 * result + (mqtt_topic_list != null ? mqtt_topic_list.hashCode() : 0);
        result = 31 * result + mqtt_message_type;
        return result;
    }

    @Override
    public String toString() {
        // A non-null username or password prints as "hidden" and a null one as null, so
        // credentials never reach logs through this method; the lists print through their own
        // toString.
        return "MqttRequestDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", clientId='" + clientId + '\'' +
                ", username='" + (username == null? null:"hidden") + '\'' +
                ", password='" + (password == null? null:"hidden") + '\'' +
                ", last_will_message=" + last_will_message +
                ", mqtt_message_list=" + mqtt_message_list +
                ", mqtt_topic_list=" + mqtt_topic_list +
                ", mqtt_message_type=" + stringifyMqttMessageType(mqtt_message_type) +
                '}';
    }

    /**
     * Maps the MESSAGE_TYPE_* keys to names. Any other key returns null, which toString prints as "null".
     * The private copy in MqttResponseDTO returns the number instead.
     */
    public static String stringifyMqttMessageType(int key) {
        // The case labels must be compile-time constants, so MqttMessageDTO's MESSAGE_TYPE_*
        // fields are constants, and two of them with the same value would stop this switch from
        // compiling.
        switch (key) {
            case MqttMessageDTO.MESSAGE_TYPE_UNKNOWN: return "MESSAGE_TYPE_UNKNOWN";
            case MqttMessageDTO.MESSAGE_TYPE_CONNECT: return "MESSAGE_TYPE_CONNECT";
            case MqttMessageDTO.MESSAGE_TYPE_CONNACK: return "MESSAGE_TYPE_CONNACK";
            case MqttMessageDTO.MESSAGE_TYPE_PUBLISH: return "MESSAGE_TYPE_PUBLISH";
            case MqttMessageDTO.MESSAGE_TYPE_PUBACK: return "MESSAGE_TYPE_PUBACK";
            case MqttMessageDTO.MESSAGE_TYPE_PUBREC: return "MESSAGE_TYPE_PUBREC";
            case MqttMessageDTO.MESSAGE_TYPE_PUBREL: return "MESSAGE_TYPE_PUBREL";
            case MqttMessageDTO.MESSAGE_TYPE_PUBCOMP: return "MESSAGE_TYPE_PUBCOMP";
            case MqttMessageDTO.MESSAGE_TYPE_SUBSCRIBE: return "MESSAGE_TYPE_SUBSCRIBE";
            case MqttMessageDTO.MESSAGE_TYPE_SUBACK: return "MESSAGE_TYPE_SUBACK";
            case MqttMessageDTO.MESSAGE_TYPE_UNSUBSCRIBE: return "MESSAGE_TYPE_UNSUBSCRIBE";
            case MqttMessageDTO.MESSAGE_TYPE_UNSUBACK: return "MESSAGE_TYPE_UNSUBACK";
            case MqttMessageDTO.MESSAGE_TYPE_PINGREQ: return "MESSAGE_TYPE_PINGREQ";
            case MqttMessageDTO.MESSAGE_TYPE_PINGRESP: return "MESSAGE_TYPE_PINGRESP";
            case MqttMessageDTO.MESSAGE_TYPE_DISCONNECT: return "MESSAGE_TYPE_DISCONNECT";
            default: return null;
        }
    }
}
