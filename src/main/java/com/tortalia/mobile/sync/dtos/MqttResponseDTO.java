package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

import java.util.Arrays;

public class MqttResponseDTO extends DataObject {
    private static final long serialVersionUID = 1L;


    public static final String CLASS_NAME = MqttResponseDTO.class.getName();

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

        MqttResponseDTO that = (MqttResponseDTO) o;

        // Only responseState, CRUDOperation and the response bytes take part. request,
        // sessionPresent, isComplete and both lists are ignored.
        if (responseState != that.responseState) return false;
        if (CRUDOperation != null ? !CRUDOperation.equals(that.CRUDOperation) : that.CRUDOperation != null)
            return false;
        // Arrays.equals compares byte contents rather than array identity, and two null arrays are
        // equal.
        return Arrays.equals(response, that.response);

    }

    @Override
    public int hashCode() {
        int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
        result = 31 * result + responseState;
        // Arrays.hashCode hashes the contents, matching Arrays.equals above; a null array
        // contributes 0.
        result = 31 * result + Arrays.hashCode(response);
        return result;
    }

    @Override
    public String toString() {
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
     * Same table as MqttRequestDTO.stringifyMqttMessageType, but an unknown key returns its own
     * digits, e.g. 20 gives "20" rather than null.
     */
    private String stringifyMqttMessageType(int key) {
        switch (key) {
            case 0: return "MESSAGE_TYPE_UNKNOWN";
            case 1: return "MESSAGE_TYPE_CONNECT";
            case 2: return "MESSAGE_TYPE_CONNACK";
            case 3: return "MESSAGE_TYPE_PUBLISH";
            case 4: return "MESSAGE_TYPE_PUBACK";
            case 5: return "MESSAGE_TYPE_PUBREC";
            case 6: return "MESSAGE_TYPE_PUBREL";
            case 7: return "MESSAGE_TYPE_PUBCOMP";
            case 8: return "MESSAGE_TYPE_SUBSCRIBE";
            case 9: return "MESSAGE_TYPE_SUBACK";
            case 10: return "MESSAGE_TYPE_UNSUBSCRIBE";
            case 11: return "MESSAGE_TYPE_UNSUBACK";
            case 12: return "MESSAGE_TYPE_PINGREQ";
            case 13: return "MESSAGE_TYPE_PINGRESP";
            case 14: return "MESSAGE_TYPE_DISCONNECT";
            default: return String.valueOf(key);
        }
    }
}
