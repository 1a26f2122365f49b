/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker (Google Places API for Android): its intent
 * opens the stand-in PlacePickerActivity at the centre of the given bounds.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class PlacePicker {
    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent result) {
        return PlacePickerActivity.placeFrom(result);
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        /**
         * build never throws here; the library throws GooglePlayServicesRepairableException or
         * GooglePlayServicesNotAvailableException when Google Play services needs repair or is
         * unavailable.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlacePickerActivity.class);
            if (bounds != null) {
                LatLng center = bounds.getCenter();
                intent.putExtra(PlacePickerActivity.EXTRA_LATITUDE, center.latitude)
                        .putExtra(PlacePickerActivity.EXTRA_LONGITUDE, center.longitude);
            }
            return intent;
        }
    }
}
