package com.tortalia.droid.sync;

import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class NetworkOperationResolver {
    /**
     * Type 5 is the only MQTT operation type. A null request throws NullPointerException here and
     * in isHttpType.
     */
    public static boolean isMqttType(final NetRequestDTO requestDTO) {
        return requestDTO.NetworkOperationType == 5;
    }

    public static boolean isHttpType(final NetRequestDTO requestDTO) {
        final int networkOperationType = requestDTO.NetworkOperationType;
        // operation types 0 to 4 are the HTTP variants
        if (networkOperationType == 0 ||
                networkOperationType == 1 ||
                networkOperationType == 2 ||
                networkOperationType == 3 ||
                networkOperationType == 4) {
            return true;
        }

        return false;
    }
}
