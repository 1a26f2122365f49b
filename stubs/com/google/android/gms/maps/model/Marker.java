/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API): a marker that the stand-in
 * GoogleMap keeps (it draws nothing): its position, icon, anchor and visibility, which the map's touch test
 * reads; remove() takes it off its map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collection;

public final class Marker {
    /** Side in dp of the square a marker without an icon takes on the screen. */
    private static final float DEFAULT_ICON_DP = 32f;

    private final Collection<? super Marker> owner;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible;

    /** Made by the stand-in GoogleMap, which keeps its markers in owner. */
    public Marker(MarkerOptions options, Collection<? super Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The rotation is drawn only, so nothing to keep. */
    public void setRotation(float rotation) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
    }

    /**
     * The stand-in's own: the screen box of the icon when the position lies at anchorPoint, for the map's touch
     * test.
     */
    public Rect getScreenBounds(Point anchorPoint, float density) {
        float width = icon != null ? icon.getBitmap().getWidth() : DEFAULT_ICON_DP * density;
        float height = icon != null ? icon.getBitmap().getHeight() : DEFAULT_ICON_DP * density;
        int left = Math.round(anchorPoint.x - anchorU * width);
        int top = Math.round(anchorPoint.y - anchorV * height);
        return new Rect(left, top, Math.round(left + width), Math.round(top + height));
    }
}
