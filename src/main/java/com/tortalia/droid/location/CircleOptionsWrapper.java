/*
 * Turns a platform-neutral CircleParams into the map library's CircleOptions. The params are
 * stored at construction and read only when build() runs, so mOptions is null until then. The
 * options reflect the params as they were at that call, so build() must run again after the params
 * change.
 */
package com.tortalia.droid.location;

import android.graphics.Color;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.tortalia.mobile.location.CircleParams;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.IPatternItem;

import java.util.ArrayList;

public class CircleOptionsWrapper implements ICircleOptions {

    private CircleParams params;
    public CircleOptions mOptions;

    public CircleOptionsWrapper(CircleParams params) {
        this.params = params;
    }

    @Override
    public CircleParams getParams() {
        return this.params;
    }

    @Override
    public void build() {
        mOptions = new CircleOptions();
        // A missing center is skipped, so center stays unset on the options.
        if (params.center != null) {
            mOptions.center(new LatLng(params.center.latitude, params.center.longitude));
        }
        mOptions.clickable(params.isClickable);
        mOptions.visible(params.isVisible);
        mOptions.radius(params.radius);
        mOptions.zIndex(params.zIndex);
        mOptions.strokeWidth(params.strokeWidth);
        // Colors come as strings such as "#FF0000" and are parsed with Color.parseColor. A null
        // color leaves the map library's default in place.
        if (params.fillColor != null) {
            mOptions.fillColor(Color.parseColor(params.fillColor));
        }
        if (params.strokeColor != null) {
            mOptions.strokeColor(Color.parseColor(params.strokeColor));
        }
        if (params.strokePattern != null) {
            ArrayList<PatternItem> list = new ArrayList<>();
            for (IPatternItem item : params.strokePattern) {
                // Each item must be one of the PatternItemWrapper subclasses made by LocationApi.
                // Any other IPatternItem fails this cast with a ClassCastException.
                list.add(((PatternItemWrapper) item).pattern);
            }
            mOptions.strokePattern(list);
        }
    }
}
