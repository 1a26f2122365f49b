/*
 * Pairs a marker drawn on the map with the params it was made from. Removal, rotation and
 * visibility act on the live marker. Position and params come from the stored MarkerParams, and
 * the tag is kept only in this wrapper.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Marker;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.MarkerParams;
import com.tortalia.mobile.location.VanilaLocation;

public class MarkerWrapper extends DataObject
        implements IMarker {

    private MarkerParams params;
    public Marker marker;
    public Object tag;


    public MarkerWrapper(Marker marker,
                         MarkerParams params) {
        this.marker = marker;
        this.params = params;
    }


    @Override
    public VanilaLocation getPosition() {
        // Returns params.position rather than asking the map marker, so the result is whatever the
        // params hold, not the marker's current on-map position.
        return params.position;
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
        marker.remove();
    }

    @Override
    public void setRotation(float rotation) {
        // The rotation is applied to the marker only; params.rotation keeps its value.
        marker.setRotation(rotation);
    }

    @Override
    public void setVisible(boolean isVisible) {
        marker.setVisible(isVisible);
    }

    @Override
    public MarkerParams getMarkerParams() {
        return this.params;
    }

}
