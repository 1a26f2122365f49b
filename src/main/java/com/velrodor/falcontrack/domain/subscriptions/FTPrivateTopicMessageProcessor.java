/*
 * When a member grants the user following access and the user is viewing, sends viewing-started to
 * that one member through sendUserStartedViewingEventTo, which leaves the user's viewing flag as
 * it is.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.PrivateTopicMessageProcessor;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class FTPrivateTopicMessageProcessor extends PrivateTopicMessageProcessor {

    @Override
    protected void onNewFollowingAccessGrantedByMemberHandleDomainSpecificStates(MemberDTO member) {
        FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
        FTPeer2PeerIO peer2peerIO = (FTPeer2PeerIO) MessengerFactory.getInstance().getPeer2PeerIO();

        if(userModel.isUserViewing()) {
            peer2peerIO.sendUserStartedViewingEventTo(member);
        }
    }
}
