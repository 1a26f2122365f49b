/*
 * Adds notifications about whether Google Maps is available to the platform map callbacks.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.location.IVanilaMapCallbacks;

public interface IGoogleMapCallbacks extends IVanilaMapCallbacks {
    public void onGoogleMapsAvailable();
    public void onGoogleMapsNotAvailable();
}
