package com.velrodor.messenger.domain;

import com.velrodor.messenger.sync.dtos.UserDTO;

/**
 * Cross-communication bridge b/w messenger module and other modules should happen via this
 */
public interface IMessengerModuleBridge {

    /**
     * Arguments are untyped, so sender and receiver must agree on their order and meaning.
     */
    void sendCommand(Object ... args);

    boolean isHavingTopicCreateAccess(UserDTO userDTO);

    boolean isOnlyMessengerUser(UserDTO userDTO);
}
