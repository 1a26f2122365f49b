/*
 * Represents a polygon in one of two modes. Built from a location list, it converts the points to
 * LatLng once for isContains and keeps the original list for getLocations. Built from a map
 * polygon and its options, it serves params, visibility, removal and tagging for the drawn shape.
 * The points and locations fields are filled only by the first constructor, and mPolygon and
 * params only by the second.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.PolyUtil;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.PolygonParams;
import com.tortalia.mobile.location.VanilaLocation;

import java.util.ArrayList;

public class PolygonWrapper implements IPolygon {
    private Object tag;
    public Polygon mPolygon;
    private PolygonParams params;
    private IGenericList<? extends VanilaLocation> locations;
    private ArrayList<LatLng> points;

    public PolygonWrapper(IGenericList<? extends VanilaLocation> locations){
        this.locations = locations;
        points = new ArrayList<>();
        // A null or empty list leaves points as an empty list.
        if (locations != null && locations.size() > 0){
            for (VanilaLocation location : locations){
                points.add(new LatLng(location.latitude, location.longitude));
            }
        }
    }

    public PolygonWrapper(Polygon polygon,
                          IPolygonOptions options) {
        mPolygon = polygon;
        params = options.getParams();
    }

    @Override
    public PolygonParams getPolygonParams() {
        return this.params;
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        return this.tag;
    }

    @Override
    public void remove() {
        mPolygon.remove();
    }

    @Override
    public void setVisible(boolean isVisible) {
        mPolygon.setVisible(isVisible);
    }

    @Override
    public IGenericList<? extends VanilaLocation> getLocations() {
        return locations;
    }

    @Override
    public boolean isContains(VanilaLocation location) {

        // Passing true treats each edge as a great-circle segment rather than a straight line on
        // the map projection, which changes results near the edges of large polygons.
        return PolyUtil.containsLocation(new LatLng(location.latitude, location.longitude),
                points, true);
    }
}
