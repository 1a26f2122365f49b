/*
 * Shows a map and, once it is ready, fires one directions request between two fixed coordinates.
 * onCreate asks the map fragment for its map asynchronously. onMapReady stores the map, hands
 * PermissionUtils an operation that turns on the my-location layer, and posts a runnable. That
 * runnable builds the directions endpoint from the two points and the maps key, clears pending
 * read requests from the sync adapter and passes the endpoint to the DirectionsGateway.
 */
package com.velrodor.falcontrack.droid.ui;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.tortalia.droid.util.PermissionUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.rx.Observer;
import com.tortalia.mobile.rx.Operation;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.gateways.DirectionsGateway;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.util.NetRequestQueueUtils;

public class DirectionsTestActivity extends FragmentActivity implements OnMapReadyCallback{

    private static final String TAG = DirectionsTestActivity.class.getSimpleName();

    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; the permission operation reads it, so it is assigned before
     * checkPermission is called.
     */
    private GoogleMap map;

    static String getTag(){
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_directions);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Enabling the my-location layer without the location permission raises SecurityException,
        // which is caught so the observer is still completed.
        PermissionUtils.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, this, new Operation<Object, Object>() {
            @Override
            public Operation<Object, Object> perform(Observer<Object, Object> observer, Object[] arg) {
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    // the failure is read but not reported
                    getTag();
                    e.getMessage();
                }

                if (observer != null) {
                    observer.complete(null);
                }

                return null;
            }
        });

        // The Handler uses the looper of the thread running onMapReady, and the 1 ms delay lets
        // this callback return before the request is built.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                LocationDTO source = new LocationDTO();
                source.latitude = 13.616822d;
                source.longitude = 79.363784d;

                LocationDTO destination = new LocationDTO();
                destination.latitude = 13.640567d;
                destination.longitude = 79.419541d;

                String endPoint = LocationUtil.getDirectionEndpoint(source, destination, getResources().getString(R.string.google_maps_key));

                boolean isDebug = MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
                if(isDebug){
                    System.out.println("ENDPOINT - " + endPoint);
                }

                ISyncAdapter syncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();
                NetRequestQueueUtils.removeReadRequests(syncAdapter);

                // The cast expects the gateway registered under CLASS_NAME to be a
                // DirectionsGateway; any other type throws ClassCastException.
                DirectionsGateway gateway = (DirectionsGateway) syncAdapter.getSyncGateway(DirectionsGateway.CLASS_NAME);
                gateway.fireReadDirectionRequest(endPoint);
            }
        }, 1);

    }
}
