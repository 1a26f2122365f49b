/*
 * Base for handlers of new messages: subclasses implement process, and may override
 * processDisconnectedMessage, which receives the member uuid and a sub client id that is null when
 * none was split off.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public abstract class NewMessageProcessingModel extends ComparableObject {

    @Override
    public int hashOfObject() {
        return 0;
    }

    @Override
    public boolean isEqualsTo(IComparableObject iComparableObject) {
        // Always false, so no instance equals another through this check.
        return false;
    }
         
    public abstract void process(MessageDTO messageDTO);
    
    public void processDisconnectedMessage(String disconnectedMemberUuid, String subClientId) {}
    
    
}
