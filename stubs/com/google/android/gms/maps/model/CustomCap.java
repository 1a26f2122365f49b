/*
 * Stand-in for com.google.android.gms.maps.model.CustomCap (Google Maps Android API): a line end drawn with an
 * image, scaled so that refWidth image pixels match the line's width.
 */
package com.google.android.gms.maps.model;

public final class CustomCap extends Cap {
    public final BitmapDescriptor bitmapDescriptor;
    public final float refWidth;

    public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
        this.bitmapDescriptor = bitmapDescriptor;
        this.refWidth = refWidth;
    }
}
