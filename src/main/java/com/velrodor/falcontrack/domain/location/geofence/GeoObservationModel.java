/*
 * Builds template GeoObservationDTOs for check-in, check-out, duration, visit-count and distance
 * observations, and finds observations and actions inside existing DTOs. The default observation
 * and action UUIDs are read from KeyValueStore, and a random UUID is generated and saved when none
 * is stored, so every default template carries the same UUIDs each time it is built.
 * newGeoObservation and newGeoObservationByType turn an incoming uuid or type code back into one
 * of these templates. getGeoDistanceModel combines the distances an interest observes with fixed
 * defaults and the user's pending edits to produce the lists a distance picker shows.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;

public class GeoObservationModel {

    /**
     * Built eagerly when the class loads; with the private constructor, every caller shares this
     * one instance through getInstance.
     */
    private static GeoObservationModel instance = new GeoObservationModel();

    /**
     * Looked up once per instance, which means once for the singleton; stringUtils is taken from
     * this same factory.
     */
    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private IStringUtils stringUtils = platformFactory.getStringUtils();


    public static GeoObservationModel getInstance() {
        return instance;
    }

    private GeoObservationModel() {
    }


    /**
     * Each constant is the KeyValueStore key for one stored default UUID. newGeoObservation also
     * compares incoming uuids against these key strings themselves.
     */
    public static final String DEFAULT_ACTION_IN_UUID = "DEFAULT_ACTION_IN_UUID";
    public static final String DEFAULT_ACTION_OUT_UUID = "DEFAULT_ACTION_OUT_UUID";
    public static final String DEFAULT_OBSERVATION_IN_UUID = "DEFAULT_OBSERVATION_IN_UUID";
    public static final String DEFAULT_OBSERVATION_OUT_UUID = "DEFAULT_OBSERVATION_OUT_UUID";
    public static final String DEFAULT_OBSERVATION_DURATION_UUID = "DEFAULT_OBSERVATION_DURATION_UUID";
    public static final String DEFAULT_OBSERVATION_VISITS_UUID = "DEFAULT_OBSERVATION_VISITS_UUID";


    /**
     * Builds a new DTO and new lists on each call. The stored action uuid is placed both in
     * geo_action_uuid_list and in the single enriched "CHECK IN" action, so the two lists stay in
     * step.
     */
    public GeoObservationDTO newDefaultGeoInObservation() {
        GeoObservationDTO result = new GeoObservationDTO();
        result.geo_observation_uuid = getDefaultObservationInUuid();
        result.observation = GeoInterestDTO.OBSERVE_IN;
        result.geo_action_uuid_list = platformFactory.newList();
        result.geo_action_uuid_list.add(getDefaultActionInUuid());
        result.enriched_geo_action_list = platformFactory.newList();
        // default Check in
        GeoActionDTO action = new GeoActionDTO();
        action.action_uuid = getDefaultActionInUuid();
        action.action_label = "CHECK IN";
        action.action_description = "I'm here";
        result.enriched_geo_action_list.add(action);
        return result;
    }

    /**
     * Mirrors newDefaultGeoInObservation with the stored out uuids and a "CHECK OUT" action.
     */
    public GeoObservationDTO newDefaultGeoOutObservation() {
        GeoObservationDTO result = new GeoObservationDTO();
        result.geo_observation_uuid = getDefaultObservationOutUuid();
        result.observation = GeoInterestDTO.OBSERVE_OUT;
        result.geo_action_uuid_list = platformFactory.newList();
        result.geo_action_uuid_list.add(getDefaultActionOutUuid());
        result.enriched_geo_action_list = platformFactory.newList();
        // default Check out
        GeoActionDTO action = new GeoActionDTO();
        action.action_uuid = getDefaultActionOutUuid();
        action.action_label = "CHECK OUT";
        action.action_description = "I'm leaving";
        result.enriched_geo_action_list.add(action);
        return result;
    }


    /**
     * Only the uuid and the observation code are set; the action lists and the distance list are
     * left as the DTO's own defaults.
     */
    public GeoObservationDTO newDefaultGeoDurationObservation() {
        GeoObservationDTO result = new GeoObservationDTO();
        result.geo_observation_uuid = getDefaultObservationDurationUuid();
        result.observation = GeoInterestDTO.OBSERVE_DURATION;
        return result;
    }

    public GeoObservationDTO newDefaultGeoVisitsObservation() {
        GeoObservationDTO result = new GeoObservationDTO();
        result.geo_observation_uuid = getDefaultObservationVisitsUuid();
        result.observation = GeoInterestDTO.OBSERVE_NO_OF_VISITS;
        return result;
    }

    /**
     * Unlike the default templates, this gets a fresh random UUID on every call, so two distance
     * observations never share an id. Its distance list starts empty.
     */
    public GeoObservationDTO newGeoDistanceObservation() {
        GeoObservationDTO result = new GeoObservationDTO();
        result.geo_observation_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        result.observation = GeoInterestDTO.OBSERVE_DISTANCE;
        result.geo_distance_list = platformFactory.newList();
        return result;
    }

    /**
     * Only OBSERVE_DISTANCE is built here with the caller's uuid. Every other code is resolved
     * from the uuid alone and may yield null.
     */
    public GeoObservationDTO newGeoObservationByType(int obs, String geoObservationUuid) {
        GeoObservationDTO result = null;
        // The caller's uuid is kept only on this branch; the other branch returns a template whose
        // uuid comes from the store.
        if(obs == GeoInterestDTO.OBSERVE_DISTANCE) { // distance observation
            result = new GeoObservationDTO();
            result.geo_observation_uuid = geoObservationUuid;
            result.observation = GeoInterestDTO.OBSERVE_DISTANCE;
            result.geo_distance_list = platformFactory.newList();
        } else {
            result = newGeoObservation(geoObservationUuid);
        }
        return result;
    }

    public String getDefaultActionInUuid() {
        return getOrCreateStoredUuid(DEFAULT_ACTION_IN_UUID);
    }

    public String getDefaultActionOutUuid() {
        return getOrCreateStoredUuid(DEFAULT_ACTION_OUT_UUID);
    }

    public String getDefaultObservationInUuid() {
        return getOrCreateStoredUuid(DEFAULT_OBSERVATION_IN_UUID);
    }

    public String getDefaultObservationOutUuid() {
        return getOrCreateStoredUuid(DEFAULT_OBSERVATION_OUT_UUID);
    }

    public String getDefaultObservationDurationUuid() {
        return getOrCreateStoredUuid(DEFAULT_OBSERVATION_DURATION_UUID);
    }

    public String getDefaultObservationVisitsUuid() {
        return getOrCreateStoredUuid(DEFAULT_OBSERVATION_VISITS_UUID);
    }

    /**
     * Reads the value under key, passing the key itself as the second argument of getString. A
     * random UUID is generated and written back only when that read yields null. After that, later
     * calls return the stored value.
     */
    private String getOrCreateStoredUuid(String key) {
        String result = KeyValueStore.getInstance().getString(key, key);
        if (result == null) {
            result = platformFactory.getUUIDGenerator().getRandomUUID();
            KeyValueStore.getInstance().putString(key, result);
        }
        return result;
    }


    /**
     * Returns the first observation in the tagged interest's enriched list whose code equals obs,
     * or null if there is no tagged interest or no code matches. rec itself must be non-null.
     */
    public GeoObservationDTO getGeoObservationDTO(GeoDTO rec, int obs) {
        if(rec.taggedGeoInterest == null) {
            return null;
        }
        GeoObservationDTO result = null;
        for (GeoObservationDTO observation : rec.taggedGeoInterest.enriched_geo_observation_list) {
            if (observation.observation ==  obs) {
                result = observation;
                break;
            }
        }
        return result;
    }

    /**
     * Matches action uuids with stringUtils.areXAndYEqual and returns the first match. Returns
     * null if rec is null or nothing matches.
     */
    public GeoActionDTO getGeoActionDTO(GeoObservationDTO rec, String geoActionUuid) {
        if(rec == null) {
            return null;
        }
        GeoActionDTO result = null;
        for (GeoActionDTO action : rec.enriched_geo_action_list) {
            if (stringUtils.areXAndYEqual(action.action_uuid, geoActionUuid)) {
                result = action;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the distance list object of the first OBSERVE_DISTANCE observation, skipping null
     * entries, or null when there is none. Changes to the returned list show up in the interest.
     */
    public IGenericList<Integer> getSortedDistanceObservingList(GeoInterestDTO interestDTO) {
        IGenericList<Integer> result = null;
        if(interestDTO.enriched_geo_observation_list != null) {
            for (GeoObservationDTO obs : interestDTO.enriched_geo_observation_list) {
                if (obs != null && obs.observation == GeoInterestDTO.OBSERVE_DISTANCE) {
                    result = obs.geo_distance_list;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same search as getSortedDistanceObservingList, but returns the observation itself so the
     * caller can reach its uuid and its list.
     */
    public GeoObservationDTO getDistanceObservation(GeoInterestDTO interestDTO) {
        GeoObservationDTO result = null;
        if(interestDTO.enriched_geo_observation_list != null) {
            for (GeoObservationDTO obs : interestDTO.enriched_geo_observation_list) {
                if (obs != null && obs.observation == GeoInterestDTO.OBSERVE_DISTANCE) {
                    result = obs;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The uuid is compared with the key-name constants, not with the UUIDs the getters return. A
     * match yields a new template whose uuid is the stored one. Any other uuid, including a random
     * distance uuid, yields null.
     */
    public GeoObservationDTO newGeoObservation(String uuid) {
        if(stringUtils.areXAndYEqual(uuid, GeoObservationModel.DEFAULT_OBSERVATION_IN_UUID)) {
            return newDefaultGeoInObservation();
        } else  if(stringUtils.areXAndYEqual(uuid, GeoObservationModel.DEFAULT_OBSERVATION_OUT_UUID)) {
            return newDefaultGeoOutObservation();
        } else  if(stringUtils.areXAndYEqual(uuid, GeoObservationModel.DEFAULT_OBSERVATION_DURATION_UUID)) {
            return newDefaultGeoDurationObservation();
        } else  if(stringUtils.areXAndYEqual(uuid, GeoObservationModel.DEFAULT_OBSERVATION_VISITS_UUID)) {
            return newDefaultGeoVisitsObservation();
        }
        return null;
    }


    /**
     * Returns four entries in a fixed order: the map from distance to GeoDistanceValue, its keys
     * sorted ascending, one stringify() text per sorted key, and the selected texts joined with ",
     * " (or "" when none is selected). Callers index into this list by position.
     */
    public IGenericList<Object> getGeoDistanceModel(GeoInterestDTO interestDTO, IGenericMap<Integer, GeoDistanceValue> currentEditedDistances) {
        IGenericList<Object> result = platformFactory.newList();
        IGenericMap<Integer, GeoDistanceValue> distanceMap = platformFactory.newMap();
        // The three fixed choices are always present and are created with a false second argument.
        // Observed distances can only add entries or change their isSelected.
        GeoDistanceValue defaultDistance = new GeoDistanceValue(100, false);
        GeoDistanceValue defaultDistance2 = new GeoDistanceValue(200, false);
        GeoDistanceValue max = new GeoDistanceValue(10000000, false);
        distanceMap.put(defaultDistance.value, defaultDistance);
        distanceMap.put(defaultDistance2.value, defaultDistance2);
        distanceMap.put(max.value, max);
        // getInstance() returns this same singleton, so this is a call on the current model.
        IGenericList<Integer> distanceList = getInstance().getSortedDistanceObservingList(interestDTO);
        if(distanceList != null) {
            for (Integer value : distanceList) {
                GeoDistanceValue currentDistance = distanceMap.get(value);
                // The observed distance is not one of the defaults. An edited entry for it is put
                // in the map as it stands, so a distance the user deselected keeps its state.
                // Otherwise a new entry is created with a true second argument.
                if(currentDistance == null) {
                    GeoDistanceValue distance = null;
                    if(currentEditedDistances != null) {
                        distance = currentEditedDistances.get(value); // look here also so as to know the exact state (which may be deselected)
                        if (distance != null) {
                            distanceMap.put(distance.value, distance);
                        }
                    }
                    if(distance==null) {
                        distance = new GeoDistanceValue(value, true);
                        distanceMap.put(distance.value, distance);
                    }
                } else  {
                    GeoDistanceValue distance = null;
                    if(currentEditedDistances != null) {
                        distance = currentEditedDistances.get(value);
                        if (distance != null) {
                            currentDistance.isSelected = distance.isSelected;
                        }
                    }
                    if(distance == null) {
                        currentDistance.isSelected = true;
                    }
                }
            }
        }


        // Sorting the keys once keeps distances, strings and the selected texts aligned index by
        // index.
        IGenericList<Integer> distances = distanceMap.getKeys();
        distances.sortByNaturalOrder();
        IGenericList<String> strings = platformFactory.newList();
        for (Integer dist : distances) {
            strings.add(distanceMap.get(dist).stringify());
        }
        result.add(distanceMap);
        result.add(distances);
        result.add(strings);


        IGenericList<String> selectedStrings = platformFactory.newList();

        for (Integer dist : distances) {
            if(distanceMap.get(dist).isSelected) {
                selectedStrings.add(distanceMap.get(dist).stringify());
            }
        }

        result.add(selectedStrings.size() == 0 ? "" : stringUtils.toCSVString(selectedStrings, ", "));

        return result;
    }
}
