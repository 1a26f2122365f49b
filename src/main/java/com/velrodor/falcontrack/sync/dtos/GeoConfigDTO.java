package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class GeoConfigDTO extends DataObject implements ICloneableObject {
    public static final String TAG = "GeoConfigDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.GeoConfigDTO";
    private static final long serialVersionUID = 1L;

    //detected_by values
    // maintain a bitmask set of detection algorithm(s)
    //      included in the configuration, lowest bit is rightmost (0001)
    public static final class GeoDetectionMode {
        /**
         * Modes combine with |. Example: BY_MANUAL_INTERACTION | BY_PLACES_AUTO_SENSING = 1 | 4 =
         * 5 (0101). Test for a mode with (detect_by & mode) != 0.
         */
        public static final int BY_MANUAL_INTERACTION = 1 << 0;
        public static final int BY_CONFIG_GEOS_AUTO_SENSING = 1 << 1;
        public static final int BY_PLACES_AUTO_SENSING = 1 << 2;
    }

    // process_at values
    // maintain a bitmask set of processing criteria(s)
    // lowest bit is rightmost (0001)
    public static final class ProcessingCriteria {
        /**
         * Uses the same scheme: AT_SOURCE | AT_OBSERVER = 5. A new criterion needs the next unused
         * bit so the combinations stay distinguishable.
         */
        public static final int AT_SOURCE                = 1 << 0;
        public static final int AT_SOURCE_WITH_ACTION    = 1 << 1;
        public static final int AT_OBSERVER              = 1 << 2;
    }

    public String geo_config_uuid;

    public IGenericList<EntityIdentityDTO> interested_by_entity_list;

    public IGenericList<EntityIdentityDTO> interested_on_entity_list;

    // bitmask of GeoDetectionMode values
    public int detect_by;

    // bitmask of ProcessingCriteria values
    public int process_at;

    // group of geos to be used in processing relevant algorithm
    public transient GroupDTO enriched_geo_group;

    // geos to be used in processing relevant algorithm
    public transient IGenericList<GeoDTO> enriched_geo_list;



    public IGenericList<GeoInterestDTO> geo_interest_list;

    public String owner_type;

    public String owner_uuid;

    public String CRUDOperation = "U";


    @Override
    public ICloneableObject deepClone() {
        final GeoConfigDTO clone = new GeoConfigDTO();
        deepClone(clone);
        return clone;
    }

    /**
     * Protected so a subclass can fill its own instance. Only the uuid, both entity lists,
     * detect_by, process_at, the geo interest list and the owner fields are copied, so the
     * transient and other fields keep the clone's defaults.
     */
    protected void deepClone(final GeoConfigDTO clone) {
        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        // note: shallow clone will be used on uuids
        clone.geo_config_uuid = geo_config_uuid;

        // A null list stays null on the clone. Otherwise the clone gets a new list from the
        // platform factory holding the same entries.
        if (interested_by_entity_list != null) {
            clone.interested_by_entity_list = mobilePlatformFactory.newList();
            clone.interested_by_entity_list.addAll(interested_by_entity_list);
        }

        if (interested_on_entity_list != null) {
            clone.interested_on_entity_list = mobilePlatformFactory.newList();
            clone.interested_on_entity_list.addAll(interested_on_entity_list);
        }

        clone.detect_by = detect_by;
        clone.process_at = process_at;

        if (geo_interest_list != null) {
            clone.geo_interest_list = mobilePlatformFactory.newList();
            clone.geo_interest_list.addAll(geo_interest_list);
        }

        clone.owner_type = owner_type;
        clone.owner_uuid = owner_uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoConfigDTO that = (GeoConfigDTO) o;

        // Identity rests on geo_config_uuid alone, matching hashCode, so all configs with null
        // uuids are equal.
        if (geo_config_uuid != null ? !geo_config_uuid.equals(that.geo_config_uuid) : that.geo_config_uuid != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return geo_config_uuid != null ? geo_config_uuid.hashCode() : 0;
    }

}
