/*
 * Draws the user's own position on a Google map as a marker whose icon is a snapshot of an
 * inflated view: an amber-tinted balloon plus an HH:mm time label. moveToUserLocation posts each
 * update to a Handler. The first update adds the marker. Later updates move it and re-render its
 * icon only when the time label text changes. remove discards the marker so the next update
 * creates it again, and setRotation stores the rotation in the params while no marker exists.
 * Several IUserMarker methods do nothing in this implementation.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.MarkerParams;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.IUserMarker;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;

final class TrackUserMarker extends ComparableObject implements IUserMarker {
    private IMarkerOptions options;
    private IMarkerOptions previousOptions;
    private View view;
    private GoogleMap map;
    private TextView timeLabel;
    /**
     * Null until the first posted update adds it to the map, and null again after remove.
     */
    Marker marker;
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs this object, so
     * the map and view updates run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable pendingUpdate;

    TrackUserMarker(View view, IMarkerOptions markerOptions, GoogleMap map) {
        this.options = markerOptions;
        this.view = view;
        this.map = map;
        Drawable drawable = ((ImageView) view.findViewById(R.id.balloon)).getDrawable();
        ViewCompatUtil.setDrawableTintByFix(drawable, view.getContext(), R.color.amber);
        timeLabel = view.findViewById(R.id.track_user_marker_time);
    }

    @Override
    public final void moveToUserLocation(IMarkerOptions markerOptions) {
        final IMarkerOptions newOptions = markerOptions;
        handler.post(pendingUpdate = new Runnable() {
            @Override
            public void run() {
                // The outgoing options are kept so getPreviousLocation can report where the marker
                // was before this update.
                previousOptions = options;
                options = newOptions;
                // Creating the marker, the label is filled in before the view is captured as the
                // icon, so the first icon already shows the time.
                if (marker == null) {
                    timeLabel.setText(formatLocationTime());
                    MarkerOptions m = TrackMapViewHolder.createMarkerOptions(options, view);
                    marker = map.addMarker(m);
                } else if (options!=null && options.getParams()!=null) {
                    VanilaLocation latestGeoCord = options.getParams().position;
                    if (latestGeoCord != null) {
                        VanilaLocation lastGeoCord = getPreviousLocation();
                        // A null previous location, as on the first update after creation, always
                        // counts as a move; otherwise the new coordinates are compared with the
                        // marker's current LatLng.
                        boolean markerMoved = lastGeoCord==null || (!new LatLng(latestGeoCord.latitude, latestGeoCord.longitude).equals(marker.getPosition()));
                        if (markerMoved) {
                            LatLng latLng = new LatLng(latestGeoCord.latitude, latestGeoCord.longitude);
                            marker.setPosition(latLng);
                        }
                        String formattedTime = formatLocationTime();
                        String existingTime = timeLabel.getText().toString();
                        // The icon is rebuilt only when the minute-level label changes. For
                        // example, fixes at 10:41:05 and 10:41:50 both read 10:41 and keep the
                        // icon, while a fix at 10:42 clears the cached snapshot and re-renders it.
                        if (!formattedTime.equals(existingTime) && marker!=null) {
                            timeLabel.setText(formattedTime);
                            view.setTag(-999, null);
                            TrackMapViewHolder.applyMarkerIcon(marker, view);
                        }
                    }
                }
                pendingUpdate = null;
                handler.removeCallbacks(this);
            }
        });
    }

    /**
     * Formats the current position's locationTime, in epoch milliseconds, as HH:mm; it requires
     * options, its params and its position to be non-null.
     */
    private String formatLocationTime() {
        long dateTime = options.getParams().position.locationTime;
        ICalendar calendar = CalendarResolver.getInstance().newCalendar();
        calendar.setDateTimeMillis(dateTime);
        return calendar.getDateTimeLabel("HH:mm");
    }

    @Override
    public final void bindImage(AttachmentDTO image) {
        return;
    }

    @Override
    public final void moveTo(IGenericList<LocationDTO> latestGeoPoints, boolean animate) {
        return;
    }

    @Override
    public final VanilaLocation getPreviousLocation() {
        return (previousOptions==null)?null:previousOptions.getParams().position;
    }

    @Override
    public final void setTag(Object object) {
        view.setTag(object);
    }

    @Override
    public final Object getTag() {
        return null;
    }

    @Override
    public final VanilaLocation getPosition() {
        return this.options.getParams().position;
    }

    /**
     * After this the next moveToUserLocation takes the creation path and adds a new marker.
     */
    @Override
    public final void remove() {
        if (marker!=null) {
            marker.remove();
            marker = null;
        }
    }

    /**
     * Without a marker, the rotation is written into the shared params, so it is kept with the
     * options until the marker is built.
     */
    @Override
    public final void setRotation(float rotation) {
        if (marker!=null) {
            marker.setRotation(rotation);
        } else {
            options.getParams().rotation = rotation;
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        if (marker!=null) {
            marker.setVisible(visible);
        }
    }

    @Override
    public final MarkerParams getMarkerParams() {
        return options.getParams();
    }

    @Override
    public final int hashOfObject() {
        return 0;
    }

    @Override
    public final boolean isEqualsTo(IComparableObject iComparableObject) {
        return false;
    }
}
