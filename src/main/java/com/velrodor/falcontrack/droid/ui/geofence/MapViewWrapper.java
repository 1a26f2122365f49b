/*
 * Drives a MapView from a recycler row through the IMapBindableView interface, so shared binder
 * code can position the camera and draw on it. onMapReady stores the GoogleMap and registers this
 * object for load and camera events. The load, animate, map-type and add methods use that map
 * without a null check, so they assume it has arrived. A bounds animation locks gestures and keeps
 * its target in pendingUpdate until onFinish or onCancel unlocks them and notifies mapCallbacks.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.droid.collections.GenericMap;
import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.tortalia.droid.location.CircleOptionsWrapper;
import com.tortalia.droid.location.CircleWrapper;
import com.tortalia.droid.location.LatLngBoundsWrapper;
import com.tortalia.droid.location.MarkerOptionsWrapper;
import com.tortalia.droid.location.MarkerWrapper;
import com.tortalia.droid.location.PolygonOptionsWrapper;
import com.tortalia.droid.location.PolygonWrapper;
import com.tortalia.droid.location.PolylineOptionsWrapper;
import com.tortalia.droid.location.PolylineWrapper;
import com.tortalia.mobile.location.ICircle;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.IPolylineOptions;
import com.tortalia.mobile.location.IVanilaMapCallbacks;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.viewmodel.IGoogleMapCallbacks;
import com.velrodor.falcontrack.viewmodel.MapViewDataBinder;
import com.velrodor.falcontrack.views.IMapBindableView;

/**
 * A recycler view holder that hosts a MapView and forwards its lifecycle calls. It passes map
 * readiness to the data binder and camera events to mapCallbacks, and it wraps the platform types
 * behind the tortalia location interfaces.
 */
public class MapViewWrapper extends VanilaRecyclerBindableViewHolder<GeoDTO> implements
        GoogleMap.CancelableCallback, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, IMapBindableView {

    public static final String TAG = MapViewWrapper.class.getCanonicalName();
    /**
     * Target of the running animateCameraBounds animation. onCancel jumps straight to it so the
     * camera still ends on the bounds, and both onFinish and onCancel reset it to null.
     */
    private CameraUpdate pendingUpdate;

    private GoogleMap googleMap;
    private MapView mapView;
    private MapViewDataBinder dataBinder;
    private IGoogleMapCallbacks mapCallbacks;
    /**
     * Filled by addMarker, keyed by the platform Marker it created, with the tortalia options used
     * to build that marker.
     */
    private IGenericMap<Marker, IMarkerOptions> markerOptionsMap = new GenericMap<>();
    /**
     * Bound to the main looper, so delayed camera moves run on the UI thread that the Maps API
     * requires.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable most recently posted by animateCameraToLocation, kept so it can be removed
     * before it fires. It is reset to null once it runs.
     */
    private Runnable pendingRunnable;

    @Override
    protected void onCreate() {
        super.onCreate();
        // mBinder from the base holder must be a MapViewDataBinder, or this cast throws.
        dataBinder = (MapViewDataBinder)mBinder;
    }

    /**
     * Each lifecycle forwarder catches and prints any exception from the MapView instead of
     * passing it to the caller.
     */
    public void onStart() {
        try {
            mapView.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        try {
            mapView.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        try {
            mapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStop() {
        try {
            mapView.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            mapView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The MapView is destroyed before the base holder's own teardown.
        super.onDestroy();
    }

    @Override
    public void onBind(GeoDTO data, Object... params) {
        super.onBind(data, params);
        // The map is resumed on every bind, so a recycled row's map runs again for its new data.
        onResume();
    }

    @Override
    public void onCameraIdle() {
        Log.i(TAG, "onCameraIdle " + googleMap.getCameraPosition().zoom);
        // The zoom of the settled camera is reported only when callbacks have been set.
        if(mapCallbacks != null && googleMap.getCameraPosition() != null) {
            mapCallbacks.onCameraPositionChange(googleMap.getCameraPosition().zoom);
        }
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.i(TAG, "onCameraMoveCanceled");
        if(mapCallbacks != null){
            // Reports the zoom at which the interrupted move stopped.
            mapCallbacks.onCameraPositionChange(googleMap.getCameraPosition().zoom);
        }
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // A null map is reported to the binder as Maps being unavailable, and no listeners are
        // registered.
        if(googleMap == null){
            dataBinder.onGoogleMapsNotAvailable();
        } else {
            dataBinder.onGoogleMapsAvailable();
            // These listeners are registered only here, so camera and load events start only after
            // a non-null map arrives.
            googleMap.setOnMapLoadedCallback(this);
            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnCameraMoveStartedListener(this);
            googleMap.setOnCameraMoveListener(this);
            googleMap.setOnCameraMoveCanceledListener(this);
            googleMap.getUiSettings().setAllGesturesEnabled(true);
        }
    }

    @Override
    public void loadMapWith(final double latitude, final double longitude, final float zoom) {
        Log.i(TAG, "loadMapWith position");
        googleMap.moveCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    /**
     * Jumps without animation. The Maps API requires the map to have been laid out before a
     * bounds-with-padding update is applied.
     */
    @Override public void loadMapWith(ILatLngBounds bound, int padding) {
        Log.i(TAG, "loadMapWith bounds");
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                ((LatLngBoundsWrapper)bound).mBounds, padding);
        googleMap.moveCamera(cu);
    }

    @Override
    public void onFinish() {
        Log.i(TAG, "onFinish");
        // The animation reached its bounds, so no catch-up jump is needed, and the gestures locked
        // by animateCameraBounds are re-enabled. mapCallbacks is used without a null check, so it
        // must be set before a bounds animation starts.
        pendingUpdate = null;
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        mapCallbacks.onAnimationComplete();

    }

    @Override
    public void onCancel() {
        Log.i(TAG, "onCancel");
        // When the animation is interrupted, the camera moves instantly to the intended bounds so
        // it still ends there.
        if (pendingUpdate != null) {
            googleMap.moveCamera(pendingUpdate);
            pendingUpdate = null;
        }
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        mapCallbacks.onAnimationCancel();
    }

    @Override
    public void onMapLoaded() {
        if(googleMap != null) {
            dataBinder.onMapLoaded();
        }
    }

    @Override
    public void setCallbacksListener(IVanilaMapCallbacks callbacks) {
        this.mapCallbacks = (IGoogleMapCallbacks)callbacks;
    }

    @Override public void setUpMapWithType(int type) {
        googleMap.setMapType(type);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // The reason text is used only for logging; the callbacks receive no reason.
        String reasonText = "UNKNOWN_REASON";
        switch(reason) {
            case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
                reasonText = "GESTURE";
                break;
            case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION:
                reasonText = "API_ANIMATION";
                break;
            case GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION:
                reasonText = "DEVELOPER_ANIMATION";
                break;
        }
        Log.i(TAG, "onCameraMoveStarted(" + reasonText + ")");
        if (mapCallbacks != null) {
            mapCallbacks.onCameraMoveStarted();
        }
    }

    @Override
    public void animateCamera(VanilaLocation location, float zoomLevel) {
        Log.i(TAG, "animateCamera zoomLevel : " + zoomLevel);
        LatLng target = new LatLng(location.latitude, location.longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)      // Sets the center of the map to the location
                .zoom(zoomLevel)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(1)                   // Sets the tilt of the camera to 1 degree
                .build();                   // Creates a CameraPosition from the builder
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void animateCameraBounds(ILatLngBounds bound, int padding) {
        Log.i(TAG, "animateCameraBounds");
        LatLngBoundsWrapper latLngBoundsWrapper = (LatLngBoundsWrapper)bound;
        // All gestures are locked so a user touch cannot interrupt the bounds animation. Only
        // onFinish or onCancel turns them back on.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(false);
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                latLngBoundsWrapper.mBounds, padding);
        pendingUpdate = update;
        // Passing this as the callback sends completion to onFinish and interruption to onCancel.
        googleMap.animateCamera(update, this);
    }

    @Override
    public void animateCameraToLocation(final VanilaLocation location) {
        Log.i(TAG, "animateCameraToLocation");
        // Waits 1000 ms, then centres on the location at whatever zoom the camera has by then.
        // Storing the runnable lets handleAnyNativeChangesDueToAnimationCancel remove it before it
        // fires.
        handler.postDelayed(pendingRunnable = new Runnable() {
            @Override
            public void run() {
                CameraUpdate center = CameraUpdateFactory
                        .newLatLngZoom(new LatLng(location.latitude ,
                                location.longitude), googleMap.getCameraPosition().zoom);
                googleMap.animateCamera(center);
                pendingRunnable = null;
            }
        }, 1000L);
    }

    @Override public void handleAnyNativeChangesDueToAnimationCancel() {
        // If animateCameraToLocation was called twice, only the second runnable is removed,
        // because the field holds the latest one.
        handler.removeCallbacks(pendingRunnable);
    }

    @Override public void stopAnimation() {
        if(googleMap == null) {
            return;
        }
        googleMap.stopAnimation();
    }

    @Override
    public void clearMap() {
        if(googleMap != null) {
            googleMap.clear();
        }
    }

    @Override
    public IPolyline addPolyline(IPolylineOptions options) {
        // Polylines and polygons get z-index 10 before build(), so they draw above map items with
        // a lower z-index. Markers and circles keep the z-index in their own options.
        options.getParams().zIndex = 10;
        options.build();
        PolylineOptionsWrapper optionsWrapper = (PolylineOptionsWrapper)options;
        Polyline polyline = googleMap.addPolyline(optionsWrapper.mOptions);
        return new PolylineWrapper(polyline, options.getParams());
    }

    @Override
    public IPolygon addPolygon(IPolygonOptions options) {
        options.getParams().zIndex = 10;
        options.build();
        PolygonOptionsWrapper wrapper = (PolygonOptionsWrapper)options;
        Polygon uiPolygon = googleMap.addPolygon(wrapper.mOptions);
        return new PolygonWrapper(uiPolygon, options);
    }

    @Override
    public IMarker addMarker(IMarkerOptions options) {
        options.build();
        MarkerOptionsWrapper wrapper = (MarkerOptionsWrapper)options;
        Marker marker = googleMap.addMarker(wrapper.mOptions);
        // The map is keyed by the platform marker, so a Marker returned by the map can be matched
        // back to its tortalia options.
        markerOptionsMap.put(marker, options);
        return new MarkerWrapper(marker, options.getParams());
    }

    @Override
    public ICircle addCircle(ICircleOptions options) {
        options.build();
        CircleOptionsWrapper wrapper = (CircleOptionsWrapper)options;
        Circle circle = googleMap.addCircle(wrapper.mOptions);
        return new CircleWrapper(circle, options.getParams());
    }

    protected MapViewWrapper() {
        super(null);
    }
}
