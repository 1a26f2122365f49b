/*
 * Builds the map library's PolylineOptions from PolylineParams when build() is called; mOptions is
 * null before that. The color is parsed from a string, pattern items are unwrapped, and locations
 * are copied in order into the line's points. Each build() makes fresh options from the current
 * params.
 */
package com.tortalia.droid.location;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tortalia.mobile.location.IPatternItem;
import com.tortalia.mobile.location.IPolylineOptions;
import com.tortalia.mobile.location.PolylineParams;
import com.tortalia.mobile.location.VanilaLocation;

import java.util.ArrayList;

public class PolylineOptionsWrapper implements IPolylineOptions {
    public PolylineOptions mOptions;
    private PolylineParams params;


    public PolylineOptionsWrapper(PolylineParams params) {
        this.params = params;
    }

    @Override
    public PolylineParams getParams() {
        return this.params;
    }

    @Override
    public void build() {
        // params.color must be set. Color.parseColor throws an IllegalArgumentException for a
        // string it does not recognize.
        mOptions = new PolylineOptions()
                .color(Color.parseColor(params.color))
                .geodesic(params.isGeodesic)
                .visible(params.isVisible)
                .width(params.width)
                .clickable(params.isClickable)
                .zIndex(params.zIndex);
        if (params.pattern != null) {
            ArrayList<PatternItem> list = new ArrayList<>();
            for (IPatternItem item : params.pattern) {
                // Each item must be a PatternItemWrapper subclass. For example, a 20-pixel
                // DashWrapper followed by a 10-pixel GapWrapper draws 20-pixel dashes separated by
                // 10-pixel spaces.
                list.add(((PatternItemWrapper) item).pattern);
            }
            mOptions.pattern(list);
        }

        if (params.locations != null) {
            // Points are kept in route order, including repeats. A path that returns
            // to an earlier point, for example A,B,A, is drawn as A,B,A.
            ArrayList<LatLng> list = new ArrayList<>();

            for (VanilaLocation location : params.locations) {
                list.add(new LatLng(location.latitude, location.longitude));
            }
            // An empty location list adds no points.
            if (list.size() > 0) {
                mOptions.addAll(list);
            }
        }
    }
}
