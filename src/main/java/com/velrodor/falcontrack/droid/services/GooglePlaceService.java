/*
 * Wraps a GoogleApiClient bound to the Places geo-data API to run place autocomplete searches and
 * to look up places by id. The owning view drives the connection: onViewResume connects and
 * onViewPause disconnects, and both searches and lookups need a connected client. search hands the
 * query to an android.widget.Filter such as GooglePlacesFilter. That filter's performFiltering
 * runs on the Filter's worker thread, blocks on the autocomplete call and copies the results into
 * PlaceInfo objects, and its publishResults delivers them to a FilterResultCallback.
 * getPlaceByIdAsync resolves one id into a frozen Place, or null, through a
 * PlaceInfoResultCallback.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Filter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GooglePlaceService  implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;
    private Context context;
    /**
     * The client is built immediately but not connected; connecting waits for onViewResume.
     */
    public GooglePlaceService(Context context)
    {
        this.context = context;

        buildApiClient();
    }

    /**
     * This object is registered for both connection and failure callbacks, so a failed connect
     * surfaces as a toast in onConnectionFailed.
     */
    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    public void onViewCreate() {

    }

    public void onViewStart() {

    }

    public void onViewResume() {
        // Both flags are checked so that a connection already in progress is not started again.
        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public void onViewPause() {
        // Only a connected client is disconnected, so pausing before any resume does nothing.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    public void onViewStop() {

    }

    public void onViewDestroy() {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        String text = String.valueOf(i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        String text = String.valueOf(connectionResult.getErrorCode());
        // The failure is only shown to the user; no reconnect is attempted here.
        Toast.makeText(context, connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * When the client is disconnected the query is dropped with a toast and a log line rather than
     * queued; when connected, the filter does the work and reports through its own callback.
     */
    public void search(Filter searchFilter, String query)
    {
        if(apiClient.isConnected()) {
            searchFilter.filter(query);
        }
        else if (!apiClient.isConnected()) {
            Toast.makeText(context, "GoogleClient not connected", Toast.LENGTH_SHORT).show();
            Log.e("GooglePlaceService", "GoogleClient not connected");
        }
    }

    /**
     * A class for storing place related information.
     */
    public static class PlaceInfo
    {
        /**
         * The full text is split at the first comma only: "Cafe Roma, 12 Main St, Springfield"
         * gives description "Cafe Roma" and placeDescription " 12 Main St, Springfield", leading
         * space kept. Text without a comma leaves placeDescription null.
         */
        public PlaceInfo(CharSequence placeId, CharSequence description)
        {
            this.placeId = placeId;

            String[] parts = description.toString().split(",", 2);

            if(parts.length > 0)
            {
                this.description = parts[0];
            }

            if(parts.length > 1)
            {
                this.placeDescription = parts[1];
            }
        }

        public CharSequence description;
        public CharSequence placeDescription;
        public CharSequence placeId;

        @Override
        public String toString(){
            // Returns only the part before the first comma.
            return description.toString();
        }
    }

    /**
     * A Filter that turns a typed query into Places autocomplete predictions, restricted by the
     * given bounds and AutocompleteFilter, and hands them to the callback on publish.
     */
    public static class GooglePlacesFilter extends Filter
    {
        private LatLngBounds bounds;
        private GooglePlaceService service;
        private FilterResultCallback callback;
        private AutocompleteFilter autocompleteFilter;

        public GooglePlacesFilter(GooglePlaceService service,
                           FilterResultCallback callback,
                           LatLngBounds bounds, AutocompleteFilter filter)
        {
            this.service = service;
            this.callback = callback;
            this.bounds = bounds;
            this.autocompleteFilter = filter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if(constraint != null)
            {
                ArrayList<PlaceInfo> predictions = getPredictions(constraint);

                if(predictions != null)
                {
                    results.values = predictions;
                    results.count = predictions.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A count of 0 always becomes a null list, so a successful query with no predictions
            // looks the same to the callback as a failure.
            if (results != null && results.count > 0) {
                // The API returned at least one result, update the data.
                callback.onFilterResult(constraint,
                        (ArrayList<PlaceInfo>) results.values);
            }
            else {
                // The API did not return any results.
                callback.onFilterResult(constraint, null);
            }
        }

        /**
         * This should be run on a background thread.
         */
        private ArrayList<PlaceInfo> getPredictions(CharSequence constraint)
        {
            // Checked again here because this runs later on the filter's worker thread, and the
            // client may have disconnected since search was called.
            if (!service.apiClient.isConnected()) {
                Log.e("", "Google API client is not connected for autocomplete query.");
                return null;
            }

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            Log.i("", "Starting autocomplete query for: " + constraint);
            // The pending result is awaited below, which blocks the calling thread for up to 60
            // seconds; that is why this must run off the main thread.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(service.apiClient, constraint.toString(),
                                    bounds, autocompleteFilter);

            // A limit of 60 seconds is set to wait for the autocomplete result,
            // at which the client will time out and cancel the request.
            AutocompletePredictionBuffer autocompletePredictions =
                    results.await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {

                // Only these three statuses produce a retry toast and an error log; any other
                // failure returns null without either.
                if (status == Status.RESULT_INTERNAL_ERROR
                        || status == Status.RESULT_DEAD_CLIENT
                        || status == Status.RESULT_TIMEOUT)
                {
                    Toast.makeText(service.context, "Retry search because of error " + status.toString(), Toast.LENGTH_SHORT).show();
                    Log.e("GooglePlaceService", "Error getting autocomplete prediction API call: " + status.toString());
                }

                // The buffer is released on the failure path as well, because it has to be
                // released whatever the status.
                autocompletePredictions.release();
                return null;
            }

            Log.i("", "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).

            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            ArrayList<PlaceInfo> resultList = new ArrayList<>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // getFullText(null) returns the text without style spans; PlaceInfo then splits it
                // into a name and a remainder.
                resultList.add(new PlaceInfo(prediction.getPlaceId(), prediction.getFullText(null)));
            }

            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();

            return resultList;
        }
    }

    /**
     * Returns at once, and the callback runs later when the result arrives; the client should be
     * connected first.
     */
    public void getPlaceByIdAsync(String placeId, PlaceInfoResultCallback callback)
    {
        Places.GeoDataApi.getPlaceById(this.apiClient, placeId)
                .setResultCallback(
                        new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(@NonNull PlaceBuffer places) {
                                Place result = null;
                                // Exactly one result is required, and zero or several leave the
                                // result null. freeze makes a copy that stays valid after the
                                // buffer is released, which is why the release can come before the
                                // callback.
                                if(places.getCount() == 1)
                                {
                                    result = places.get(0).freeze();
                                }

                                places.release();
                                callback.onPlaceResult(result);
                            }
                        });
    }

    public interface PlaceInfoResultCallback
    {
        void onPlaceResult(Place place);
    }

    public interface FilterResultCallback
    {
        void onFilterResult(CharSequence constraint, ArrayList<PlaceInfo> predictions);
    }
}
