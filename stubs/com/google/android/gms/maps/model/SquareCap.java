/*
 * Stand-in for com.google.android.gms.maps.model.SquareCap (Google Maps Android API): a line end drawn square.
 */
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
    public SquareCap() {
    }
}
