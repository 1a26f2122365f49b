/*
 * Stand-in for com.google.android.gms.location.places.Places (Google Places API for Android, which needs Google
 * Play services and Google's servers). GEO_DATA_API connects at once (see LocalApiClient). GeoDataApi hands its
 * searches on to the platform's android.location.Geocoder (one per application, geocoderOf, which a Robolectric
 * test feeds through ShadowGeocoder): one prediction per address found, the bounds and filter unused (Google's
 * bounds only bias a search); its place id carries the address's name, address lines and point, which
 * getPlaceById reads back into a Place. A geocoder failure answers an error status. Predictions come as a
 * ReadyResult, which may be awaited on the main thread (see there).
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocalApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocalApiClient.newApi("Places.GEO_DATA_API");

    private static final int MAX_PREDICTIONS = 5;
    private static Context geocoderContext;
    private static Geocoder geocoder;

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, final String query, LatLngBounds bounds, AutocompleteFilter filter) {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            try {
                for (Address address : geocode(geocoderOf(client.getContext()), query)) {
                    if (address.hasLatitude() && address.hasLongitude()) {
                        predictions.add(prediction(address, query));
                    }
                }
            } catch (IOException e) {
                return new ReadyResult<>(new AutocompletePredictionBuffer(
                        new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()), predictions));
            }
            return new ReadyResult<>(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions));
        }

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> places = new ArrayList<>();
            for (String placeId : placeIds) {
                Uri id = Uri.parse(placeId);
                String latitude = id.getQueryParameter("lat");
                String longitude = id.getQueryParameter("lng");
                if (latitude != null && longitude != null) {
                    places.add(new Place(id.getQueryParameter("name"), id.getQueryParameter("address"),
                            new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))));
                }
            }
            return PendingResults.immediatePendingResult(new PlaceBuffer(Status.RESULT_SUCCESS, places));
        }
    };

    private Places() {
    }

    /** The platform geocoder that the searches of this application ask. */
    public static synchronized Geocoder geocoderOf(Context context) {
        Context application = context.getApplicationContext();
        if (geocoder == null || geocoderContext != application) {
            geocoderContext = application;
            geocoder = new Geocoder(application);
        }
        return geocoder;
    }

    /** Asks in the platform's current way, answered on a listener (the host runs SDK 35). */
    private static List<Address> geocode(Geocoder geocoder, String query) throws IOException {
        final List<Address> found = new ArrayList<>();
        final String[] error = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        geocoder.getFromLocationName(query, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                answered.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                error[0] = errorMessage != null ? errorMessage : "geocoder failed";
                answered.countDown();
            }
        });
        try {
            if (!answered.await(60, TimeUnit.SECONDS)) {
                throw new IOException("geocoder timed out");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return found;
    }

    /** Named by its feature name (else its first line); the full text is the name, then the address lines. */
    private static AutocompletePrediction prediction(Address address, final String query) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.append(lines.length() > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        String name = address.getFeatureName() != null ? address.getFeatureName()
                : lines.length() > 0 ? address.getAddressLine(0) : query;
        final String fullText = lines.toString().startsWith(name) ? lines.toString()
                : lines.length() > 0 ? name + ", " + lines : name;
        final String placeId = new Uri.Builder().scheme("geocoder").authority("place")
                .appendQueryParameter("name", name)
                .appendQueryParameter("address", lines.toString())
                .appendQueryParameter("lat", String.valueOf(address.getLatitude()))
                .appendQueryParameter("lng", String.valueOf(address.getLongitude()))
                .build().toString();
        return new AutocompletePrediction() {
            @Override
            public String getPlaceId() {
                return placeId;
            }

            @Override
            public CharSequence getFullText(CharacterStyle matchStyle) {
                int match = fullText.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
                if (matchStyle == null || match < 0 || query.isEmpty()) {
                    return fullText;
                }
                SpannableString text = new SpannableString(fullText);
                text.setSpan(CharacterStyle.wrap(matchStyle), match, match + query.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return text;
            }
        };
    }
}
