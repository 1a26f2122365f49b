/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps Android API): which gestures and controls a
 * map allows. The stand-in map's only gesture is the drag that pans it (a scroll gesture); it draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
