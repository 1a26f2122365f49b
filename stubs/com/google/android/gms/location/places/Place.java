/*
 * Stand-in for com.google.android.gms.location.places.Place (Google Places API for Android, which needs Google
 * Play services): a named point with its address, as the stand-in picker activity makes it.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** A copy that outlives its buffer's release. */
    public Place freeze() {
        return new Place(name, address, latLng);
    }

    @Override
    public String toString() {
        return "Place{" + name + ", " + address + ", " + latLng + "}";
    }
}
