/*
 * Carries the outcome of an MQTT request: the request it answers, a state code, the raw response
 * bytes, session and completion flags, and granted QoS values with their topics. Equality and
 * hashing use only CRUDOperation, responseState and the content of the response bytes. toString
 * prints the bytes as text and names the state code through a private mapping that falls back to
 * the number.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

import java.util.Arrays;

public class MqttResponseDTO extends DataObject {
    private static final long serialVersionUID = 1L;


    public static final String CLASS_NAME = MqttResponseDTO.class.getName();

    /**
     * Set here rather than in a constructor; since the class declares none, every instance starts
     * with "U".
     */
    public String CRUDOperation = "U";
    public MqttRequestDTO request;
    public int responseState;
    public byte[] response;
    public int sessionPresent;
    public int isComplete;
    public IGenericList<Integer> grantedQosList;
    public IGenericList<String> topicList;

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // request, sessionPresent, isComplete, grantedQosList and topicList are not compared, so
        // responses differing only in these are equal.
        MqttResponseDTO that = (MqttResponseDTO) o;

        if (responseState != that.responseState) return false;
        if (CRUDOperation != null ? !CRUDOperation.equals(that.CRUDOperation) : that.CRUDOperation != null)
            return false;
        // Arrays.equals compares byte content, not identity, and treats two null arrays as equal.
        return Arrays.equals(response, that.response);

    }

    @Override
    public int hashCode() {
        int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
        result = 31 * result + responseState;
        // Arrays.hashCode is content-based and gives 0 for null, matching the Arrays.equals check
        // above.
        result = 31 * result + Arrays.hashCode(response);
        return result;
    }

    @Override
    public String toString() {
        // The response bytes are decoded with the platform default charset; CRUDOperation and the
        // request are not printed.
        return "MqttResponseDTO{" +
                "responseState=" + stringifyMqttMessageType(responseState) +
                ", response=" + (response == null? null:(new String(response))) +
                ", sessionPresent=" + sessionPresent +
                ", isComplete=" + isComplete +
                ", grantedQosList=" + grantedQosList +
                ", topicList=" + topicList +
                '}';
    }


    /**
     * Unlike the public mapping in MqttRequestDTO, an unknown key returns its digits, so a state
     * of 42 prints as "42" instead of null.
     */
    private String stringifyMqttMessageType(int key) {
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
            default: return String.valueOf(key);
        }
    }
}
