/*
 * Converts MarkerParams into the map library's MarkerOptions when build() is called; until then
 * mOptions is null. Every field except position is copied unconditionally, so whatever values
 * params holds pass straight through.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.MarkerParams;

/**
 * This is wrapper for {@link com.google.android.gms.maps.model.MarkerOptions}
 */
public class MarkerOptionsWrapper implements IMarkerOptions {

    private MarkerParams params;
    public MarkerOptions mOptions;


    public MarkerOptionsWrapper(MarkerParams markerParams) {
        this.params = markerParams;
    }


    @Override
    public MarkerParams getParams() {
        return this.params;
    }

    @Override
    public void build() {
        // wrappedIcon must already be a BitmapDescriptor, or the cast throws a ClassCastException.
        // Anchors are fractions of the icon size; for example, (0.5, 1.0) places the icon's bottom
        // center on the position.
        mOptions = new MarkerOptions()
                .alpha(params.alpha)
                .anchor(params.anchorU, params.anchorV)
                .draggable(params.draggable)
                .icon((BitmapDescriptor) params.wrappedIcon)
                .flat(params.flat)
                .infoWindowAnchor(params.infoWindowAnchorU,
                        params.infoWindowAnchorV)
                .visible(params.visible)
                .rotation(params.rotation)
                .snippet(params.snippet)
                .title(params.title)
                .zIndex(params.zIndex);
        // A null position is skipped, leaving position unset on the options.
        if (params.position != null) {
            mOptions.position(new LatLng(params.position.latitude,
                    params.position.longitude));
        }
    }
}
