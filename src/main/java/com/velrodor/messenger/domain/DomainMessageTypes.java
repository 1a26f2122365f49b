package com.velrodor.messenger.domain;

import com.tortalia.core.exception.VanilaException;
import com.velrodor.messenger.sync.dtos.MessageTypeImLocationDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeConfig;

public class DomainMessageTypes {

    // --------------------------- domain message types starts

    public static final int MESSAGE_TYPE_IM_LOCATION = 101;

    // --------------------------- domain message types ends

    static {
        // Registers the mapping once, when the class is first loaded. A VanilaException is printed
        // and swallowed, so class loading still succeeds.
        config();
    }

    /**
     * Registering the domain specific message types mapping with their respective class objects.
     */
    public static void config() {
        try {
            MessageTypeConfig.put(MESSAGE_TYPE_IM_LOCATION, MessageTypeImLocationDTO.class);
        } catch (VanilaException e) {
            e.printStackTrace();
        }

    }
}
