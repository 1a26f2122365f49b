/*
 * Describes one observation set up for a geo: its uuid and observation code, a list of distances,
 * four int policy fields for the action prompt, and the actions either as uuids or full
 * GeoActionDTOs. The nested classes define bit values whose names match those four fields. The
 * distance and action uuid lists convert to and from separated strings through the platform string
 * utilities, and deepClone copies every list into new lists while cloning each action. Equality
 * uses the uuid together with the observation code.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class GeoObservationDTO extends DataObject implements ICloneableObject {

    public static final String TAG = GeoObservationDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoObservationDTO.class.getName();

    private static final long serialVersionUID = 1L;

    /**
     * Distinct bits 1 and 2, so they can be OR-ed together, giving 3 for both.
     */
    public static final class ActionPromptPolicy {

        public static final int BY_GEO_DETECTION = 1;
        public static final int BY_MANUAL_INTERACTION = 1 << 1;

    }


    public static final class ActionPromptOrder {
        public static final int PROGRESSIVE = 1;/*progressive*/
        public static final int ALL = 1 << 1;/*all together*/
    }

    /**
     * Four distinct bits, 1, 2, 4 and 8; for example CANCELLABLE | CLOSE_ON_GEO_OUT is 9.
     */
    public static final class ActionPromptDismissPolicy{

        public static final int CANCELLABLE   = 1;
        public static final int STICKY        = 1 << 1;
        public static final int CLOSE_ON_ACTION  = 1 << 2;
        public static final int CLOSE_ON_GEO_OUT =  1 << 3;

    }

    public static final class ActionSubmissionPolicy {
        public static final int ONLY_WITH_IN_GEO = 1;
        public static final int ALLOW_EVEN_OUTSIDE_GEO = 1 << 1;
    }

    public String CRUDOperation = "U";

    public String geo_observation_uuid;
    public int observation;
    public IGenericList<Integer> geo_distance_list;
    public int observation_action_prompt_order;
    public int observation_action_prompt_policy;
    public int observation_action_prompt_dismiss_policy;
    public int observation_action_prompt_submission_policy;
    public IGenericList<String> geo_action_uuid_list;
    public IGenericList<GeoActionDTO>   enriched_geo_action_list;


    /**
     * geo_distance_list must not be null here, as the loop reads it without a check; each Integer
     * becomes its decimal text, so 250 becomes "250" and a null element becomes "null", before the
     * strings are joined with separator.
     */
    public String getCSVRepresentationOfgeo_distance_list(String separator) {
        IStringUtils stringUtils = PlatformFactoryLocator.getPlatformFactory().getStringUtils();

        IGenericList<String> stringGenericList = MobilePlatformFactoryLocator.getMobilePlatformFactory().
                                                                  newList();

        for ( Integer geo_distance : geo_distance_list ) {
            stringGenericList.add(String.valueOf(geo_distance));
        }

        return stringUtils.toCSVString(stringGenericList, separator);
    }

    /**
     * A null string changes nothing; otherwise the field is replaced by a new GenericList before
     * parsing, so a piece that is not a whole number makes Integer.parseInt throw
     * NumberFormatException and leaves only the pieces parsed so far, e.g. [100] for "100,x" split
     * on ",".
     */
    public void setCSVRepresentationOfgeo_distance_list(String geo_distance_list_csv,String separator){
        if ( geo_distance_list_csv != null ) {
            IStringUtils stringUtils = PlatformFactoryLocator.getPlatformFactory().getStringUtils();
            IGenericList<String> stringGenericList = stringUtils.splitXWithY(geo_distance_list_csv, separator);
            geo_distance_list = new GenericList<Integer>();

            for (String geo_distance : stringGenericList) {
                geo_distance_list.add(Integer.parseInt(geo_distance));
            }
        }
    }


    /*@
    * String representation will be geo_action_uuid separated by the given separator
    * */
    public void setCSVRepresentationOfgeo_action_uuid_list(String geo_action_uuid_list_csv, String separator) {

        // A null string keeps the existing list.
        if(null != geo_action_uuid_list_csv) {
            this.geo_action_uuid_list = PlatformFactoryLocator.getPlatformFactory().getStringUtils().
                                              splitXWithY(geo_action_uuid_list_csv, separator);
        }
    }

    public String getCSVRepresentationOfcsvgeo_action_uuid_list(String separator) {

        return PlatformFactoryLocator.getPlatformFactory().getStringUtils().toCSVString(geo_action_uuid_list,separator);
    }


    @Override
    public ICloneableObject deepClone() {

        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        GeoObservationDTO geoObservationDTO = new GeoObservationDTO();

        geoObservationDTO.geo_observation_uuid = this.geo_observation_uuid;
        geoObservationDTO.observation = this.observation;

        // Each null list stays null in the copy; non-null ones are copied into new lists.
        if ( this.geo_distance_list != null ) {
            geoObservationDTO.geo_distance_list = factory.newList();
            geoObservationDTO.geo_distance_list.addAll(this.geo_distance_list);
        }

        geoObservationDTO.observation_action_prompt_order = this.observation_action_prompt_order;
        geoObservationDTO.observation_action_prompt_policy = this.observation_action_prompt_policy;
        geoObservationDTO.observation_action_prompt_dismiss_policy = this.observation_action_prompt_dismiss_policy;
        geoObservationDTO.observation_action_prompt_submission_policy = this.observation_action_prompt_submission_policy;

        if ( this.geo_action_uuid_list != null ) {
            geoObservationDTO.geo_action_uuid_list = factory.newList();
            geoObservationDTO.geo_action_uuid_list.addAll(this.geo_action_uuid_list);
        }

         // Each action goes through its own deepClone rather than being added as is.
         if ( this.enriched_geo_action_list != null ) {
             geoObservationDTO.enriched_geo_action_list = factory.newList();
            for ( GeoActionDTO geoActionDTO : this.enriched_geo_action_list )
                geoObservationDTO.enriched_geo_action_list.add((GeoActionDTO)geoActionDTO.deepClone());

        }

        return geoObservationDTO;

    }


    /**
     * Equal only when both the observation code and geo_observation_uuid match, with null uuids
     * counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoObservationDTO that = (GeoObservationDTO) o;

        if (observation != that.observation) return false;
        return geo_observation_uuid != null ? geo_observation_uuid.equals
                                                      (that.geo_observation_uuid) : that.geo_observation_uuid == null;

    }

    @Override
    public int hashCode() {
        // Combines the two fields equals uses: for a null uuid and observation 3 the hash is 31 *
        // 0 + 3 = 3.
        int result = geo_observation_uuid != null ? geo_observation_uuid.hashCode() : 0;
        result = 31 * result + observation;
        return result;
    }
}
