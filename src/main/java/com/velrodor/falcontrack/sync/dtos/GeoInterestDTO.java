/*
 * Records an entity's interest in one geo: the entity, the geo_uuid, an int observations value,
 * and the linked observations either as uuids or as full GeoObservationDTOs. The uuid list can be
 * flattened to and rebuilt from a separated string through the platform string utilities.
 * deepClone delegates to a protected helper that fills a caller-supplied instance, copying the
 * uuid list into a new list and deep-cloning each enriched observation.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class GeoInterestDTO extends DataObject implements ICloneableObject {
    public static final String TAG = GeoInterestDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoInterestDTO.class.getName();

    private static final long serialVersionUID = 1L;

    /**
     * Each flag is a distinct bit (1, 2, 4 up to 64), so several can be combined with | and tested
     * with &; for example OBSERVE_IN | OBSERVE_OUT is 3.
     */
    public static final int OBSERVE_IN = 1;
    public static final int OBSERVE_OUT = 1 << 1;
    public static final int OBSERVE_DISTANCE = 1 << 2;
    public static final int OBSERVE_ETA = 1 << 3;
    public static final int OBSERVE_ETD = 1 << 4;
    public static final int OBSERVE_DURATION = 1 << 5;
    public static final int OBSERVE_NO_OF_VISITS = 1 << 6;

    /**
     * The union of all seven flags, 127 (binary 1111111).
     */
    public static final int OBSERVE_RECOMMENDATIONS = (
                                                  OBSERVE_IN |
                                                  OBSERVE_OUT |
                                                  OBSERVE_DISTANCE |
                                                  OBSERVE_ETA |
                                                  OBSERVE_ETD |
                                                  OBSERVE_DURATION |
                                                  OBSERVE_NO_OF_VISITS);

    public String CRUDOperation = "U";

    public String entity_uuid;
    public String entity_type;
    public String geo_uuid;
    public int    observations;

    public IGenericList<GeoObservationDTO> enriched_geo_observation_list;
    public IGenericList<String> geo_observation_uuid_list;

    // adding for ui purpose - not to be stored in db
    public transient GeoDTO taggedGeo;
    /**
     * Transient like taggedGeo, so Java serialization omits both.
     */
    public transient GeoConfigDTO taggedGeoConfig;


    /**
     * Sets <code>geo_observation_uuid_list</code> from its separated String representation
     * @param geo_observation_uuid_csv separated String representation
     * @param separator separator
     */
    public void setCSVRepresentationOfgeo_observation_uuid_list(String geo_observation_uuid_csv,String separator) {

        // A null string leaves the current list as it is instead of clearing it.
        if(null != geo_observation_uuid_csv) {
            geo_observation_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().
                                              splitXWithY(geo_observation_uuid_csv, separator);

        }
    }

    /**
     * Returns a separated String representation
     * @param separator separator
     */
    public String getCSVRepresentationOfgeo_observation_uuid_list(String separator) {

        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(geo_observation_uuid_list,separator);
    }


    @Override
    public ICloneableObject deepClone() {

        GeoInterestDTO geoInterestDTO = new GeoInterestDTO();

        deepClone(geoInterestDTO);

        return geoInterestDTO;

    }

    /**
     * Fills the given target rather than creating one, which is how deepClone() uses it;
     * entity_uuid, geo_uuid and observations are copied by value, the uuid list into a fresh
     * factory list, and each enriched observation through its own deepClone, so the copy holds new
     * GeoObservationDTO objects.
     */
    protected void deepClone(GeoInterestDTO geoInterestDTO){

        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        geoInterestDTO.entity_uuid = this.entity_uuid;
        geoInterestDTO.geo_uuid = this.geo_uuid;
        geoInterestDTO.observations = this.observations;

        // A null list stays null in the copy rather than becoming empty.
        if ( this.geo_observation_uuid_list != null ) {
            geoInterestDTO.geo_observation_uuid_list = factory.newList();
            geoInterestDTO.geo_observation_uuid_list.addAll(this.geo_observation_uuid_list);
        }

        if (this.enriched_geo_observation_list != null ){

            geoInterestDTO.enriched_geo_observation_list = factory.newList();

            for ( GeoObservationDTO  geoObservationDTO : this.enriched_geo_observation_list){
                GeoObservationDTO geoObservationDTOClone = (GeoObservationDTO)geoObservationDTO.deepClone();
                geoInterestDTO.enriched_geo_observation_list.add(geoObservationDTOClone);
            }

        }


    }

    /**
     * Compares geo_uuid only, so two interests in the same geo held by different entities are
     * equal, and two with a null geo_uuid are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoInterestDTO that = (GeoInterestDTO) o;

        return geo_uuid != null ? geo_uuid.equals(that.geo_uuid) : that.geo_uuid == null;

    }

    @Override
    public int hashCode() {
        return geo_uuid != null ? geo_uuid.hashCode() : 0;
    }

}
