/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API): a polyline that the stand-in
 * GoogleMap keeps (it draws nothing), with its points and visibility.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<? super Polyline> owner;
    private List<LatLng> points;
    private boolean visible;

    /** Made by the stand-in GoogleMap, which keeps its shapes in owner. */
    public Polyline(PolylineOptions options, Collection<? super Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.visible = options.visible;
    }

    /** A copy of the points: changes reach the line through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
