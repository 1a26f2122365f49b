/*
 * Collects locations into a geographic bounding box. include and includeAll feed the map library's
 * bounds builder, and build() fixes the box into mBounds. The three getters convert the box's
 * center and corners back into new VanilaLocation objects. Each getter throws VanilaException
 * until the first build(). Points added later appear only after the next build().
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.VanilaLocation;

public class LatLngBoundsWrapper implements ILatLngBounds {
    public LatLngBounds mBounds;

    /**
     * The builder is never reset, so each build() covers every point included since this wrapper
     * was created.
     */
    private LatLngBounds.Builder builder = new LatLngBounds.Builder();

    @Override
    public void include(VanilaLocation location) {
        builder.include(new LatLng(location.latitude, location.longitude));
    }

    @Override
    public void includeAll(IGenericList<VanilaLocation> locations) {
        for (VanilaLocation location : locations) {
            builder.include(new LatLng(location.latitude, location.longitude));
        }
    }

    @Override
    public void build() {
        // LatLngBounds.Builder.build throws IllegalStateException if no point has been included.
        mBounds = builder.build();
    }

    @Override
    public VanilaLocation getCenter()
            throws VanilaException {
        if (mBounds != null) {
            // A fresh VanilaLocation is returned on each call, so changing it does not affect
            // mBounds.
            VanilaLocation location = new VanilaLocation();
            location.latitude = mBounds.getCenter().latitude;
            location.longitude = mBounds.getCenter().longitude;
            return location;
        } else {
            throw new VanilaException("Please call build() before calling getCenter()");
        }
    }

    @Override
    public VanilaLocation getNorthEast()
            throws VanilaException {
        if (mBounds != null) {
            VanilaLocation location = new VanilaLocation();
            // northeast holds the largest latitude and the eastern edge of the box. southwest
            // holds the smallest latitude and the western edge.
            location.latitude = mBounds.northeast.latitude;
            location.longitude = mBounds.northeast.longitude;
            return location;
        } else {
            throw new VanilaException("Please call build() before calling getNorthEast()");
        }
    }

    @Override
    public VanilaLocation getSouthWest()
            throws VanilaException {
        if (mBounds != null) {
            VanilaLocation location = new VanilaLocation();
            location.latitude = mBounds.southwest.latitude;
            location.longitude = mBounds.southwest.longitude;
            return location;
        } else {
            throw new VanilaException("Please call build() before calling getSouthWest()");
        }
    }


}
