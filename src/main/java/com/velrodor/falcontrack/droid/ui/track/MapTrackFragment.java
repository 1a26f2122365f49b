/*
 * Map screen fragment that hosts a child SupportMapFragment, draws member and user markers and
 * shapes on it, moves the camera when MapTrackController asks, and passes button, marker and map
 * clicks back to that controller. The GoogleMap arrives asynchronously: onMapReady stores it,
 * registers this fragment as camera, click and marker listener, and only then tells mapCallbacks
 * the map is available, so most map methods assume onMapReady has already run. Member markers are
 * cached in memberMarkers by MemberDTO, and the same cache is used to reuse markers, remove them
 * and match marker clicks. A bounds animation turns gestures off and keeps its target update, and
 * onFinish or onCancel turns gestures back on, with a cancel jumping straight to that target. When
 * the camera starts moving, the info window is pinned and dismissed, and when it stops or cancels
 * it is unpinned and redrawn.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.tortalia.droid.core.VanilaSupportFragment;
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
import com.velrodor.falcontrack.controllers.MapTrackController;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.viewmodel.IGoogleMapCallbacks;
import com.velrodor.falcontrack.views.IImageMarker;
import com.velrodor.falcontrack.views.IMapTrackView;
import com.velrodor.falcontrack.views.IUserMarker;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import java.util.HashMap;

public class MapTrackFragment extends VanilaSupportFragment implements View.OnClickListener,
        GoogleMap.CancelableCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        IMapTrackView {

    /**
     * The base mController cast to MapTrackController in onCreateController; it is null until
     * then, which is why the dispatch methods check it.
     */
    private MapTrackController         trackController;
    private SupportMapFragment         mapFragment;
    private GoogleMap                  googleMap;
    /**
     * Lookups depend on MemberDTO's equals and hashCode; clearMap empties this cache without
     * removing the markers from the map.
     */
    private HashMap<MemberDTO, MemberMarker> memberMarkers = new HashMap<>();
    /**
     * Created on the first addUserMarker call and reused after that.
     */
    private TrackUserMarker            userMarker;
    private TrackMapViewHolder         mapViewHelper = new TrackMapViewHolder();
    private IGoogleMapCallbacks mapCallbacks;
    /**
     * Target of the bounds animation now running, set only by animateCameraBounds; onCancel
     * applies it at once so the camera still ends on the requested bounds, and null means no such
     * animation.
     */
    private CameraUpdate               pendingCameraUpdate;
    private Handler                    handler       = new Handler();
    /**
     * The most recently posted delayed camera move; handleAnyNativeChangesDueToAnimationCancel
     * removes it from the handler, and run clears it once it has fired.
     */
    private Runnable                   pendingAnimation;

    @Override
    protected void onCreateController(String controllerClassName) {
        super.onCreateController(controllerClassName);
        trackController = (MapTrackController) mController;
    }

    public static MapTrackFragment newInstance() {
        MapTrackFragment fragment = new MapTrackFragment();
        Bundle args = new Bundle();
        // onCreateController casts the created controller to MapTrackController, so the class
        // stored here has to be that type or the cast fails.
        args.putString("ARG_CONTROLLER", MapTrackController.class.getName());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ft_map_view, container, false);
        // The map sits in a nested container, so the child manager is used; an existing map
        // fragment is reused after recreation so that a second one is not added.
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.google_map_view);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.google_map_view, mapFragment).commit();
        }
        // commit is asynchronous, but getMapAsync only delivers the map through onMapReady once it
        // is ready, so it can be requested right away.
        loadMap();
        mapViewHelper.bindViews(view, this, getActivity());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapViewHelper.setActivity(getActivity());
    }

    @Override
    public void onResume() {
        // The map is requested again unless the controller reports it is still loading, so
        // onMapReady can run more than once and re-register the listeners on the same map.
        if (!trackController.isMapLoading()) {
            loadMap();
        }
        super.onResume();
    }

    @Override
    public void showProgress(boolean flag) {
        mapViewHelper.showProgress(flag);
    }

    public void showProgressMessage(String message) {
        mapViewHelper.setProgressMessage(message);
    }

    private void loadMap() {
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        try {
            // Removes this fragment if it still sits in the home container. commitAllowingStateLoss is
            // used because this can run after state is saved, where commit() would throw. Any
            // failure is printed and teardown continues.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.home_fragment_container);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (fragment == this) {
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        mapViewHelper.destroy();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.track_map_icon_refresh) {
            trackController.onRefreshButtonClick();
        } else if (view.getId() == R.id.track_map_icon_my_location) {
            trackController.onMyLocationButtonClick();
        } else if (view.getId() == R.id.track_map_icon_traffic) {
            trackController.onTrafficButtonClick();
        } else if (view.getId() == R.id.track_map_icon_directions) {
            // A null member goes to the controller here, whereas dispatchNavigateToIconClick
            // passes the member whose icon was clicked.
            trackController.onShowDirectionsButtonClick(null);
        } else if (view.getId() == R.id.track_map_icon_map_type) {
            trackController.onSwitchMapTypeButtonClick();
        } else if (view.getId() == R.id.track_map_icon_view_all) {
            trackController.onViewAllButtonClick();
        }
    }

    @Override
    public IImageMarker addNewOrCachedMemberMarker(TrackMemberModel memberModel) {
        // When a marker for this member is already cached, it is returned as is and the new
        // memberModel is not passed to it; only a first call inflates the overlay view and creates
        // the marker.
        MemberMarker marker = memberMarkers.get(memberModel.member);
        if (marker == null) {
            View view = mapViewHelper.inflateOverlay(R.layout.track_marker_member);
            marker = new MemberMarker(view, memberModel, googleMap);
            memberMarkers.put(memberModel.member, marker);
        }
        return marker;
    }

    @Override
    public IUserMarker addUserMarker(IMarkerOptions options) {
        // The options are only used the first time; later calls ignore them and return the same
        // marker.
        if (userMarker == null) {
            View view = mapViewHelper.inflateOverlay(R.layout.track_marker_user);
            userMarker = new TrackUserMarker(view, options, googleMap);
        }
        return userMarker;
    }

    @Override
    public void animateCameraBoundsToSingleMarker(VanilaLocation location, boolean forceChange, int padding) {
        System.out.println("AnimateCameraDebug : animateCameraBoundsToSingleMarker");
        // With forceChange true, null is passed instead of the visible bounds, so the result
        // depends on the location alone; otherwise the current visible region is passed too, and
        // how the two combine is decided inside MapUtils.createBoundsWithMinDiagonal.
        LatLngBounds bounds = MapUtils.createBoundsWithMinDiagonal(location, 
                forceChange ? null : googleMap.getProjection().getVisibleRegion().latLngBounds);
        LatLngBoundsWrapper wrapper = new LatLngBoundsWrapper();
        wrapper.mBounds = bounds;
        animateCameraBounds(wrapper, padding);
    }

    @Override
    public void setCallbacksListener(IVanilaMapCallbacks mapCallbacks) {
        // Only IGoogleMapCallbacks implementations are accepted; any other IVanilaMapCallbacks
        // fails this cast with a ClassCastException.
        this.mapCallbacks = (IGoogleMapCallbacks)mapCallbacks;
    }

    @Override
    public void setDataModel(TrackMemberModel model) {

    }

    @Override
    public void notifyTrackModelRefreshComplete() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // If no map is delivered, the callbacks hear it is unavailable and the googleMap field
        // keeps its earlier value.
        if (googleMap == null) {
            mapCallbacks.onGoogleMapsNotAvailable();
            return;
        }
        this.googleMap = googleMap;
        // The cast means this fragment must be hosted by HomeActivity when the map becomes ready.
        mapViewHelper.attachMap(mapFragment.getView(), this.googleMap, (HomeActivity)getActivity());
        this.googleMap.setTrafficEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraMoveListener(this);
        this.googleMap.setOnCameraMoveCanceledListener(this);
        this.googleMap.setOnMapClickListener(this);
        this.googleMap.setOnMarkerClickListener(this);
        // Converts 16 dp to pixels; at a density of 2.0 that gives 32 px on every side, and this
        // padding also moves the camera centre and the area that bounds animations fit into.
        int px = (int)(16 * getResources().getDisplayMetrics().density);
        this.googleMap.setPadding(px, px, px, px);
        // Called last, so callbacks that draw or move the camera find the listeners and padding
        // already in place.
        mapCallbacks.onGoogleMapsAvailable();
    }

    @Override
    public void setUpMapWithType(int mapType) {
        this.googleMap.setMapType(mapType);
    }

    @Override
    public void moveCamera(VanilaLocation location) {
        LatLng latLng = new LatLng(location.latitude, location.longitude);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void showGoogleNavigationView(VanilaLocation location) {
        // The google.navigation URI asks for turn-by-turn navigation to the coordinates, and
        // setPackage limits the intent to the Google Maps app, so startActivity throws
        // ActivityNotFoundException if that app is missing.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + location.latitude + "," + location.longitude);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    @Override
    public void dispatchMemberClick(MemberDTO member) {
        trackController.onMemberClick(member);
    }

    @Override
    public void dispatchNavigateToIconClick(MemberDTO member) {
        trackController.onShowDirectionsButtonClick(member);
    }

    @Override
    public void dispatchModelChange() {
        if (trackController != null) {
            trackController.onModelChange();
        }
    }

    @Override
    public void dispatchMemberAttachmentChange(MemberDTO memberDTO) {
        if (trackController != null) {
            trackController.onMemberAttachmentChange(memberDTO);
        }
    }

    @Override
    public void dispatchHideInfoWindowIfOpen() {
        if (mapViewHelper.getInfoWindow() != null) {
            mapViewHelper.getInfoWindow().clearSelection();
        }
    }

    @Override
    public void dispatchUserStartedTracking() {
        if (trackController != null) {
            trackController.onUserStartedBeaming();
        }
    }

    @Override
    public void dispatchUserStoppedTracking() {
        if (trackController != null) {
            trackController.onUserStoppedBeaming();
        }
    }

    @Override
    public void showInfoWindowFor(IImageMarker marker) {
        MapMarkerInfoWindow infoWindow = mapViewHelper.getInfoWindow();
        // Only MemberMarker instances can be shown, and the info window must already exist.
        MemberMarker memberMarker = (MemberMarker) marker;
        getActivity();
        infoWindow.showForMarker(memberMarker);
    }

    @Override
    public void removeMarker(IImageMarker memberMarker) {
        // The marker's tag must be the TrackMemberModel it was made from, because its member is
        // the cache key; the cache entry is dropped before the map object is removed.
        memberMarkers.remove(((TrackMemberModel)memberMarker.getTag()).member);
        memberMarker.remove();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public boolean isLocationInProjection(VanilaLocation location) {
        return googleMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(location.latitude, location.longitude));
    }

    @Override
    public void showTraffic(boolean flag) {
        // Keeps the map's traffic layer and the traffic button state in step.
        googleMap.setTrafficEnabled(flag);
        mapViewHelper.setTrafficEnabled(flag);
    }

    @Override
    public void animateCamera(VanilaLocation location, float zoom) {
        System.out.println("AnimateCameraDebug : animateCamera");
        LatLng latlng = new LatLng(location.latitude, location.longitude);
        // Resets the bearing to north and sets a tilt of 1 degree along with the target and zoom.
        CameraPosition camPos = new CameraPosition.Builder().target(latlng).zoom(zoom).bearing(0).tilt(1).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    @Override
    public void animateCameraBounds(ILatLngBounds bounds, int padding) {
        System.out.println("AnimateCameraDebug : animateCameraBounds");
        LatLngBoundsWrapper wrapper = (LatLngBoundsWrapper)bounds;
        try {
            // Gestures stay off while the bounds animation runs, so a touch cannot cut it short.
            // onFinish or onCancel turns them back on, since this is passed as the
            // CancelableCallback.
            // newLatLngBounds with padding throws if the map has not been laid out yet; that is
            // caught and printed below.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(wrapper.mBounds, padding);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            // Stored before animateCamera so that onCancel can apply it however quickly the
            // animation is cancelled.
            pendingCameraUpdate = update;
            googleMap.animateCamera(update, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void animateCameraToLocation(final VanilaLocation location) {
        System.out.println("AnimateCameraDebug : animateCameraToLocation");
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                // The zoom is read when the runnable runs, one second after posting, so the move
                // keeps whatever zoom the camera has then and changes only latitude and longitude.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), googleMap.getCameraPosition().zoom);
                googleMap.animateCamera(update);
                pendingAnimation = null;
            }
        };
        // Runs after 1000 ms unless handleAnyNativeChangesDueToAnimationCancel removes it first.
        handler.postDelayed(pendingAnimation, 1000);
    }

    @Override
    public void handleAnyNativeChangesDueToAnimationCancel() {
        handler.removeCallbacks(pendingAnimation);
    }

    @Override
    public void onFinish() {
        // Called when the bounds animation completes; it turns gestures back on and tells the
        // callbacks the animation is done.
        pendingCameraUpdate = null;
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        mapCallbacks.onAnimationComplete();
    }

    @Override
    public void onCancel() {
        // Only animateCameraBounds passes this fragment as the CancelableCallback, so this block
        // jumps to the interrupted bounds target instead of leaving the camera part of the way
        // there.
        if (this.pendingCameraUpdate != null) {
            googleMap.moveCamera(this.pendingCameraUpdate);
            pendingCameraUpdate = null;
        }
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        mapCallbacks.onAnimationCancel();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        String cause = "UNKNOWN_REASON";
        // The reason is turned into a label only for the log line.
        switch (reason) {
            case GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION:
                cause = "API_ANIMATION";
                break;
            case GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION:
                cause = "DEVELOPER_ANIMATION";
                break;
            case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
                cause = "GESTURE";
                break;
        }

        Log.i("MapTrackFragment", "onCameraMoveStarted("+cause+") zoom level = "+ googleMap.getCameraPosition().zoom);
        MapMarkerInfoWindow infoWindow = mapViewHelper.getInfoWindow();
        // The pinned flag marks a window that was hidden only because of the camera move;
        // onCameraIdle and onCameraMoveCanceled look for it, clear it and redraw the window at the
        // new position.
        if (infoWindow != null && infoWindow.isShowing()) {
            infoWindow.setPinned(true);
            infoWindow.dismiss();
        }
        mapCallbacks.onCameraMoveStarted();
    }

    @Override
    public void onCameraMoveCanceled() {
        Log.i("MapTrackFragment", "onCameraMoveCancelled");
        if (mapCallbacks != null) {
            // The zoom is reported both here and in onCameraIdle, so the callbacks get the final
            // zoom however the move ends.
            mapCallbacks.onCameraPositionChange(googleMap.getCameraPosition().zoom);
        }
        MapMarkerInfoWindow infoWindow = mapViewHelper.getInfoWindow();
        if (infoWindow != null) {
            if (infoWindow.isPinned()) {
                infoWindow.setPinned(false);
                infoWindow.redraw();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        Log.i("MapTrackFragment", "onCameraIdle zoom level = "+ googleMap.getCameraPosition().zoom);
        Log.i("MapTrackFragment", "reshow");
        if (mapCallbacks != null) {
            mapCallbacks.onCameraPositionChange(googleMap.getCameraPosition().zoom);
        }
        MapMarkerInfoWindow infoWindow = mapViewHelper.getInfoWindow();
        if (infoWindow != null) {
            if (infoWindow.isPinned()) {
                infoWindow.setPinned(false);
                infoWindow.redraw();
            }
        }
    }

    @Override
    public void onMapLoaded() {
        if (mapCallbacks != null) {
            mapCallbacks.onMapLoaded();
        }
    }

    @Override
    public void stopAnimation() {
        // Without a map there is nothing to stop, and the call is ignored.
        if (googleMap == null) {
            return;
        }
        googleMap.stopAnimation();
    }

    @Override
    public void clearMap() {
        // Only the cache is emptied here; markers already on the map stay on it unless something
        // else clears the map.
        memberMarkers.clear();
        if (googleMap == null) {
            return;
        }
        // Registers this fragment as the map-loaded callback so that onMapLoaded passes the next
        // load event on to mapCallbacks.
        googleMap.setOnMapLoadedCallback(this);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Walks the cached member markers and compares their underlying Google markers; returning
        // true consumes the click so the map's default centring and info window do not happen, and
        // false for any other marker, such as the user marker, leaves that default in place.
        for (MemberMarker memberMarker: memberMarkers.values()) {
            if (memberMarker.marker.equals(marker)) {
                trackController.onMarkerClick(memberMarker);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        trackController.onMapClick();
        mapViewHelper.getInfoWindow().clearSelection();
    }

    @Override
    public IPolygon addPolygon(IPolygonOptions options) {
        // The z-index is raised to 10 before build, so polygons and polylines draw above overlays
        // left at the default z-index of 0; build must run before mOptions is read.
        options.getParams().zIndex = 10;
        options.build();
        PolygonOptionsWrapper wrapper = (PolygonOptionsWrapper) options;
        Polygon poly = googleMap.addPolygon(wrapper.mOptions);
        return new PolygonWrapper(poly, options);
    }

    @Override
    public IPolyline addPolyline(IPolylineOptions options) {
        options.getParams().zIndex = 10;
        options.build();
        PolylineOptionsWrapper wrapper = (PolylineOptionsWrapper) options;
        Polyline polyline = googleMap.addPolyline(wrapper.mOptions);
        return new PolylineWrapper(polyline, options.getParams());
    }

    @Override
    public IMarker addMarker(IMarkerOptions options) {
        // build fills mOptions from the params, which is why it runs before the wrapper's options
        // are handed to the map; the same order holds for circles.
        options.build();
        MarkerOptionsWrapper wrapper = (MarkerOptionsWrapper)options;
        Marker m = googleMap.addMarker(wrapper.mOptions);
        return new MarkerWrapper(m, options.getParams());
    }

    @Override
    public ICircle addCircle(ICircleOptions options) {
        options.build();
        CircleOptionsWrapper wrapper = (CircleOptionsWrapper)options;
        Circle circle = googleMap.addCircle(wrapper.mOptions);
        return new CircleWrapper(circle, options.getParams());
    }

    @Override
    public void showNoDataLabelAndHideList() {

    }

    @Override
    public void setNoDataLabel(String label) {

    }

    @Override
    public void hideNoDataLabelAndShowMap() {

    }

    public void dispatchForceRefresh() {
        // Triggers the same controller path as the refresh button.
        trackController.onRefreshButtonClick();
    }
}
