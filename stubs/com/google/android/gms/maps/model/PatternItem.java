/*
 * Stand-in for com.google.android.gms.maps.model.PatternItem (Google Maps Android API): one piece of the stroke
 * pattern of a line or outline (Dash, Dot, Gap).
 */
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
