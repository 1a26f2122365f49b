/*
 * Moves a message in state 4 whose fire_only_once_for_state is 0 to state 5, then returns the
 * listener's migrate result, or false when there is no listener.
 */
package com.velrodor.messenger.domain;

import com.velrodor.messenger.sync.dtos.MessageDTO;

public class MessageMigrator {

    public static boolean migrate(MessageDTO message, IMqttMessageIOListener ioListener) {
        if (message.message_state == 4 &&
                message.fire_only_once_for_state == 0) {
            message.message_state = 5;
        }
        return null != ioListener ? ioListener.onMigrate(message) : false;
    }
}
