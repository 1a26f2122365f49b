/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Maps Android API): a circle that the stand-in
 * GoogleMap keeps (it draws nothing), with its centre, radius in metres and visibility.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<? super Circle> owner;
    private LatLng center;
    private double radius;
    private boolean visible;

    /** Made by the stand-in GoogleMap, which keeps its shapes in owner. */
    public Circle(CircleOptions options, Collection<? super Circle> owner) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.visible = options.visible;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
