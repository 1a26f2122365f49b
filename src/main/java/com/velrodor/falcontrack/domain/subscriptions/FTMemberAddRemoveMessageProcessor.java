/*
 * When a new follower is added, calls sendUserStartedBeamEvent only while the user model reports
 * beaming. The factory's user model and peer-to-peer IO are cast to their FT subtypes, so those
 * subtypes must be the ones the factory holds.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.messenger.domain.subscriptions.MemberAddRemoveMessageProcessor;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

public class FTMemberAddRemoveMessageProcessor extends MemberAddRemoveMessageProcessor {
    @Override
    protected void onNewFollowerAddedHandleDomainSpecificStates() {
        FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
        FTPeer2PeerIO peer2peerIO = (FTPeer2PeerIO) MessengerFactory.getInstance().getPeer2PeerIO();

        if(userModel.isUserBeaming()) {
            peer2peerIO.sendUserStartedBeamEvent();
        }
    }
}
