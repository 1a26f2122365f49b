/*
 * Keeps geo events grouped by geofence in memory and writes each added event through the geo event
 * DAO. add issues an async update and addAll issues an async create for each event.
 * getHistoryObservationValue reads only from the in-memory groups.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoEventDAO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;

public class GeoEventHistory {
    /**
     * Maps each geofence to its events in the order they were added.
     */
    private IGenericMap<VanilaGeofence, IGenericList<GeoEventDTO>> geofenceEvents;
    private IMobilePlatformFactory platformFactory;

    GeoEventHistory() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory( );
        geofenceEvents = platformFactory.newMap();
    }

    public void add(GeoEventDTO geoEvent) {
        group(geoEvent);

        FalconTrackDAOFactory trackDAOFactory = (FalconTrackDAOFactory)
         platformFactory.getDAOFactory();
        GeoEventDAO geoEventDAO = trackDAOFactory.getGeoEventDAO();
        geoEventDAO.updateRecordAsync(geoEvent);
    }

    /**
     * A new list is made for an unseen geofence and stored by the put. Lookups depend on how
     * geofences define equality.
     */
    private void group(GeoEventDTO geoEvent) {
        IGenericList<GeoEventDTO> geofenceEventList = geofenceEvents.get(geoEvent.geofence);
        if (geofenceEventList == null) {
            geofenceEventList = platformFactory.newList();
        }
        geofenceEventList.add(geoEvent);
        geofenceEvents.put(geoEvent.geofence, geofenceEventList);
    }

    /**
     * Returns the value of the first event, in insertion order, whose observation code matches.
     * Returns null when the geofence has no events or none match.
     */
    public String getHistoryObservationValue(int observation, VanilaGeofence geofence) {
        IGenericList<GeoEventDTO> geofenceEventList = geofenceEvents.get(geofence);
        if (geofenceEventList != null) {
            for (GeoEventDTO geoEventDTO: geofenceEventList) {
                if (geoEventDTO.observation == observation) {
                    return geoEventDTO.observation_value;
                }
            }
        }
        return null;
    }

    /**
     * Each event is grouped here and written once by the create call below.
     */
    public void addAll(IGenericList<GeoEventDTO> geoEvents) {
        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory)
         platformFactory.getDAOFactory();
        GeoEventDAO geoEventDAO = daoFactory.getGeoEventDAO();
        for (GeoEventDTO geoEvent: geoEvents) {
            group(geoEvent);
            geoEventDAO.createRecordAsync(geoEvent);
        }
    }
}
