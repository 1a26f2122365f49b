/*
 * Stand-in for com.google.android.gms.maps.model.Polygon (Google Maps Android API): a polygon that the stand-in
 * GoogleMap keeps (it draws nothing), with its visibility.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {
    private final Collection<? super Polygon> owner;
    private boolean visible;

    /** Made by the stand-in GoogleMap, which keeps its shapes in owner. */
    public Polygon(PolygonOptions options, Collection<? super Polygon> owner) {
        this.owner = owner;
        this.visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
