/*
 * Pushes the user's current domain state to a member whose subscription state just changed.
 * Beaming and viewing start events go over the peer-to-peer channel, each gated on the member
 * being active in the matching topic. For unblock, subscribe and onboarding actions, every group
 * the member shares with the user is also resent through TrackMessageModel, followed by each geo
 * in that group. The flags come from the FTUserModel held by the MessengerFactory singleton; the
 * groups come from GeoConfigCache.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.domain.subscriptions.UserSubscriptionManager;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class FTUserSubscriptionManager extends UserSubscriptionManager
{

	/**
	 * Passes the user model to the base manager, which supplies getMemberModel and the platform
	 * factory used below.
	 */
	public FTUserSubscriptionManager(UserModel userModel)
	{
		super(userModel);
	}
	
	
	/**
	 * Sends the user's beaming/viewing states and, for some actions, the state of the shared groups and geos.
	 */
	@Override
	public void sendUserDomainSpecificStates(
			MemberDTO newlySubscribedMember, int action,
			MessagingDAOFactory messagingDAOFactory)
	{
		
		// STATE_ONBOARDED skips the beaming and viewing events but still gets the geo states below.
		if (action != MemberStateDTO.STATE_ONBOARDED)
		{
			// These casts require the MessengerFactory to be set up with FTUserModel and
			// FTPeer2PeerIO; any other types throw ClassCastException.
			FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
		
			boolean isUserBeaming = userModel.isUserBeaming();
			boolean isUserViewing = userModel.isUserViewing();
		
			if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
			{
				// Logged only on debug builds.
				System.out.println("MemberDebugS : sending beaming/viewing to "+ newlySubscribedMember+ " isUserBeaming "+ isUserBeaming + " / isUserViewing" + isUserViewing);
			}
			FTPeer2PeerIO peer2PeerIO = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
			// Each event is sent only if the member is active in the matching topic: followers for
			// beaming, following for viewing.
			if (isUserBeaming && getMemberModel().isMemberActiveInTopic(newlySubscribedMember.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWERS, messagingDAOFactory) )
			{
				peer2PeerIO.sendUserStartedBeamEventTo(newlySubscribedMember);
			}

			if (isUserViewing && getMemberModel().isMemberActiveInTopic(newlySubscribedMember.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING, messagingDAOFactory) )
			{
				peer2PeerIO.sendUserStartedViewingEventTo(newlySubscribedMember);
			}
		}
		// STATE_SUBSCRIBED and STATE_UNBLOCKED get both the start events and the geo states,
		// STATE_ONBOARDED gets only the geo states, and any other action gets only the start
		// events.
		if ((action == MemberStateDTO.STATE_UNBLOCKED) || 
			(action == MemberStateDTO.STATE_SUBSCRIBED)||
			(action == MemberStateDTO.STATE_ONBOARDED) )
		{
			// Send the current state of the groups shared with this member and their geos
			sendGeoStatesForMember(newlySubscribedMember);
		}
	}

	/**
	 * Returns at once when the cache has no groups for the member. Otherwise, for each group, it
	 * sends the group itself with a null second argument, then each enriched geo in turn. Before
	 * each geo is sent, GroupModel fills the geo's interest list for that group, so each geo goes
	 * out after its group.
	 */
	private void sendGeoStatesForMember(MemberDTO newlySubscribedMember)
	{
		IGenericList<GroupDTO> groupList = GeoConfigCache.getInstance().getMemberInUserGroupList(newlySubscribedMember.member_uuid);
		
		if ((groupList == null) || (groupList.size() == 0))
		{
			return;
		}
		TrackMessageModel trackMessageModel = TrackMessageModel.getInstance();
		for (GroupDTO group : groupList)
		{
			trackMessageModel.sendGeoGroupCreateUpdateDeleteViaMqtt(group, null);
			if ((group.enriched_geo_list != null) && (group.enriched_geo_list.size() !=0))
			{
				for (GeoDTO newlyAddedGeo : group.enriched_geo_list)
				{
					GroupModel.getInstance().fillGeoInterestList(group, newlyAddedGeo);
					
					// A fresh one-element list is built for every geo, so each send carries only
					// the group currently being processed.
					IGenericList<GroupDTO> singleGroupList = mMobilePlatformFactory.newList();
					singleGroupList.add(group);
					
					trackMessageModel.sendGeoCreateUpdateDeleteViaMqtt(newlyAddedGeo, singleGroupList);
					
				}
			}
		}
	}
}
