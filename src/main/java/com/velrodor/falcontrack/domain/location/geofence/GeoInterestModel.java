/*
 * Builds and keeps up the geo interest records that link a geo to a geo config, each carrying an
 * observation bitmask, a list of observation uuids and a list of enriched observation objects. One
 * shared instance holds the platform factory and string utilities used by every method.
 * attachGeoInterests merges the interests stored in the DAO with a list of geos.
 * fillAndGetGeoInterestOnGeoAdded and addGeoInterest append to the config's geo_interest_list,
 * creating that list when it is null. Default in and out observations come from
 * GeoObservationModel, and fillValueBasedObservations keeps a distance observation's values in
 * step with the user's selections.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.util.BitUtil;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;

public class GeoInterestModel {
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance always hands
     * out this one object.
     */
    private static GeoInterestModel instance = new GeoInterestModel();

    public static GeoInterestModel getInstance() {
        return instance;
    }

    private GeoInterestModel() {
    }

    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    /**
     * Must stay below platformFactory because instance field initializers run in textual order;
     * moved above it, the factory would still be null here.
     */
    private IStringUtils stringUtils = platformFactory.getStringUtils();

    public void clear() {

    }

    /**
     * Does nothing when list is null, but taggedGeoConfig must be non-null. Example: stored
     * interests for geos A and B and a list holding B and C give a config list of A, B, then a new
     * default for C, while B only gets any missing observation lists filled in.
     */
    final void attachGeoInterests(IGenericList<GeoDTO> list, GeoConfigDTO taggedGeoConfig) {
        if (list != null) {
            if (taggedGeoConfig.geo_interest_list == null) {
                taggedGeoConfig.geo_interest_list = platformFactory.newList();
            }

            // Stored interests for this config are appended to the config list whether or not
            // their geo appears in list.
            IGenericList<GeoInterestDTO> existingGeoInterestList = ((FalconTrackDAOFactory) platformFactory.getDAOFactory()).getGeoInterestDAO().getRecordList(taggedGeoConfig.geo_config_uuid);
            IGenericMap<String, GeoInterestDTO> uuidToInterestMap = platformFactory.newMap();

            if (existingGeoInterestList != null) {
                for (GeoInterestDTO existingInterest : existingGeoInterestList) {
                    // Keyed by geo_uuid; if two stored interests share a geo, the later one wins
                    // in the map, though both were added to the config list.
                    uuidToInterestMap.put(existingInterest.geo_uuid, existingInterest);
                    taggedGeoConfig.geo_interest_list.add(existingInterest);
                }
            }

            for (GeoDTO taggedGeo : list) {
                GeoInterestDTO existingGeoInterest = uuidToInterestMap.get(taggedGeo.geo_uuid);
                if (existingGeoInterest == null) {
                    // The new interest points back to its geo and config, and its entity_uuid is
                    // the config uuid.
                    GeoInterestDTO newGeoInterest = newDefaultGeoInterest();
                    newGeoInterest.geo_uuid = taggedGeo.geo_uuid;
                    newGeoInterest.entity_uuid = taggedGeoConfig.geo_config_uuid;
                    newGeoInterest.taggedGeo = taggedGeo;
                    newGeoInterest.taggedGeoConfig = taggedGeoConfig;
                    taggedGeoConfig.geo_interest_list.add(newGeoInterest);
                } else {
                    GeoObservationModel geoObservationModel = GeoObservationModel.getInstance();
                    // The uuid list and the enriched list are checked separately, so a list
                    // already present is left untouched while the other gets the in/out defaults.
                    if (existingGeoInterest.geo_observation_uuid_list == null) {
                        existingGeoInterest.geo_observation_uuid_list = platformFactory.newList();
                        existingGeoInterest.geo_observation_uuid_list.add
                                (geoObservationModel.getDefaultObservationInUuid());
                        existingGeoInterest.geo_observation_uuid_list.add
                                (geoObservationModel.getDefaultObservationOutUuid());
                    }

                    if (existingGeoInterest.enriched_geo_observation_list == null) {
                        existingGeoInterest.enriched_geo_observation_list = platformFactory.newList();
                        existingGeoInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoInObservation());
                        existingGeoInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoOutObservation());
                    }
                }
            }
        }
    }

    /**
     * Returns null when the geo already has a taggedGeoInterest; otherwise it returns the newly
     * built default interest after appending it to the config. The config list is created even
     * when nothing is added. The geo's taggedGeoInterest field is not set here.
     */
    public GeoInterestDTO fillAndGetGeoInterestOnGeoAdded(GeoConfigDTO taggedGeoConfig, GeoDTO taggedGeo) {
        GeoInterestDTO newGeoInterest = null;

        if (taggedGeo.taggedGeoInterest == null) {
            GeoInterestDTO geoInterest = newDefaultGeoInterest();
            geoInterest.geo_uuid = taggedGeo.geo_uuid;
            geoInterest.entity_uuid = taggedGeoConfig.geo_config_uuid;
            geoInterest.taggedGeo = taggedGeo;
            geoInterest.taggedGeoConfig = taggedGeoConfig;
            newGeoInterest = geoInterest;
        }

        if (taggedGeoConfig.geo_interest_list == null) {
            taggedGeoConfig.geo_interest_list = platformFactory.newList();
        }

        if (newGeoInterest != null && !taggedGeoConfig.geo_interest_list.contains(newGeoInterest)) {
            taggedGeoConfig.geo_interest_list.add(newGeoInterest);
        }

        return newGeoInterest;
    }

    /**
     * Skips the interest when the list's contains already reports it, which keeps repeated calls
     * from adding the same object twice.
     */
    final void addGeoInterest(GeoConfigDTO config, GeoInterestDTO interest) {
        if (config.geo_interest_list == null) {
            config.geo_interest_list = platformFactory.newList();
        }

        if (!config.geo_interest_list.contains(interest)) {
            config.geo_interest_list.add(interest);
        }
    }

    /**
     * The copy shares the base's observation lists by reference, so adding to one shows in the
     * other.
     */
    public GeoInterestDTO newGeoInterest(GeoInterestDTO baseInterest,
                                         String entityType, String entityUuid,
                                         String subEntityUuid) {
        GeoInterestDTO newInterest = new GeoInterestDTO();
        newInterest.geo_uuid = baseInterest.geo_uuid;
        newInterest.observations = baseInterest.observations;
        newInterest.entity_type = entityType;

        // For "member" the entity id combines both uuids, e.g. "e1" and "s2" give "e1/s2"; any
        // other type uses entityUuid alone and ignores subEntityUuid.
        if (stringUtils.areXAndYEqual(entityType, "member")) {
            newInterest.entity_uuid = entityUuid + "/" +
                    subEntityUuid;
        } else {
            newInterest.entity_uuid = entityUuid;
        }

        newInterest.geo_observation_uuid_list = baseInterest.geo_observation_uuid_list;
        newInterest.enriched_geo_observation_list = baseInterest.enriched_geo_observation_list;

        GeoObservationModel geoObservationModel = GeoObservationModel.getInstance();

        // When the base has no uuid list, a default in/out list is built and written back to the
        // base as well, so both interests end up sharing it.
        if (baseInterest.geo_observation_uuid_list == null) {
            newInterest.geo_observation_uuid_list = platformFactory.newList();
            newInterest.geo_observation_uuid_list.add(
                    geoObservationModel.getDefaultObservationInUuid());
            newInterest.geo_observation_uuid_list.add(
                    geoObservationModel.getDefaultObservationOutUuid());

            baseInterest.geo_observation_uuid_list = newInterest.geo_observation_uuid_list;
        }

        // Same write-back for the enriched list, done separately so a base with only one list
        // missing gets only that one.
        if (baseInterest.enriched_geo_observation_list == null) {
            newInterest.enriched_geo_observation_list = platformFactory.newList();
            newInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoInObservation());
            newInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoOutObservation());

            baseInterest.enriched_geo_observation_list = newInterest.enriched_geo_observation_list;
        }

        return newInterest;
    }

    public boolean isGroupType(String taggedEntityType) {
        return stringUtils.areXAndYEqual(taggedEntityType,
                "group");
    }

    /**
     * Every call builds fresh lists, adding the in entry before the out entry in both the uuid
     * list and the enriched list, so their positions line up.
     */
    public GeoInterestDTO newDefaultGeoInterest() {
        GeoObservationModel geoObservationModel = GeoObservationModel.getInstance();
        GeoInterestDTO newDefaultGeoInterest = new GeoInterestDTO();
        newDefaultGeoInterest.observations = 3;

        newDefaultGeoInterest.geo_observation_uuid_list = platformFactory.newList();
        newDefaultGeoInterest.geo_observation_uuid_list.add
                (geoObservationModel.getDefaultObservationInUuid());
        newDefaultGeoInterest.geo_observation_uuid_list.add
                (geoObservationModel.getDefaultObservationOutUuid());

        newDefaultGeoInterest.enriched_geo_observation_list = platformFactory.newList();
        newDefaultGeoInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoInObservation());
        newDefaultGeoInterest.enriched_geo_observation_list.add(geoObservationModel.newDefaultGeoOutObservation());

        return newDefaultGeoInterest;
    }

    /**
     * Gives false for a null interest instead of failing.
     */
    static boolean hasObservation(GeoInterestDTO geoInterest, int observationType) {
        return geoInterest != null && BitUtil.containsIn(geoInterest.observations, observationType);
    }

    /**
     * Every key must have an entry in distanceValueMap. When a new distance observation is
     * created, geo_observation_uuid_list must already be non-null, because it is not created here.
     */
    public void fillValueBasedObservations(GeoInterestDTO geoInterest, IGenericMap<Integer, GeoDistanceValue> distanceValueMap, IGenericList<Integer> keys) {
        // the OBSERVE_DISTANCE bit marks a distance based observation
        if (BitUtil.containsIn(geoInterest.observations, GeoInterestDTO.OBSERVE_DISTANCE)) {
            if (geoInterest.enriched_geo_observation_list == null) {
                geoInterest.enriched_geo_observation_list = platformFactory.newList();
            }

            GeoObservationDTO geoDistanceObservation =
                    GeoObservationModel.getInstance().getDistanceObservation(geoInterest);
            // A created distance observation goes into both the enriched list and the uuid list,
            // so a later call finds it rather than adding another.
            if (geoDistanceObservation == null) {
                geoDistanceObservation =
                        GeoObservationModel.getInstance().newGeoDistanceObservation();
                geoInterest.enriched_geo_observation_list.add(geoDistanceObservation);
                geoInterest.geo_observation_uuid_list.add(geoDistanceObservation.geo_observation_uuid);
            }

            if (geoDistanceObservation.geo_distance_list == null) {
                geoDistanceObservation.geo_distance_list = platformFactory.newList();
            }

            for (Integer key : keys) {
                GeoDistanceValue distanceValue = distanceValueMap.get(key);
                // A positive editedValue overrides the stored value. Example: value 500 with
                // editedValue 750 uses 750, and editedValue 0 uses 500.
                int valueToCompareWith = distanceValue.value;
                if (distanceValue.editedValue > 0) {
                    valueToCompareWith = distanceValue.editedValue;
                }
                if (distanceValue.isSelected) {
                    // Selected values are added only when absent, so the list holds no duplicates
                    // from this loop.
                    if (!geoDistanceObservation.geo_distance_list.contains(valueToCompareWith)) {
                        geoDistanceObservation.geo_distance_list.add(valueToCompareWith);
                    }
                } else {
                    // The position is looked up first and removed by index, because passing the
                    // int straight to remove would pick the by-index overload and remove the wrong
                    // entry. Only the first match is removed.
                    int index = geoDistanceObservation.geo_distance_list.indexOf(valueToCompareWith);
                    if (index >= 0) {
                        geoDistanceObservation.geo_distance_list.remove(index);
                    }
                }
            }
        }
    }
}
