package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.messenger.domain.subscriptions.DomainMessageBroadCaster;

public class FTDomainMessageBroadcaster extends DomainMessageBroadCaster {

    /**
     * Returns null for any state other than 101 to 104. Each pair is the start and stop of one
     * activity.
     */
    @Override
    public String getDomainSpecificStateMessage(int domainSpecifcState, String memberName) {
        String message = null;
        switch (domainSpecifcState) {
            case 101:
                message = memberName + "'s location live sharing on, view on map";
                break;
            case 102:
                message = memberName + "'s location live sharing off";
                break;
            case 103:
                message = memberName + " viewing your location now";
                break;
            case 104:
                message = memberName + " stopped viewing your location";
                break;
            default:
                break;
        }
        return message;
    }
}
