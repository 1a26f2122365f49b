/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Maps Android API): what a circle is made
 * from, its radius in metres.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class CircleOptions {
    LatLng center;
    double radius;
    /**
     * Starts at 0 here, where the library's default stroke width is 10 pixels.
     */
    float strokeWidth;
    /**
     * Starts at 0 (transparent) here, where the library's default stroke colour is black.
     */
    int strokeColor;
    int fillColor;
    List<PatternItem> strokePattern;
    float zIndex;
    boolean visible = true;
    boolean clickable;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions strokePattern(List<PatternItem> pattern) {
        this.strokePattern = pattern == null ? null : new ArrayList<>(pattern);
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
