/*
 * Holds a geofence as a centre point with either a radius or a polygon of points, and tests
 * whether a location lies inside it. A polygon with at least one point is turned into a platform
 * IPolygon that then decides containment; without one, a location is inside when its distance from
 * the centre is below the radius, which defaults to 200 m. The native polygon is built once, when
 * the geofence is constructed or when generateNativePolygon is called, so the containment test
 * uses the polygon as it was then. equals and hashCode compare the centre, radius, native polygon
 * and tag.
 */
package com.velrodor.falcontrack.domain.location.geofence;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.VanilaLocation;

/**
 * Geofence around a location, either circular (radius) or a polygon.
 */

public class VanilaGeofence extends DataObject {
    public static final String TAG = "VanilaGeofence";

    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.location.geofence.VanilaGeofence";
    private static final long serialVersionUID = 1L;
    /**
     * Applied only by generateNativePolygon, and only when there are no polygon points and the
     * radius is exactly 0.
     */
    private static final double DEFAULT_RADIUS = 200;  // meters ie 200 meters
    public VanilaLocation location;  // location of the center of the geofence

    public VanilaLocation getLocation() {
        return location;
    }

    public double radius; // for circular area radius in meters
    public IGenericList<VanilaLocation> polygon; // for non-circular polygon area

    public String label;
    public String address;
    public String CRUDOperation;

    /**
     * A caller-attached object, for example the source GeoDTO. It counts in equals and hashCode
     * and, being transient, is skipped by Java serialization.
     */
    private transient Object tag;

    /**
     * Sets CRUDOperation to "U" and builds no native polygon, so generateNativePolygon must run
     * after the fields are filled in before containment tests use the polygon or the default
     * radius.
     */
    public VanilaGeofence() {
        CRUDOperation = "U";
    }

    public VanilaGeofence(VanilaLocation location, double radius) {
        init(location, radius, null);
    }

    public VanilaGeofence(VanilaLocation location, IGenericList<VanilaLocation> polygon) {
        init(location, 0.0f, polygon);
    }

    public VanilaGeofence(double latitude, double longitude, double radius) {
        VanilaLocation location = new VanilaLocation();
        location.latitude = latitude;
        location.longitude = longitude;
        init(location, radius, null);
    }

    public VanilaGeofence(double latitude, double longitude, IGenericList<VanilaLocation> polygon) {
        VanilaLocation location = new VanilaLocation();
        location.latitude = latitude;
        location.longitude = longitude;
        init(location, 0.0f, polygon);
    }

    /**
     * The polygon constructors pass a radius of 0. With a non-empty polygon the radius stays 0;
     * with a null or empty polygon it becomes 200.
     */
    private void init(VanilaLocation location, double radius, IGenericList<VanilaLocation> polygon) {
        this.location = location;
        this.radius = radius;
        this.polygon = polygon;
        generateNativePolygon();
    }

    // native polygon built from the polygon points
    private IPolygon mNativePolygon;

    /**
     * Must be called again after polygon or radius is changed, since isContainsLocation reads only
     * the cached mNativePolygon and radius.
     */
    public void generateNativePolygon() {
        ILocationApi locationApi = MobilePlatformFactoryLocator.getMobilePlatformFactory().getLocationApi();
        if (polygon != null && polygon.size() > 0) {
            mNativePolygon = locationApi.newPolygon(polygon);
        } else {
            mNativePolygon = null;
            if(radius == 0.0f) {
                radius = DEFAULT_RADIUS;
            }
        }
    }

    public double getRadius() {
        return radius;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * Without a native polygon or a centre, the result is false. A distance of -1 or less never
     * counts as inside, and a point exactly at the radius is outside.
     */
    public boolean isContainsLocation(VanilaLocation loc) {
        boolean result = false;

        if (mNativePolygon != null) {
            result = mNativePolygon.isContains(loc);
        } else if (location != null) {
            double distance = distanceBetween(loc, location);
            if (distance > -1 && distance < radius) {
                result = true;
            }
        }
        return result;
    }

    public double getDistanceTo(VanilaLocation loc) {
        return distanceBetween(loc, location);
    }

    private double distanceBetween(VanilaLocation loc1, VanilaLocation loc2) {
        ILocationApi locationApi = MobilePlatformFactoryLocator.getMobilePlatformFactory().getLocationApi();
        return locationApi.distanceBetween(loc1, loc2);
    }

    /**
     * -1 marks a missing geofence. Example: distances 150 and 90 return geofence2, equal distances
     * return geofence1, and both missing return null.
     */
    public static VanilaGeofence findNearest(VanilaGeofence geofence1, VanilaGeofence geofence2, VanilaLocation location) {
        double distance1 = geofence1 == null ? -1 : geofence1.getDistanceTo(location);
        double distance2 = geofence2 == null ? -1 : geofence2.getDistanceTo(location);
        return distance1 > -1 && (distance2 <= -1 || distance1 <= distance2) ? geofence1 : geofence2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VanilaGeofence that = (VanilaGeofence) o;

        if (Double.compare(that.radius, radius) != 0) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (mNativePolygon != null ? !mNativePolygon.equals(that.mNativePolygon) : that.mNativePolygon != null)
            return false;
        return tag != null ? tag.equals(that.tag) : that.tag == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = location != null ? location.hashCode() : 0;
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mNativePolygon != null ? mNativePolygon.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }
}
