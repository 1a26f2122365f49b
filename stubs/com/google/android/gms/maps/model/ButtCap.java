/*
 * Stand-in for com.google.android.gms.maps.model.ButtCap (Google Maps Android API): a line end drawn butt.
 */
package com.google.android.gms.maps.model;

public final class ButtCap extends Cap {
    public ButtCap() {
    }
}
