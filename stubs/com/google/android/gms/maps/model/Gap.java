/*
 * Stand-in for com.google.android.gms.maps.model.Gap (Google Maps Android API): an undrawn stroke piece, length in
 * pixels.
 */
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
