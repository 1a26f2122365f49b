/*
 * Holds one geographic area as a sync record: a label, a centre point and radius, an optional
 * polygon of locations, owner, timestamps, interest entries and an address. The polygon converts
 * to and from a JSON array through the shared Gson instance, so it can be kept as one string.
 * deepClone copies the identity, position, owner, time and address fields and gives the copy its
 * own polygon list, while equality and hashing rest on geo_uuid alone.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

import java.lang.reflect.Type;
import java.util.List;

public class GeoDTO extends DataObject implements ICloneableObject{
    public static final String TAG = GeoDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public String CRUDOperation = "U";
    public String geo_uuid;

    public String geo_label;
    public double geo_latitude;
    public double geo_longitude;
    public double geo_radius;
    public long created_datetime;
    public long updated_datetime;
    public String owner_uuid;
    public String owner_type;
    public IGenericList<VanilaLocation> geo_polygon;
    public AttachmentDTO staticMapAttachmentDTO;

    // adding for ui purpose - not to be stored in db
    public transient GroupDTO taggedGeoGroup;
    /**
     * Transient along with taggedGeoGroup, so Java serialization leaves these UI links out.
     */
    public transient GeoInterestDTO taggedGeoInterest;
    public transient GeoConfigDTO taggedGeoConfig;

    public IGenericList<GeoInterestDTO> geo_interest_list;

    public String geo_address;


    /**
     * Serializes the argument, not this object's geo_polygon; it must be a GenericList or the cast
     * throws ClassCastException, and only its inner collection is written, giving a bare JSON
     * array with one object per location.
     */
    public String getJsonRepresentationOfgeofence_polygon(IGenericList<VanilaLocation> geofence_polygon){

        Gson gson = JSONUtils.theGsonInstance;

        return gson.toJson(((GenericList<VanilaLocation>)(geofence_polygon)).mCollection);

    }

    public void setJsonRepresentationOfgeofence_polygon(String geofence_polygonString){

        Gson gson = JSONUtils.theGsonInstance;

        // The anonymous TypeToken subclass keeps the element type, so Gson builds VanilaLocation
        // objects rather than maps.
        Type listType =  new TypeToken<List<VanilaLocation>>(){}.getType();

        // Gson returns null for null or empty input and throws JsonSyntaxException on malformed
        // JSON, so only the null case reaches the check below.
        List<VanilaLocation> locationList =  gson.fromJson(geofence_polygonString,listType);

        // an unparsable or empty polygon keeps the current one
        if ( locationList != null ) {

            GenericList<VanilaLocation> geofencePolygon = new GenericList<VanilaLocation>();
            geofencePolygon.mCollection.addAll(locationList);

            this.geo_polygon = geofencePolygon;

        }
    }

    @Override
    public ICloneableObject deepClone() {

        IMobilePlatformFactory factory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        GeoDTO geoDTO = new GeoDTO();

        geoDTO.geo_uuid = this.geo_uuid;
        geoDTO.geo_label = this.geo_label;
        geoDTO.geo_latitude = this.geo_latitude;
        geoDTO.geo_longitude = this.geo_longitude;
        geoDTO.geo_radius = this.geo_radius;
        geoDTO.created_datetime = this.created_datetime;
        geoDTO.updated_datetime = this.updated_datetime;
        geoDTO.owner_uuid = this.owner_uuid;
        geoDTO.owner_type = this.owner_type;

        // The copy gets a separate list filled from this one, so adding or removing points on
        // either leaves the other's list alone.
        if ( this.geo_polygon != null ) {

            geoDTO.geo_polygon = factory.newList();
            geoDTO.geo_polygon.addAll(this.geo_polygon);

        }

        geoDTO.geo_address = this.geo_address;


        return geoDTO;

    }


    /**
     * Equal when geo_uuid values match or are both null; label, position and polygon are ignored,
     * and the exact class comparison keeps a subclass from equalling a GeoDTO.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoDTO geoDTO = (GeoDTO) o;

        return geo_uuid != null ? geo_uuid.equals(geoDTO.geo_uuid) : geoDTO.geo_uuid == null;

    }

    @Override
    public int hashCode() {
        return geo_uuid != null ? geo_uuid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GeoDTO{" +
                "geo_label='" + geo_label + '\'' +
                '}';
    }
}
