/*
 * Stand-in for com.google.android.gms.maps.model.Cap (Google Maps Android API): how a line's end is drawn
 * (ButtCap, RoundCap, SquareCap, CustomCap).
 */
package com.google.android.gms.maps.model;

public abstract class Cap {
    Cap() {
    }
}
