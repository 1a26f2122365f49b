/*
 * Turns the four beaming and viewing state codes of FTMemberStateDTO into notification text that
 * includes the member's name, overriding the base broadcaster's domain hook.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.velrodor.messenger.domain.subscriptions.DomainMessageBroadCaster;

public class FTDomainMessageBroadcaster extends DomainMessageBroadCaster {

    @Override
    public String getDomainSpecificStateMessage(int domainSpecifcState, String memberName) {
        // Any other state code reaches the default case and returns null, so a caller must read
        // null as meaning there is no domain message for that state.
        String message = null;
        switch (domainSpecifcState) {
            case FTMemberStateDTO.STATE_BEAMING_STARTED:
                message = memberName + "'s location live sharing on, view on map";
                break;
            case FTMemberStateDTO.STATE_BEAMING_STOPPED:
                message = memberName + "'s location live sharing off";
                break;
            case FTMemberStateDTO.STATE_VIEWING_STARTED:
                message = memberName + " viewing your location now";
                break;
            case FTMemberStateDTO.STATE_VIEWING_STOPPED:
                message = memberName + " stopped viewing your location";
                break;
            default:
                break;
        }
        return message;
    }
}
