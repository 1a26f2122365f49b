/*
 * Applies one incoming geo change to local storage. It first collects the interests that concern
 * this user, then applies the geo's create, update or delete to the geo table and GeoConfigCache,
 * and last passes each collected interest to a new GeoInterestHandler. The geo is therefore
 * written before its interests.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoInterestModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoDAO;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

final class GeoChangeHandler
{
	private IMobilePlatformFactory platformFactory;
	private IStringUtils stringUtils;
	
	GeoChangeHandler()
	{
		platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		stringUtils = platformFactory.getStringUtils();
	}
	final GeoDTO processGeoChange(GeoDTO geo)
	{
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
		GeoDAO geoDAO = daoFactory.getGeoDAO();
		
		// Only the first character of CRUDOperation selects the branch; a character other than C,
		// U or D skips the geo switch, but the collected interests are still persisted.
		char crudOperation = platformFactory.getStringUtils().getCharAt(geo.CRUDOperation, 0);
		
		GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
		IGenericList<GeoInterestDTO> enrichedGeoInterestList = geo.geo_interest_list;
		
		IGenericList<GeoInterestDTO> memberGeoInterestList = platformFactory.newList();
		
		String userId = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
		
		boolean isGeoForUserAsParticipant = false;
		String attendingGeoAdmin = null;

		if (enrichedGeoInterestList != null)
		{
			// Group interests are always kept. A member interest is kept only if its entity_uuid
			// contains the user's uuid, and the text after the first "/" becomes
			// attendingGeoAdmin, so "u1/g7" yields "g7". The size check runs after every element,
			// so collecting two interests stops the loop and clears the participant flag.
			for (GeoInterestDTO geoInterest : enrichedGeoInterestList)
			{
				if (hasEntityType(geoInterest, "group"))
				{
					memberGeoInterestList.add(geoInterest);
				}
				else if (hasEntityType(geoInterest, "member") &&
					stringUtils.isXContainsY(geoInterest.entity_uuid, userId))
				{
					//member id is suffixed with group id
					int splitIndex = stringUtils.indexOfYInX("/", geoInterest.entity_uuid);
					attendingGeoAdmin = stringUtils.subString(geoInterest.entity_uuid, splitIndex+1, stringUtils.lengthOf(geoInterest.entity_uuid));
					memberGeoInterestList.add(geoInterest);
					isGeoForUserAsParticipant = true;
				}
				if (memberGeoInterestList.size() == 2)
				{
					isGeoForUserAsParticipant = false;
					break;
				}
			}
		}
		
		// Reached only when a matching member interest was found and fewer than two interests were
		// collected. For a list holding just "u1/g7", a group interest for "g7" is built from that
		// member interest and given the same CRUD letter, so both get persisted.
		if (isGeoForUserAsParticipant == true)
		{
			GeoInterestDTO firstInterestTypeFound = memberGeoInterestList.get(0);
			GeoInterestDTO groupInterest = GeoInterestModel.getInstance().newGeoInterest(firstInterestTypeFound, "group", attendingGeoAdmin, null);
			groupInterest.CRUDOperation = firstInterestTypeFound.CRUDOperation;
			memberGeoInterestList.add(groupInterest);
		}
		
		switch (crudOperation)
		{
		// Create and update first delete attachments whose entity_uuid is this geo's uuid, then
		// invalidate the cache as an addition before the row is written.
		case 'C':
			deleteAttachmentsForGeo(geo);
			geoConfigCache.invalidateByGeoAdd(geo);
			geoDAO.createRecord(geo);
			break;
		case 'U':
			deleteAttachmentsForGeo(geo);
			geoConfigCache.invalidateByGeoAdd(geo);
			geoDAO.updateRecord(geo);
			break;
		// Delete invalidates the cache as a removal and drops every interest row with this
		// geo_uuid; geoDAO is not called in this branch.
		case 'D':
			geoConfigCache.inValidateByGeoRemove(geo);
			
			GeoInterestDAO geoInterestDAO = daoFactory.getGeoInterestDAO();
			geoInterestDAO.deleteRecordByColumn("geo_uuid", geo.geo_uuid);
			break;
		}
		
		
		// A new handler is created per interest; with a delete, these run after the bulk interest
		// removal above.
		for (GeoInterestDTO memberGeoInterest : memberGeoInterestList)
		{
			GeoInterestHandler geoInterestHandler = new GeoInterestHandler();
			geoInterestHandler.persistGeoInterest(memberGeoInterest, geo);
		}
		return geo;
	}
	
	
	private boolean hasEntityType(GeoInterestDTO geoInterest, String entityType)
	{
		return stringUtils.areXAndYEqual(geoInterest.entity_type, entityType);
	}
	
	private void deleteAttachmentsForGeo(GeoDTO geo)
	{
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
		daoFactory.getAttachmentDAO().deleteRecordByColumn("entity_uuid", geo.geo_uuid);
	}
}
