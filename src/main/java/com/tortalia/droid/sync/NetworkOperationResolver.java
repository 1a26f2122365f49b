package com.tortalia.droid.sync;

import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class NetworkOperationResolver {
    /**
     * NETWORK_OPERATION_MQTT is the only MQTT operation type. A null request throws
     * NullPointerException here and in isHttpType.
     */
    public static boolean isMqttType(final NetRequestDTO requestDTO) {
        return requestDTO.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_MQTT;
    }

    public static boolean isHttpType(final NetRequestDTO requestDTO) {
        final int networkOperationType = requestDTO.NetworkOperationType;
        // operation types HTTP_GET to HTTP_DELETE are the HTTP variants
        if (networkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_GET ||
                networkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_POST ||
                networkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_PUT ||
                networkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_PATCH ||
                networkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_DELETE) {
            return true;
        }

        return false;
    }
}
