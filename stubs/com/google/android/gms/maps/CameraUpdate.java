/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API): a camera move made by
 * CameraUpdateFactory, worked out against the map when the map applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition resolve(GoogleMap map);
}
