/*
 * Names one MQTT topic with its QoS level; equality, hashing and toString all use CRUDOperation,
 * topic and qos.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

public class MqttTopicDTO extends DataObject {
    private static final long serialVersionUID = 1L;


    public static final String CLASS_NAME = MqttTopicDTO.class.getName();

    public String CRUDOperation = "U";
    public String topic;
    public int qos;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MqttTopicDTO that = (MqttTopicDTO) o;

        if (qos != that.qos) return false;
        // CRUDOperation and topic are dereferenced directly here and in hashCode, so both must be
        // non-null first; CRUDOperation starts as "U" but topic starts null.
        if (!CRUDOperation.equals(that.CRUDOperation)) return false;
        return topic.equals(that.topic);

    }

    @Override
    public int hashCode() {
        int result = CRUDOperation.hashCode();
        result = 31 * result + topic.hashCode();
        result = 31 * result + qos;
        return result;
    }

    @Override
    public String toString() {
        return "MqttTopicDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", topic='" + topic + '\'' +
                ", qos=" + qos +
                '}';
    }
}
