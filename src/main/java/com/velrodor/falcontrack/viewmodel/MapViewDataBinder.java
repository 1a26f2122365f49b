/*
 * Draws a geo area on a map view: a bound GeoDTO is rendered either as a polygon fitted into view
 * or as a circle centred on a point. Rendering waits for both the data from onBind and a map-ready
 * callback, and whichever arrives second triggers renderMap. onCreate must run first, because it
 * sets the not-ready flag and the default zoom and registers this binder as the view's map
 * callback listener.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.domain.track.LocationModel;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.views.IMapBindableView;

public class MapViewDataBinder extends DataBinder<IMapBindableView> implements IGoogleMapCallbacks {

    /**
     * True until onMapAvailable or onMapLoaded reports the map; while it is true, onBind only
     * stores the data.
     */
    private boolean mapNotReady;
    private GeoDTO geoData;
    private float zoomLevel;
    private boolean pendingMapLoad;


    public MapViewDataBinder(IMapBindableView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        zoomLevel = 16.75f;
        mapNotReady = true;
        getView().setCallbacksListener(this);
    }

    @Override
    public boolean onBind(Object... params) {
        // params[0] must be a GeoDTO; anything else throws ClassCastException here.
        geoData = (GeoDTO) params[0];

        if (!mapNotReady)
            renderMap();

        return true;
    }

    @Override
    public void onGoogleMapsAvailable() {
        onMapAvailable();
    }

    @Override
    public void onGoogleMapsNotAvailable() {
        onMapNotAvailable();
    }

    @Override
    public void onMapNotAvailable() {

    }

    @Override
    public void onCameraMoveStarted() {

    }

    @Override
    public void onAnimationCancel() {

    }

    @Override
    public void onAnimationComplete() {

    }

    @Override
    public void onMapAvailable() {
        // Covers the case where onBind ran before the map was ready.
        mapNotReady = false;
        if (geoData != null)
            renderMap();
    }

    @Override
    public void onMapLoaded() {
        mapNotReady = false;
        if (pendingMapLoad) {
            pendingMapLoad = false;
            renderMap();
        }
    }

    @Override
    public void onCameraPositionChange(float zoomLevel) {
        // Tracks the camera zoom, but renderMap resets it to 16.75 before use, so a new render
        // does not keep the user's zoom.
        this.zoomLevel = zoomLevel;
    }

    private void renderMap() {

        // Clears earlier shapes so that a rebind replaces the drawing instead of stacking a new
        // one on top.
        getView().clearMap();
        zoomLevel = 16.75f;

        if(geoData.geo_polygon != null) {
            //geo polygon
            IGenericList<VanilaLocation> data = geoData.geo_polygon;

            ILocationApi api = mMobilePlatformFactory.getLocationApi();
            ILatLngBounds builder = api.newLatLngBounds();

            // Only a non-empty point list adds a polygon and extends the bounds; an empty list
            // still reaches the build below.
            if (data != null && data.size() > 0) {

                //add polygon
                IPolygonOptions options = LocationModel.getInstance().newPolygonOptions(data, "#00bfa5", 8.0f);
                getView().addPolygon(options);

                builder.includeAll(data);

                ILatLngBounds builder2 = api.newLatLngBounds();
                builder2.includeAll(data);

                builder2.build();
            }

            // Any exception from building the bounds or loading the view is printed and swallowed,
            // which leaves the map cleared with no camera move.
            try {
                builder.build();
                getView().loadMapWith(builder, 110);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else {
            VanilaLocation location = new VanilaLocation();
            location.latitude = geoData.geo_latitude;
            location.longitude = geoData.geo_longitude;
            // The radius travels in the accuracy field, and newCircleOptions receives it together
            // with the point.
            location.accuracy = geoData.geo_radius;

            ICircleOptions options = LocationModel.getInstance().newCircleOptions(location);
            getView().addCircle(options);
            getView().loadMapWith(location.latitude, location.longitude, zoomLevel);
        }
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String stringify() {
        return toString();
    }
}
