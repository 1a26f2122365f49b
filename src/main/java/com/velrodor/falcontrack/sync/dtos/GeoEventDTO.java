/*
 * Carries one observed geo event for sync: which geo and group it concerns, who observed it, where
 * and when, the entities interested in it, the observation code and value, time and distance
 * deltas and an optional geofence. Only toString has behaviour, printing event_uuid, the observer
 * uuid and observation_time.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.domain.location.geofence.VanilaGeofence;

public class GeoEventDTO extends DataObject {
    public static final String TAG = GeoEventDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoEventDTO.class.getName();
    private static final long serialVersionUID = 1L;


    public String CRUDOperation = "U";

    public String event_uuid;
    public String geo_label;
    public String geo_uuid;
    public String geo_observation_uuid;
    public String group_uuid;

    public String owner_uuid;
    public String owner_type;

    public long   observation_time;

   public String  observed_by_entity_uuid;
   public String  observed_by_entity_type;
   public VanilaLocation  observation_location;
    public IGenericList<EntityIdentityDTO> interested_by_entity_list;

    public int observation;

    public int detected_by;
    public String observation_value;

    public String action_uuid;
    public long   observed_time_delta;
    public long   observed_distance_delta;

    public int processed_at;


    public VanilaGeofence geofence;

    /**
     * Keeps the log line short by leaving out the location, the lists and the geofence.
     */
    @Override
    public String toString() {

        return "GeoEventDTO{" +
                "event_uuid='" + event_uuid + '\'' +
                ", observed_by ='" + observed_by_entity_uuid + '\'' +
                ", observation_time=" + observation_time +
                '}';
    }

}
