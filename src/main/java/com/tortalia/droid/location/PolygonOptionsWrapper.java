/*
 * Builds the map library's PolygonOptions from PolygonParams on each build() call. Styling fields
 * are copied directly, stroke pattern items are unwrapped from their wrappers, and the hole and
 * outline locations are converted to LatLng. Both point lists pass through a LinkedHashSet, so
 * repeated coordinates are dropped while first-seen order is kept.
 */
package com.tortalia.droid.location;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.tortalia.mobile.location.IPatternItem;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.PolygonParams;
import com.tortalia.mobile.location.VanilaLocation;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class PolygonOptionsWrapper implements IPolygonOptions {

    private PolygonParams params;
    public PolygonOptions mOptions;


    public PolygonOptionsWrapper(PolygonParams params) {
        this.params = params;
    }

    @Override
    public PolygonParams getParams() {
        return this.params;
    }

    @Override
    public void build() {
        // Both colors are parsed here with no null check, so params must supply both strings, for
        // example "#80FF0000" for half-transparent red.
        mOptions = new PolygonOptions()
        .clickable(params.isClickable)
        .fillColor(Color.parseColor(params.fillColor))
        .geodesic(params.isGeodesic)
        .strokeColor(Color.parseColor(params.strokeColor))
        .strokeWidth(params.strokeWidth)
        .strokeJointType(params.strokeJointType)
        .geodesic(params.isGeodesic)
        .visible(params.isVisible)
        .zIndex(params.zIndex);

        if (params.strokePattern != null){
            ArrayList<PatternItem> list = new ArrayList<>();
            for (IPatternItem item : params.strokePattern){
                // Items must be PatternItemWrapper subclasses made by LocationApi, or the cast
                // throws a ClassCastException.
                list.add(((PatternItemWrapper)item).pattern);
            }
            mOptions.strokePattern(list);
        }

        if (params.hole != null){
            // For example, hole points A,B,C,A become A,B,C. This does not open the ring, because
            // map polygons close themselves.
            LinkedHashSet<LatLng> list = new LinkedHashSet<>();

            for (VanilaLocation location : params.hole){
                list.add(new LatLng(location.latitude, location.longitude));
            }
            // An empty list is skipped so that no empty hole is added. Only this one hole can be
            // added per build.
            if (list.size() > 0){
                mOptions.addHole(list);
            }
        }

        if (params.locations != null){
            LinkedHashSet<LatLng> list = new LinkedHashSet<>();

            for (VanilaLocation location : params.locations){
                list.add(new LatLng(location.latitude, location.longitude));
            }
            // An empty outline adds no points, leaving the options with no vertices.
            if (list.size() > 0){
                mOptions.addAll(list);
            }
        }

    }
}
