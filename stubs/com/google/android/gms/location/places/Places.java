/*
 * Stand-in for com.google.android.gms.location.places.Places (Google Places API for Android, which needs Google
 * Play services and Google's servers). GEO_DATA_API connects at once (see LocalApiClient); GeoDataApi's searches
 * of Google's places can't be had here, so they come back at once, successful and empty.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocalApiClient;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;

public final class Places {
    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocalApiClient.newApi("Places.GEO_DATA_API");

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
            return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(Status.RESULT_SUCCESS,
                    Collections.<AutocompletePrediction>emptyList()));
        }

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return PendingResults.immediatePendingResult(new PlaceBuffer(Status.RESULT_SUCCESS,
                    Collections.<Place>emptyList()));
        }
    };

    private Places() {
    }
}
