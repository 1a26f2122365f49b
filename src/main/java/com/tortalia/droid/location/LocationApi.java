/*
 * Serves as the location factory for shared code. Each new... method constructs the matching
 * wrapper, so callers work with interfaces while this module holds the map library types. Options
 * wrappers are returned unbuilt; callers fill their params and call build(). The two
 * distanceBetween overloads compute the ground distance in meters through
 * android.location.Location, treating a zero coordinate as unset.
 */
package com.tortalia.droid.location;

import android.location.Location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.location.CircleParams;
import com.tortalia.mobile.location.IButtCap;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.ICustomCap;
import com.tortalia.mobile.location.IDash;
import com.tortalia.mobile.location.IDot;
import com.tortalia.mobile.location.IGap;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.IPolylineOptions;
import com.tortalia.mobile.location.IRoundCap;
import com.tortalia.mobile.location.ISquareCap;
import com.tortalia.mobile.location.MarkerParams;
import com.tortalia.mobile.location.PolygonParams;
import com.tortalia.mobile.location.PolylineParams;
import com.tortalia.mobile.location.VanilaLocation;

public class LocationApi extends VanilaObject
        implements ILocationApi {
    @Override
    public IPolygon newPolygon(IGenericList<? extends VanilaLocation> locations) {
        // The result holds only converted points for isContains. mPolygon stays null, because only
        // the two-argument PolygonWrapper constructor sets it.
        return new PolygonWrapper(locations);
    }

    @Override
    public double distanceBetween(double startLatitude, double startLongitude, double endLatitude,
                                  double endLongitude) {

        // A zero latitude or longitude counts as unset. For example, (0, 10) to (5, 5) returns
        // -1.0 instead of a distance. Points lying exactly on the equator or the prime meridian
        // fall under the same rule.
        if (startLongitude == 0 || startLatitude == 0) return -1.0f;
        if (endLongitude == 0 || endLatitude == 0) return -1.0f;

        // The provider string is only a label. Location.distanceTo returns meters as a float,
        // which is widened to double on return.
        Location loc1 = new Location("server");
        loc1.setLatitude(startLatitude);
        loc1.setLongitude(startLongitude);
        Location loc2 = new Location("server");
        loc2.setLatitude(endLatitude);
        loc2.setLongitude(endLongitude);

        return loc1.distanceTo(loc2);
    }

    @Override
    public double distanceBetween(VanilaLocation location1, VanilaLocation location2) {
        // Null locations return the same -1.0 used for zero coordinates, so callers cannot tell
        // the two cases apart.
        if (location1 == null || location2 == null) return -1.0f;
        if (location1.longitude == 0 || location1.latitude == 0) return -1.0f;
        if (location2.longitude == 0 || location2.latitude == 0) return -1.0f;

        Location loc1 = new Location("server");
        loc1.setLatitude(location1.latitude);
        loc1.setLongitude(location1.longitude);
        Location loc2 = new Location("server");
        loc2.setLatitude(location2.latitude);
        loc2.setLongitude(location2.longitude);

        return loc1.distanceTo(loc2);
    }

    @Override
    public IMarkerOptions newMarkerOptions(MarkerParams markerParams) {
        return new MarkerOptionsWrapper(markerParams);
    }

    @Override
    public ILatLngBounds newLatLngBounds() {
        return new LatLngBoundsWrapper();
    }

    @Override
    public IPolylineOptions newPolylineOptions(PolylineParams params) {
        return new PolylineOptionsWrapper(params);
    }

    @Override
    public IPolygonOptions newPolygonOptions(PolygonParams params) {
        return new PolygonOptionsWrapper(params);
    }

    @Override
    public ICircleOptions newCircleOptions(CircleParams params) {
        return new CircleOptionsWrapper(params);
    }

    @Override
    public IDot newDot() {
        // Each pattern and cap call makes a fresh wrapper; nothing is cached or shared between
        // calls.
        return new DotWrapper();
    }

    @Override
    public IDash newDash(float pixels) {
        return new DashWrapper(pixels);
    }

    @Override
    public IGap newGap(float pixels) {
        return new GapWrapper(pixels);
    }

    @Override
    public IButtCap newButtCap() {
        return new ButtCapWrapper();
    }

    @Override
    public ISquareCap newSquareCap() {
        return new SquareCapWrapper();
    }

    @Override
    public IRoundCap newRoundCap() {
        return new RoundCapWrapper();
    }

    @Override
    public ICustomCap newCustomCap(Object icon, float refWidth) {
        // icon must be a BitmapDescriptor, because CustomCapWrapper casts it. The cap is built
        // immediately in that constructor.
        return new CustomCapWrapper(icon, refWidth);
    }
}
