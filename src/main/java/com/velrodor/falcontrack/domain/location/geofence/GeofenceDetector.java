/*
 * Tracks which geofence the device is in as location updates arrive, and turns transitions into
 * geo events. Each update finds the first geofence that contains the location, then updates the
 * current geofence, the previous geofence and their timestamps, and emits IN or OUT events when
 * the stored interest observes them. After that, for every geofence whose interest observes
 * distances, it compares the distance from the geofence centre with the band around the last
 * recorded distance. Events go both to a pending list, which reset clears, and to a history, which
 * reset keeps. The geofence list is built from the config lazily on the first update and rebuilt
 * on each config or geo change.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.INumberUtils;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.daos.GeoInterestDAO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeofenceDTO;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class GeofenceDetector {

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private INumberUtils numberUtils = platformFactory.getNumberUtils();
    private IStringUtils stringUtils = platformFactory.getStringUtils();

    /**
     * The geofence currently containing the device, and the location time of the update on which
     * it was entered. Both are cleared on exit.
     */
    private GeofenceDTO nearByGeofence;
    private long nearBySinceTime;

    /**
     * Refreshed only by updates that stay inside the same geofence. On a transition it becomes
     * leftStopTime, the last time the device was still seen inside.
     */
    private long lastLocationTime;
    private GeofenceDTO wasNearByGeofence;

    private long leftStopTime;

    private IGenericList<GeofenceDTO> geofences;

    /**
     * Pending events for the caller to collect through getEvents. reset empties them; the history
     * keeps its own copy.
     */
    private IGenericList<GeoEventDTO> events;

    private GeoConfigDTO config;

    private GeoEventHistory history;

    /**
     * Starts as a no-op listener, so the callbacks in onLocationUpdate never need a null check.
     */
    private IGeofenceDetectionListener listener;


    GeofenceDetector(GeoConfigDTO config) {
        this.config = config;
        history = new GeoEventHistory();
        listener = new NoOpGeofenceListener();
        nearByGeofence = null;
        nearBySinceTime = 0L;
        lastLocationTime = 0L;
        wasNearByGeofence = null;
        leftStopTime = 0L;
        events = platformFactory.newList();
    }

    // might also call on config change
    public void loadGeofences() {
        geofences = platformFactory.newList();
        final IGenericList<GeoDTO> geoList = config.enriched_geo_list;
        if (geoList != null) {
            for (GeoDTO dto : geoList) {
                final GeofenceDTO geofence = GeoDetectionManager.getInstance().toGeofence(dto);
                geofence.generateNativePolygon();
                geofence.setTag(dto);
                geofences.add(geofence);
            }
        }
    }

    /**
     * Each change notification rebuilds the full list through loadGeofences; the position state is
     * left as it is.
     */
    public void onGeoConfigChange(GeoConfigDTO config) {
        loadGeofences();
    }

    public void onGeoAdded(GeoDTO geoDTO) {
        loadGeofences();
    }

    public void onGeoRemoved(GeoDTO geoDTO) {
        loadGeofences();
    }

    public GeofenceDTO getNearByGeofence() {
        return nearByGeofence;
    }

    /**
     * Returns null when the device is outside every geofence or no entry time is recorded.
     */
    public IDateTime getNearBySince() {
        if (nearByGeofence != null && nearBySinceTime != 0L) {
            return platformFactory.newDateTime(nearBySinceTime);
        }
        return null;
    }

    public GeofenceDTO getWasNearByGeofence() {
        return wasNearByGeofence;
    }

    /**
     * Returns the current geofence, or, when outside every geofence, the last one left.
     */
    public GeofenceDTO getNearByWasNearByGeofence() {
        if (nearByGeofence != null) {
            return nearByGeofence;
        }
        return wasNearByGeofence;
    }

    /**
     * Null unless an exit has been recorded with a nonzero last-seen time; a cross-check that
     * clears wasNearByGeofence also zeroes this time.
     */
    public IDateTime getLeftStopAt() {
        if (wasNearByGeofence != null && leftStopTime != 0L) {
            return platformFactory.newDateTime(leftStopTime);
        }
        return null;
    }


    /**
     * Must run with the updates in time order, since each transition takes its timestamps from the
     * previous updates.
     */
    final void onLocationUpdate(LocationDTO location) {


        // geofences are loaded lazily on the first update
        if (geofences == null) {
            loadGeofences();
            // With no geofences the update ends here. The list is now empty rather than null, so
            // later updates skip loading and their loops run over nothing.
            if (geofences == null || geofences.size() == 0) {
                return;
            }
        }

        long currentLocationTime = location.locationTime;

        // find inside geofences
        GeofenceDTO myNewNearByGeofence = null;
        // With overlapping geofences, the first one in list order wins.
        for (GeofenceDTO geofence : geofences) {
            if (geofence.isContainsLocation(location)) {
                myNewNearByGeofence = geofence;
                break;
            }
        }

        boolean hasMovedOut = false;
        boolean hasMovedIn = false;

        if (myNewNearByGeofence != null) { // check in

            // Entering from outside or switching straight from one geofence to another both land
            // here. A switch records the old geofence as wasNearByGeofence and emits only the IN
            // event for the new one.
            if (!myNewNearByGeofence.equals(nearByGeofence)) { // had entered new Geofence

                wasNearByGeofence = nearByGeofence;
                leftStopTime = lastLocationTime;

                nearBySinceTime = currentLocationTime;
                nearByGeofence = myNewNearByGeofence;

                hasMovedIn = true;
                // Counts entries, not updates: staying inside takes the else branch and leaves the
                // count unchanged.
                nearByGeofence.visitedCount = nearByGeofence.visitedCount + 1;
            } else {
                lastLocationTime = currentLocationTime;
            }

        } else { // check out
            if (nearByGeofence != null) { // has moved out now

                // An exit is cross-checked against the geofence that follows the current one in
                // list order; the last one in the list has none (findNearest then gives the current one).
                int myOneMoreWaitingIndex = geofences.indexOf(nearByGeofence) + 1;
                {

                    // findNearest returns the current geofence when its distance is not -1 and the
                    // next one is missing or no nearer; otherwise it returns the next one.
                    GeofenceDTO myOneMoreWaiting = myOneMoreWaitingIndex < geofences.size() ? geofences.get(myOneMoreWaitingIndex) : null;

                    GeofenceDTO crossChecked = (GeofenceDTO) GeofenceDTO.findNearest(nearByGeofence, myOneMoreWaiting, location);
                    // When the next geofence is strictly nearer, the exit is not recorded: the
                    // previous geofence and leftStopTime are cleared and no OUT event fires.
                    // Otherwise the current geofence becomes the previous one.
                    if (crossChecked == null || !crossChecked.equals(myOneMoreWaiting)) {

                        GeofenceDTO was = wasNearByGeofence;
                        wasNearByGeofence = nearByGeofence;
                        leftStopTime = lastLocationTime;

                        // No OUT event is raised when the remembered previous geofence equals the
                        // one being left.
                        if (was == null || !was.equals(nearByGeofence)) {
                            hasMovedOut = true;
                        }
                    } else {
                        wasNearByGeofence = null;
                        leftStopTime = 0L;
                    }

                    // On either outcome the device now counts as outside, so entering any geofence
                    // next time is treated as a new entry.
                    nearByGeofence = null;
                    nearBySinceTime = 0L;
                    lastLocationTime = 0L;

                }
            }
        }

        // Events are raised after all state is updated. The IN listener gets the geofence just
        // left (or null) and the new one.
        if (hasMovedIn) {
            GeoDTO rec = (GeoDTO) nearByGeofence.getTag();

            final boolean isActive = isInterestActive(rec, GeoInterestDTO.OBSERVE_IN);
            if (isActive) {
                emitEvents(rec, location, GeoInterestDTO.OBSERVE_IN, null);
            }
            listener.onGeofenceIn(config, wasNearByGeofence, nearByGeofence);
        }
        if (hasMovedOut) {
            GeoDTO rec = (GeoDTO) wasNearByGeofence.getTag();

            final boolean isActive = isInterestActive(rec, GeoInterestDTO.OBSERVE_OUT);
            if (isActive) {
                emitEvents(rec, location, GeoInterestDTO.OBSERVE_OUT, null);
            }
            listener.onGeofenceOut(config, wasNearByGeofence);
        }

        // distance event

        GeoObservationModel model = GeoObservationModel.getInstance();
        int count = geofences.size();

        GeoInterestDAO dao = ((FalconTrackDAOFactory) platformFactory.getDAOFactory()).getGeoInterestDAO();

        // Each update fetches every geofence's interest from the DAO for this config, whether or
        // not it was entered or left.
        for (int i = 0; i < count; i++) {
            GeofenceDTO geofence = geofences.get(i);
            GeoDTO rec = (GeoDTO) geofence.getTag();
            GeoInterestDTO geoInterest = dao.getRecord(rec.geo_uuid, config.geo_config_uuid);
            if (geoInterest != null) {
                IGenericList<Integer> distances = model.getSortedDistanceObservingList(geoInterest);
                if (distances != null) {

                    // last distance recorded in the history
                    String currentDistanceStr = history.getHistoryObservationValue(GeoInterestDTO.OBSERVE_DISTANCE, geofence);
                    // Without a recorded distance in the history for this geofence, no distance
                    // check runs for it.
                    if (currentDistanceStr != null) {
                        int currentDistance = stringUtils.parseInt(currentDistanceStr);
                        int least = distances.get(0);
                        int high = distances.get(distances.size() - 1);

                        // Narrows the band to the nearest listed values on each side of the
                        // recorded distance. Example: list [100, 200, 500] and recorded 250 give
                        // least 200 and high 500. Starting from the first and last elements
                        // assumes the list is in ascending order.
                        for (int ii = 0; ii < distances.size(); ii++) {
                            int value = distances.get(ii);
                            if (value <= currentDistance) {
                                if (least < value) {
                                    least = value;
                                }
                            }
                            if (value >= currentDistance) {
                                if (high > value) {
                                    high = value;
                                }
                            }
                        }
                        LocationDTO center = new LocationDTO();
                        center.latitude = geofence.getLocation().latitude;
                        center.longitude = geofence.getLocation().longitude;

                        double distanceCurrent = LocationUtil.distanceBetween(location, center);
                        // An event fires only when the measured distance from the centre falls
                        // outside [least, high]; the measured distance, as a string, is passed as
                        // the remark.
                        if (!((distanceCurrent >= least) && (distanceCurrent <= high))) {
                            // emit Event
                            emitEvents(rec, location, GeoInterestDTO.OBSERVE_DISTANCE, numberUtils.stringifyDouble(distanceCurrent));
                        }
                    }
                }
            }
        }
    }

    /**
     * GeoDetectionManager builds the event list; the same events are added to the pending list and
     * to the history.
     */
    private void emitEvents(GeoDTO rec, VanilaLocation location, int observation, String remark) {
        GeoDetectionManager manager = GeoDetectionManager.getInstance();

        IGenericList<GeoEventDTO> list =
                manager.createGeoEvents(config, rec,
                        location, observation,
                        remark,
                        null);
        events.addAll(list);
        history.addAll(list);
    }


    /**
     * Looks up the interest by the geo's uuid and this detector's config uuid, and leaves the
     * decision to GeoInterestModel.hasObservation.
     */
    private boolean isInterestActive(GeoDTO rec, int observation) {
        GeoInterestDAO dao = ((FalconTrackDAOFactory) platformFactory.getDAOFactory()).getGeoInterestDAO();
        GeoInterestDTO interest = dao.getRecord(rec.geo_uuid, config.geo_config_uuid);
        return GeoInterestModel.getInstance().hasObservation(interest, observation);
    }


    /**
     * Returns the live list, so the caller sees later additions and reset() empties it.
     */
    final IGenericList<GeoEventDTO> getEvents() {
        return events;
    }

    final GeoConfigDTO getConfig() {
        return config;
    }

    final GeoEventHistory getHistory() {
        return history;
    }


    /**
     * Clears only the pending events. The history, the geofence list and the position state are
     * kept.
     */
    public void reset() {
        events.clear();
    }


    private final class NoOpGeofenceListener implements GeofenceDetector.IGeofenceDetectionListener {

        private NoOpGeofenceListener() {
        }

        @Override
        public final void onGeofenceIn(GeoConfigDTO config, GeofenceDTO oldGeofence, GeofenceDTO newGeofence) {
        }

        @Override
        public final void onGeofenceOut(GeoConfigDTO config, GeofenceDTO oldGeofence) {
        }
    }


    /**
     * onGeofenceIn receives the previous geofence (possibly null) and the new one; onGeofenceOut
     * receives the geofence just left.
     */
    public static interface IGeofenceDetectionListener {
        void onGeofenceIn(GeoConfigDTO config, GeofenceDTO oldGeofence, GeofenceDTO newGeofence);

        void onGeofenceOut(GeoConfigDTO config, GeofenceDTO oldGeofence);
    }


}
