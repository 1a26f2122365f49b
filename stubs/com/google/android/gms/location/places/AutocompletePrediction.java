/*
 * Stand-in for com.google.android.gms.location.places.AutocompletePrediction (Google Places API for Android): one
 * place that an autocomplete search suggests.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    String getPlaceId();

    /** The whole description, its matched parts styled with matchStyle (none when it is null). */
    CharSequence getFullText(CharacterStyle matchStyle);
}
