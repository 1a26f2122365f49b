/*
 * Holds the track screen's views (content area, progress overlay, info window and six floating map
 * buttons found on the activity) and renders marker icons from views. bindViews must run first,
 * because it creates the info window that attachMap binds to the map. inflateOverlay relies on
 * setActivity for the weakly held activity and on attachMap for the FrameLayout map container. The
 * static helpers take a snapshot of a view, turn it into a BitmapDescriptor and cache it on the
 * view under tag key -999, so later calls reuse the cached icon until a caller clears that tag.
 * destroy detaches listeners and references and clears the shared member placeholder.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortalia.droid.location.MarkerOptionsWrapper;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.mobile.location.IMarkerOptions;
import com.velrodor.droid.views.FloatingActionButton;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;

import java.lang.ref.WeakReference;

final class TrackMapViewHolder {
    /**
     * Held weakly so the holder does not keep the activity alive; inflateOverlay dereferences it
     * without a null check.
     */
    private WeakReference<FragmentActivity> activityRef;
    private MapMarkerInfoWindow infoWindow;
    private View contentView;
    private View mapContainer;
    private View progressView;
    private TextView progressMessage;
    private FloatingActionButton refreshButton;
    private FloatingActionButton myLocationButton;
    private FloatingActionButton trafficButton;
    private FloatingActionButton mapTypeButton;
    private FloatingActionButton directionsButton;
    private FloatingActionButton viewAllButton;

    final void bindViews(View view, View.OnClickListener clickListener, FragmentActivity activity) {
        this.contentView = view.findViewById(R.id.track_view_content);
        this.progressView = view.findViewById(R.id.action_progress);
        this.progressMessage = view.findViewById(R.id.action_progress_message);
        // The info window is built on contentView, so contentView has to be found before this
        // line.
        this.infoWindow = new MapMarkerInfoWindow(contentView);

        // The buttons come from the activity rather than from view, so they must be part of the
        // activity's layout when bindViews runs.
        refreshButton = activity.findViewById(R.id.track_map_icon_refresh);
        myLocationButton = activity.findViewById(R.id.track_map_icon_my_location);
        trafficButton = activity.findViewById(R.id.track_map_icon_traffic);
        mapTypeButton = activity.findViewById(R.id.track_map_icon_map_type);
        directionsButton = activity.findViewById(R.id.track_map_icon_directions);
        viewAllButton = activity.findViewById(R.id.track_map_icon_view_all);

        refreshButton.setOnClickListener(clickListener);
        myLocationButton.setOnClickListener(clickListener);
        trafficButton.setOnClickListener(clickListener);
        mapTypeButton.setOnClickListener(clickListener);
        directionsButton.setOnClickListener(clickListener);
        viewAllButton.setOnClickListener(clickListener);
    }

    final void setActivity(FragmentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    final void attachMap(View v, GoogleMap googleMap, HomeActivity mapHolder) {
        this.mapContainer = v;
        infoWindow.bindMap(googleMap, mapHolder);
    }

    /**
     * Adds a layout to the map container at wrap-content size and leaves it invisible; the caller
     * decides when to show it and where to place it.
     */
    final View inflateOverlay(int layoutResource) {
        View view = activityRef.get().getLayoutInflater().inflate(layoutResource, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(layoutParams);
        ((FrameLayout) mapContainer).addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Returns null, with nothing built, when there is no cached icon and the snapshot fails.
     * Otherwise it puts the icon into the params, builds, and returns the wrapped Maps options,
     * which requires markerOptions to be a MarkerOptionsWrapper.
     */
    static MarkerOptions createMarkerOptions(IMarkerOptions markerOptions, View customTextView) {
        BitmapDescriptor icon = null;
        // Only a BitmapDescriptor counts as a cache hit, so any other object stored under this key
        // forces a fresh snapshot.
        Object previousSnapshot = customTextView.getTag(-999);
        if (previousSnapshot!=null && previousSnapshot instanceof BitmapDescriptor) {
            icon = (BitmapDescriptor) customTextView.getTag(-999);
        } else {
            Bitmap snapShot = ViewUtils.getSnapshotOfInVisibleView(customTextView);
            if (snapShot!=null) {
                icon = BitmapDescriptorFactory.fromBitmap(snapShot);
                customTextView.setTag(-999, icon);
            }
        }
        if (icon!=null) {
            markerOptions.getParams().wrappedIcon = icon;
            markerOptions.build();
            return ((MarkerOptionsWrapper) markerOptions).mOptions;
        }
        return null;
    }

    /**
     * Uses the same cache-or-snapshot step as createMarkerOptions, but applies the result straight
     * to an existing marker. Callers clear the -999 tag when the view's content has changed, so
     * that a new snapshot is taken.
     */
    static void applyMarkerIcon(Marker marker, View customTextView) {
        BitmapDescriptor icon = null;
        Object previousSnapshot = customTextView.getTag(-999);
        if (previousSnapshot!=null && previousSnapshot instanceof BitmapDescriptor) {
            icon = (BitmapDescriptor) customTextView.getTag(-999);
        } else {
            Bitmap snapShot = ViewUtils.getSnapshotOfInVisibleView(customTextView);
            if (snapShot!=null) {
                icon = BitmapDescriptorFactory.fromBitmap(snapShot);
                customTextView.setTag(-999, icon);
            }
        }
        marker.setIcon(icon);
    }

    final void showProgress(boolean show) {
        // Raised in z-order first so the progress overlay draws over the content and map instead
        // of beneath them.
        progressView.bringToFront();
        ViewUtils.showProgress(show, contentView.getResources(), progressView, null);
    }

    final void setProgressMessage(String message) {
        progressMessage.setText(message);
    }

    /**
     * Only swaps the button icon to show the state; turning traffic on or off on the map happens
     * elsewhere.
     */
    final void setTrafficEnabled(boolean enabled) {
        if (enabled) {
            trafficButton.setImageResource(R.drawable.ic_traffic_black_on_24dp);
        } else {
            trafficButton.setImageResource(R.drawable.ic_traffic_black_24dp);
        }
    }

    final MapMarkerInfoWindow getInfoWindow() {
        return infoWindow;
    }

    /**
     * Nulls mapContainer, so inflateOverlay cannot be used after this without calling attachMap
     * again.
     */
    final void destroy() {
        mapContainer = null;
        infoWindow.unregisterLayoutListener();
        ViewUtils.unbindReferences(refreshButton);
        // Clearing the click listeners stops the buttons from holding the screen's listener after
        // teardown.
        myLocationButton.setOnClickListener(null);
        trafficButton.setOnClickListener(null);
        mapTypeButton.setOnClickListener(null);
        directionsButton.setOnClickListener(null);
        viewAllButton.setOnClickListener(null);
        ViewUtils.unbindReferences(progressView);
        ViewUtils.unbindReferences(progressMessage);
        ViewUtils.unbindReferences(contentView);
        // Drops the static placeholder cached by MemberMarker, which would otherwise outlive this
        // screen.
        MemberMarker.clearCachedPlaceholder();
    }
}
