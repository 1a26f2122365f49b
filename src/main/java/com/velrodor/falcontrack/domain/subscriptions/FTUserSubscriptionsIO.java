/*
 * Once a request has been accepted, announces again that the user is beaming if the beaming flag
 * is set; the viewing state is not resent here.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserSubscriptionsIO;

public class FTUserSubscriptionsIO extends UserSubscriptionsIO
{
	@Override
	protected void onAcceptedRequestHandleDomainSpecificStates()
	{
		FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
		FTPeer2PeerIO peer2PeerIO = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();

		if (userModel.isUserBeaming())
		{
			peer2PeerIO.sendUserStartedBeamEvent();
		}
	}
}
