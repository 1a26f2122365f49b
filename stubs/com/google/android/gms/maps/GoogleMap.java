/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, which needs Google Play services):
 * a map that draws nothing but keeps what is put on it (markers, circles, polygons, polylines, the camera, the
 * padding) and hands its listeners their events, those of camera moves posted to the main looper in order,
 * those of touches as they come. moveCamera sets the camera
 * at once; an animation sets it on the next turn of the main looper, unless stopAnimation or another move comes
 * first (then onCancel; onCameraMoveCanceled only for stopAnimation or a drag, where the move's reason changes,
 * not when another move of the app's takes over). A drag on the map's view pans the camera, a tap hits the
 * topmost marker under it or else the map.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    static final float MIN_ZOOM = 2f;
    /**
     * This maximum is fixed here, while in the library the maximum zoom depends on the map type
     * and the place shown, and getMaxZoomLevel reports it.
     */
    static final float MAX_ZOOM = 21f;
    private static final float TILE_DP = 256f;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Object> shapes = new ArrayList<>();
    private final Rect padding = new Rect();
    private CameraPosition camera = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM, 0f, 0f);

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    /** The animation under way: the runnable that ends it, and whom to tell. */
    private Runnable animation;
    private CancelableCallback animationCallback;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private boolean shown;

    GoogleMap(View view) {
        this.view = view;
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition target = clamp(update.resolve(this));
        stopAnimation(false);
        camera = target;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                cameraMoved();
                cameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        final CameraPosition target = clamp(update.resolve(this));
        stopAnimation(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
        });
        animationCallback = callback;
        // The animation is a single jump, with the camera set and onCameraMove fired once on the
        // next looper turn, whereas the library moves the camera over time and calls onCameraMove
        // many times along the way.
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                camera = target;
                cameraMoved();
                if (callback != null) {
                    callback.onFinish();
                }
                cameraIdle();
            }
        };
        handler.post(animation);
    }

    public void stopAnimation() {
        stopAnimation(true);
    }

    private void stopAnimation(final boolean moveCanceled) {
        if (animation == null) {
            return;
        }
        handler.removeCallbacks(animation);
        final CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveCanceled && cameraMoveCanceledListener != null) {
                    cameraMoveCanceledListener.onCameraMoveCanceled();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera, tileSize(), view.getWidth(), view.getHeight(), padding);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    /** The largest zoom at which bounds fits in the view less its padding and paddingPx on each side. */
    CameraPosition cameraFor(LatLngBounds bounds, int paddingPx) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0: the map's view has not been laid out yet.");
        }
        int width = Math.max(1, view.getWidth() - padding.left - padding.right - 2 * paddingPx);
        int height = Math.max(1, view.getHeight() - padding.top - padding.bottom - 2 * paddingPx);
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1d;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double zoom = MAX_ZOOM;
        if (east > west) {
            zoom = Math.min(zoom, log2(width / ((east - west) * tileSize())));
        }
        if (south > north) {
            zoom = Math.min(zoom, log2(height / ((south - north) * tileSize())));
        }
        LatLng center = new LatLng(Projection.latitude((north + south) / 2d), ((west + east) / 2d) * 360d - 180d);
        return new CameraPosition(center, (float) zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2d);
    }

    private double tileSize() {
        return TILE_DP * view.getResources().getDisplayMetrics().density;
    }

    private static CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        return zoom == position.zoom ? position
                : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }

    private void cameraMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void cameraMoved() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    // ---- what is on the map

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, shapes);
        shapes.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, shapes);
        shapes.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, shapes);
        shapes.add(polyline);
        return polyline;
    }

    /** Takes off every marker and shape; the camera stays. */
    public void clear() {
        markers.clear();
        shapes.clear();
    }

    // ---- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The map type, the traffic layer and the my-location layer are drawn only, so nothing to keep. */
    public void setMapType(int type) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /** Needs a location permission, as the my-location layer reads the device's position. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    // ---- listeners

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        this.cameraMoveCanceledListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    /** The stand-in has nothing to load, so the callback comes on the next turn of the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        this.mapLoadedCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && mapLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    /** The map's view as drawn (the map itself draws nothing), or null before the view has a size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // ---- touch, from the map's view

    boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (!dragging && uiSettings.isScrollGesturesEnabled() && Math.hypot(x - downX, y - downY) > slop) {
                    dragging = true;
                    stopAnimation();
                    cameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    Point centre = getProjection().toScreenLocation(camera.target);
                    LatLng target = getProjection().fromScreenLocation(
                            new Point(Math.round(centre.x + lastX - x), Math.round(centre.y + lastY - y)));
                    camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
                    cameraMoved();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    cameraIdle();
                } else {
                    tap(Math.round(x), Math.round(y));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    cameraIdle();
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** A tapped marker not consumed by the listener brings the camera to it. */
    private void tap(int x, int y) {
        Projection projection = getProjection();
        float density = view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null
                    && marker.getScreenBounds(projection.toScreenLocation(marker.getPosition()), density)
                            .contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // Unlike the library, no info window opens for the tapped marker, and the move
                    // goes through animateCamera, so it reports REASON_DEVELOPER_ANIMATION where
                    // the library reports REASON_API_ANIMATION for a marker click.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** As the map first shows, after onMapReady, its camera settles where it is: onCameraIdle, once. */
    void showFirstTime() {
        if (shown) {
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraIdle();
            }
        });
    }

    /** Drops what is still to come on the main looper, when the map's view goes. */
    void destroy() {
        handler.removeCallbacksAndMessages(null);
        animation = null;
        animationCallback = null;
    }
}
