/*
 * Holds one MQTT message: topic, payload bytes, QoS, retained and duplicate flags as ints,
 * creation time, identifiers and processing flags. equals and hashCode use CRUDOperation, payload
 * content, topic, qos, retained and duplicate. Records with different uuids or timestamps but the
 * same message therefore compare equal.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

import java.util.Arrays;

@SuppressWarnings(value = {"unchecked"})
public class MqttMessageDTO extends DataObject
{
	public final static String CLASS_NAME = MqttMessageDTO.class.getName();

	private static final long serialVersionUID = 1L;

	// Values 1 to 14 follow the MQTT control packet type numbers, and 0 stands for unknown.
	public final static int MESSAGE_TYPE_UNKNOWN = 0, MESSAGE_TYPE_CONNECT = 1, MESSAGE_TYPE_CONNACK = 2, MESSAGE_TYPE_PUBLISH = 3, MESSAGE_TYPE_PUBACK = 4,
			MESSAGE_TYPE_PUBREC = 5, MESSAGE_TYPE_PUBREL = 6, MESSAGE_TYPE_PUBCOMP = 7, MESSAGE_TYPE_SUBSCRIBE = 8, MESSAGE_TYPE_SUBACK = 9,
			MESSAGE_TYPE_UNSUBSCRIBE = 10, MESSAGE_TYPE_UNSUBACK = 11, MESSAGE_TYPE_PINGREQ = 12, MESSAGE_TYPE_PINGRESP = 13, MESSAGE_TYPE_DISCONNECT = 14;

	public long created_at;
	public byte[] message;
	public String topic;
	public int qos;
	public int retained;
	public int duplicate;
	public String enclosedObjectUuid;
    public String mqtt_message_uuid;
	public String CRUDOperation = "U";
    public boolean fireAndForget;
    // Java serialization skips the transient flags, so they come back false after deserialization.
    // processingStartsAt is not transient and is kept.
    public transient boolean isProcessing;
    public long processingStartsAt;
    public transient boolean overwriteMessagesWithSameIdentity;
    public transient boolean belongsToCurrentContext;
    public transient boolean belongsToCurrentTopic;

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MqttMessageDTO that = (MqttMessageDTO) o;

        if (qos != that.qos) return false;
        if (retained != that.retained) return false;
        if (duplicate != that.duplicate) return false;
        if (CRUDOperation != null ? !CRUDOperation.equals(that.CRUDOperation) : that.CRUDOperation != null)
            return false;
        // Arrays.equals compares payload bytes element by element, and two null arrays count as
        // equal.
        if (!Arrays.equals(message, that.message)) return false;

        return topic != null ? topic.equals(that.topic) : that.topic == null;
    }

    @Override
    public int hashCode()
    {
        int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
        // Arrays.hashCode hashes the content, matching the Arrays.equals check so equal payloads
        // hash alike.
        result = 31 * result + Arrays.hashCode(message);
        result = 31 * result + (topic != null ? topic.hashCode() : 0);
        result = 31 * result + qos;
        result = 31 * result + retained;
        result = 31 * result + duplicate;
        return result;
    }

    @Override
    public String toString() {
        // new String(byte[]) decodes with the platform default charset, so payloads that are not
        // text in that charset print as replacement characters.
        return "MqttMessageDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", message=" + (message == null? null: new String(message)) +
                ", topic='" + topic + '\'' +
                ", qos=" + qos +
                ", retained=" + retained +
                ", duplicate=" + duplicate +
                '}';
    }
}
