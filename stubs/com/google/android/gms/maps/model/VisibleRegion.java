/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Maps Android API): the part of the earth
 * that a map's view shows, as the box around it.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
