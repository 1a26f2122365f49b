/*
 * Supplies device locations to an ILocationUpdateListener by combining a GoogleApiClient
 * connection, the fused location provider and a LocationFetcher helper. Mode 0 streams
 * high-accuracy fixes at the requested interval. Intervals of one minute or more enter mode 1,
 * which schedules a wake-up alarm and streams every 10 seconds until a first fix arrives. It then
 * switches to mode 2, where each later burst ends after a fix count that depends on the interval.
 * Connecting leads to onConnected, which seeds the last location and starts streaming, while
 * onControllerPause and onControllerStop tear streaming down; lastLocation, mode, listening and
 * the fix counters are shared by all these paths.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tortalia.droid.core.VanilaApplication;
import com.velrodor.falcontrack.domain.location.ILocationUpdateListener;
import com.velrodor.falcontrack.domain.location.ILocationUpdateService;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationUpdateService extends LocationCallback implements
                    GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener,
                    ILocationUpdateService
{
    protected static final String TAG = "location-updates-sample";

    private GoogleApiClient apiClient;
    private final FusedLocationProviderClient fusedLocationClient;

    private LocationRequest locationRequest;
    private boolean listening;

    /**
     * Set once the first cached fix has been passed to a listener; until then neither
     * onControllerResume nor onConnected starts streaming.
     */
    private boolean initialLocationReceived;
    private long intervalMillis;
    private long fastestIntervalMillis;
    private LocationFetcher locationHelper;
    public static final int ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE = 1000;

    private ILocationUpdateListener listener;
    Context context;
    private boolean promptForSettings;
    public LocationUpdateService(Context context)
    {
        this.context = context;
        this.initialLocationReceived = false;
        // Default pacing is one fix every 10000 ms, with a fastest rate of half that, 5000 ms.
        this.intervalMillis = 10000;
        this.fastestIntervalMillis = this.intervalMillis / 2;

        this.locationHelper = new LocationFetcher(context);

        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        buildGoogleApiClient();
    }

    @Override
    public void onControllerStart() {
        // This connects only in mode 0; the long-interval modes connect through
        // startShortIntervalUpdates on each burst.
        if (!apiClient.isConnected() && !apiClient.isConnecting() && this.mode <= 0) {
            apiClient.connect();
        }
    }

    @Override
    public void onControllerResume() {
        // Resuming restarts streaming only after a connection has delivered the first fix;
        // startLocationUpdates ignores the call if streaming is already on.
        if (apiClient.isConnected() && this.initialLocationReceived) {
            startLocationUpdates();
        }
    }

    @Override
    public void onControllerPause() {
        try
        {
            Log.i(TAG, "stopLocationUpdates");

            // listening is cleared before the listener is told, so isListening already reports
            // false inside that callback.
            listening = false;

            if(listener != null)
            {
                listener.onStoppedListeningUpdates();
            }

            if (!apiClient.isConnected()) {
                Log.i(TAG, "stopLocationUpdates ignored");
            }
            else
            {
                // Fused updates are removed only while connected, but the helper is stopped either
                // way; any exception is printed and swallowed so that callers such as
                // onControllerDestroy go on to their next step.
                this.fusedLocationClient.removeLocationUpdates(this);
            }

            this.locationHelper.stopUpdates();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onControllerStop() {
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onControllerDestroy() {
        // Tears down the connection, then resets every pacing field to the constructor defaults
        // and cancels any pending wake-up alarm, so a later updateFrequencyInterval starts from a
        // clean state.
        onControllerPause();
        onControllerStop();

        this.lastLocation = null;
        this.mode = 0;
        this.intervalMillis = 10000;
        this.fastestIntervalMillis = this.intervalMillis / 2;
        this.longIntervalMillis = 0;
        this.fixesRequired =0;
        this.fixCount = 0;
        this.listening = false;

        WakeUpApplication.cancelSystemAlarmIfAny(context);
    }

    @Override
    public void fixAGPS()
    {
    }

    @Override
    public boolean isListening() {
        return this.listening;
    }

    @Override
    public void setLocationUpdateListener(ILocationUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateFrequencyInterval(long intervalMillis) {
        Log.i(TAG, "updateFrequencyInterval");
        // Any current streaming and connection are torn down first so that the new pacing takes
        // effect on a fresh connection.
        onControllerPause();
        onControllerStop();

        // The threshold is 60000 ms. For example, 300000 ms goes to long-interval mode, while
        // 30000 ms streams every 30 s with a fastest rate of 15 s.
        if(intervalMillis >= 1*60*1000)
        {
            mode = 1;
            startLongIntervalUpdates(intervalMillis);
        }
        else
        {
            Log.i(TAG, "handleShortIntervalLocationRequest");
            mode = 0;
            // Clearing the long-interval fields keeps a burst left from earlier from affecting
            // continuous mode.
            this.fixesRequired =0;
            this.longIntervalMillis=0;
            startShortIntervalUpdates(intervalMillis);
        }
    }

    @Override
    public void enablePromptingLocationSettings(boolean prompt) {
        promptForSettings =prompt;
    }

    @Override
    public LocationDTO getCurrentLocation() {
        // Until a fix has been kept, this falls back to the helper's best known location, which
        // may itself be null.
        return this.lastLocation == null
                ? toLocationDTO(this.locationHelper.getBestLocation())
                : this.lastLocation;
    }

    private LocationDTO lastLocation;

    private static LocationDTO toLocationDTO(Location location)
    {
        if(location == null)
        {
            return null;
        }

        LocationDTO dto = new LocationDTO();
        dto.locationTime = location.getTime();
        dto.provider =location.getProvider();
        dto.latitude =location.getLatitude();
        dto.longitude =location.getLongitude();
        dto.altitude =location.getAltitude();
        dto.accuracy =location.getAccuracy();
        dto.bearing =location.getBearing();
        // Location speed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
        // becomes 36.
        final float factor = 3.6f;
        dto.speed =location.getSpeed()*factor;
        return dto;
    }

    /**
     * 0 means continuous streaming, 1 means waiting for the first fix of a long-interval request,
     * and 2 means timed bursts between alarms.
     */
    private int mode;
    private long longIntervalMillis;
    /**
     * Fixes to collect per burst beyond the first; fixCount counts them and is reset at each burst
     * start.
     */
    private int fixesRequired;
    private int fixCount;

    private void startShortIntervalUpdates(long intervalMillis)
    {
        this.intervalMillis = intervalMillis;
        this.fastestIntervalMillis = intervalMillis / 2;
        createLocationRequest();
        // createLocationRequest must run before connect, so that streaming started from
        // onConnected uses the new interval.
        apiClient.connect();
    }

    private void startLongIntervalUpdates(long intervalMillis)
    {
        Log.i(TAG, "handleLongIntervalRequest");
        listening = false;

        this.longIntervalMillis = intervalMillis;
        this.fixCount = 0;
        // For example, a 15-minute interval needs 3, 7 minutes needs 2 and 2 minutes needs 1.
        // Because a burst ends once fixCount exceeds this value, it lasts 4, 3 or 2 fixes.
        if(intervalMillis >= 10*60*1000)
        {
            this.fixesRequired = 3;
        }
        else if(intervalMillis >= 5*60*1000)
        {
            this.fixesRequired = 2;
        }
        else
        {
            this.fixesRequired = 1;
        }

        // The alarm is set one full interval from now, before the burst begins, so the time the
        // burst takes does not delay the next wake-up.
        WakeUpApplication.scheduleSystemAlarmToWakeUp(System.currentTimeMillis() + intervalMillis, context);
        // Each burst streams at a fixed 10-second pace whatever the long interval is.
        startShortIntervalUpdates(10000);
    }

    final void onTimerWakeUp()
    {
        Log.i(TAG, "onTimerWakeUp");
        // Starts the next burst with the stored long interval; the mode stays as it is, fixCount
        // restarts at 0 and the next alarm is scheduled.
        startLongIntervalUpdates(this.longIntervalMillis);
    }

    private synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // promptForSettings is still false during construction, so this first call only builds the
        // request without checking settings.
        createLocationRequest();
    }

    /**
     * Rebuilds the request from the current interval fields. When prompting is enabled, it also
     * checks the location settings and, if they can be fixed, shows the system resolution dialog
     * on the application's current activity with ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(intervalMillis);
        locationRequest.setFastestInterval(fastestIntervalMillis);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // Asks for the settings dialog to be shown every time it is needed.
        builder.setAlwaysShow(true);

        LocationSettingsRequest locationSettingsRequest = builder.build();


        if(this.promptForSettings) {
            SettingsClient client = LocationServices.getSettingsClient(context);
            client.checkLocationSettings(locationSettingsRequest)
                    .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                            try {
                                LocationSettingsResponse response = task.getResult(ApiException.class);
                                // All location settings are satisfied. The client can initialize location
                                // requests here.

                            } catch (ApiException exception) {
                                switch (exception.getStatusCode()) {
                                    // The context must be the VanilaApplication for the cast to
                                    // work; if the cast or the intent fails, the error is ignored
                                    // and streaming proceeds with the current settings.
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        // Location settings are not satisfied. But could be fixed by showing the user
                                        // a dialog.
                                        try {
                                            // Cast to a resolvable exception.
                                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                                            // Show the dialog by calling startResolutionForResult(),
                                            // and check the result in onActivityResult().
                                            resolvable.startResolutionForResult(
                                                    ((VanilaApplication) context).getCurrentActivity(),
                                                    ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE);
                                        } catch (IntentSender.SendIntentException e) {
                                            // Ignore the error.
                                        } catch (ClassCastException e) {
                                            // Ignore the error.
                                        }
                                        catch(Exception ex)
                                        {
                                            ex.printStackTrace();
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        // Location settings are not satisfied. However, we have no way to fix the
                                        // settings so we won't show the dialog.

                                        break;
                                }
                            }
                        }
                    });
        }
    }

    private void startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates");
        // The guard makes repeated calls harmless, for example when both onConnected and
        // onControllerResume try to start streaming.
        if(listening)
        {
            return;
        }

        listening = true;
        if(listener != null)
        {
            listener.onStartedListeningUpdates();
        }

        // The helper is started even without a connection; it provides the satellite count for
        // each fix and the fallback location for getCurrentLocation.
        this.locationHelper.startUpdates();

        if (apiClient.isConnected()) {
            // Looper.myLooper() delivers fixes on the calling thread's looper, and
            // onLocationResult receives them because this object is the LocationCallback.
            this.fusedLocationClient.requestLocationUpdates(locationRequest, this, Looper.myLooper());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        // The first connection seeds lastLocation from the provider's cached fix, which may be
        // null (as it is when the task fails), before streaming. Without a listener that fix is
        // not handled and streaming does not start.
        if (lastLocation == null) {
            this.fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    Log.i(TAG, "Fetching First Location and calling Callback");
                    Location location = task.isSuccessful() ? task.getResult() : null;
                    if(listener != null)
                    {
                        handleLocation(location);
                        initialLocationReceived = true;
                    }
                    if (initialLocationReceived) {
                        startLocationUpdates();
                    }
                }
            });
        } else{
            // With a location already known, streaming resumes only if an earlier connection has
            // already seeded the first fix.
            if (initialLocationReceived) {
                startLocationUpdates();
            }
        }
    }

    private void handleLocation(Location location)
    {
        Log.i(TAG, "Location Changed " + location + " for mode "+mode);

        // A null location, from a failed connection or an empty cache, reaches the listener as a
        // null DTO. The listener must already be set, because it is called here without a check.
        LocationDTO loc = toLocationDTO(location);
        if(loc != null)
        {
            loc.noOfSatellitesInFix = this.locationHelper.getUsedSatelliteCount();
        }
        // The listener chooses the location to keep: it gets the previous and new values and
        // returns the one stored as lastLocation.
        this.lastLocation = listener.onLocationUpdate(this.lastLocation, loc);

        // In mode 1 the first fix, even a cached one, ends the initial burst. listening is set
        // back to true so that the listener keeps treating the service as active while it waits
        // for the alarm.
        if(mode==1)
        {
            onControllerPause();
            onControllerStop();

            mode=2;
            listening = true;
            listener.onStartedListeningUpdates();
            Log.i(TAG, "handleLongIntervalLocationRequest - very first location completed");
        }
        else if(mode==2)
        {
            this.fixCount++;
            // With fixesRequired at 2, the third fix in a burst stops it; the counter restarts at
            // 0 and mode stays 2 until the next wake-up.
            if(fixCount > this.fixesRequired)
            {
                fixCount =0;
                onControllerPause();
                onControllerStop();
                Log.i(TAG, "handleLongIntervalLocationRequest - completed");
                mode=2;
                listening = true;
                listener.onStartedListeningUpdates();
            }
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Batched fixes are handled in order, and each can end a burst, so later fixes in the same
        // batch still reach the listener after updates are removed.
        for (Location location : locationResult.getLocations()) {
            handleLocation(location);
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        Log.i(TAG, "onLocationAvailability "+locationAvailability.isLocationAvailable());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Reconnects straight away; the resulting onConnected restarts streaming if the first fix
        // was already received.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failure reaches the listener as a null location and, in modes 1 and 2, advances the
        // burst state as a fix would.
        handleLocation(null);
    }
}
