/*
 * Stand-in for com.google.android.gms.maps.model.Dot (Google Maps Android API): a round stroke piece as wide as the
 * stroke.
 */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
    }
}
