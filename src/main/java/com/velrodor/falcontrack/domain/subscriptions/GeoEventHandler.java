/*
 * Stores a fired geo event only when its observer appears in the subscribed member list of the
 * user's FOLLOWING topic. Otherwise it returns null and nothing is written.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

final class GeoEventHandler
{
	/**
	 * Captured once at construction and reused for every event.
	 */
	private FalconTrackDAOFactory daoFactory;
	
	GeoEventHandler()
	{
		daoFactory = (FalconTrackDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
	}
	
	final GeoEventDTO persistGeoEvent(GeoEventDTO firedGeoEvent)
	{
		if (!MessengerFactory.getInstance().getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWING).subscribed_member_uuid_list
				.contains(firedGeoEvent.observed_by_entity_uuid))
		{
			// Observer is not among the members subscribed on the user's topic; ignore the event
			return null;
		}
		// The first character of CRUDOperation picks create, update or delete-by-event_uuid. With
		// any other character nothing is written, yet the event is still returned.
		char crudOperation = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().getCharAt(firedGeoEvent.CRUDOperation, 0);
		switch (crudOperation)
		{
		case 'C':
			daoFactory.getGeoEventDAO().createRecord(firedGeoEvent);
			break;
		case 'U':
			daoFactory.getGeoEventDAO().updateRecord(firedGeoEvent);
			break;
		case 'D':
			daoFactory.getGeoEventDAO().deleteRecordById(firedGeoEvent.event_uuid);
		}
		return firedGeoEvent;
	}
}
