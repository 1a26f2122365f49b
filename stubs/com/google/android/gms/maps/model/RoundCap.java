/*
 * Stand-in for com.google.android.gms.maps.model.RoundCap (Google Maps Android API): a line end drawn round.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
    }
}
