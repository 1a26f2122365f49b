/*
 * Persists one geo interest row. For group-type interests it updates GeoConfigCache before the
 * write, keyed by the first character of CRUDOperation.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;

final class GeoInterestHandler
{
	private IMobilePlatformFactory platformFactory;
	private IStringUtils stringUtils;
	
	GeoInterestHandler()
	{
		platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		stringUtils = platformFactory.getStringUtils();
	}
	final GeoInterestDTO persistGeoInterest(GeoInterestDTO geoInterest, GeoDTO geo)
	{
		FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory)platformFactory.getDAOFactory();
		GeoInterestDAO geoInterestDAO = daoFactory.getGeoInterestDAO();

		char crudOperation = platformFactory.getStringUtils().getCharAt(geoInterest.CRUDOperation, 0);

		GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();

		// Member interests skip the cache entirely. For group interests, C or U counts as an
		// addition, and D or any other character counts as a removal.
		if (stringUtils.areXAndYEqual(geoInterest.entity_type, "group"))
		{
			if ((crudOperation == 'U') || (crudOperation == 'C'))
			{
				geoConfigCache.invalidateByGeoInterestAdd(geoInterest, geo);
			}
			else
			{
				geoConfigCache.invalidateByGeoInterestRemove(geoInterest, geo);
			}
		}

		switch (crudOperation)
		{
		case 'C':
			geoInterestDAO.createRecord(geoInterest);
			break;
		case 'U':
			geoInterestDAO.updateRecord(geoInterest);
			break;
		case 'D':
			// Deletes only the row matching both geo_uuid and entity_uuid, unlike the per-geo bulk
			// delete in GeoChangeHandler.
			daoFactory.getGeoInterestDAO().deleteRecordBy(geoInterest.geo_uuid, geoInterest.entity_uuid);
			break;
		}
		return geoInterest;
	}
}
