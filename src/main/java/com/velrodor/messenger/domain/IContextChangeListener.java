/*
 * Receives the ConversationContext after each with* setter or loadContext call.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IContextChangeListener extends IVanilaObject {

    void onContextChange(ConversationContext conversationContext);

}
