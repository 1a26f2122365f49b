/*
 * Keeps one tracked member's marker, accuracy circle and track polyline on a Google Map, along
 * with the inflated view (avatar and time label) that the marker icon is drawn from. Calls to
 * moveTo are queued behind an atomic busy flag. The first request runs bindDataModel at once,
 * later ones wait in pendingMoves, and onAnimationComplete either takes the next one or clears
 * busy. If no marker exists yet, bindDataModel posts an AddMarkerRunnable to the handler.
 * Otherwise it moves the marker, either through MapUtils.animateMarker with this object as
 * listener or by setting positions directly. onDestroy cancels posted runnables before removing
 * the map objects.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.tortalia.core.IDateTimeUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.location.PolylineWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.MarkerParams;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.droid.widget.CircularImageView;
import com.velrodor.droid.widget.LetterTileProvider;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.droid.util.MarkerAnimator;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.falcontrack.views.IImageMarker;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.util.IImageStub;
import com.velrodor.messenger.util.ImageBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Equality and hashCode depend only on the member model, so two markers for the same member
 * compare equal.
 */
final class MemberMarker extends VanilaBindableViewHolder implements MarkerAnimator.IDeltaLatLngChangeListener, IImageMarker, IImageStub
{
    View view;
    /**
     * The current options, taken from the MoveRequest being applied; AddMarkerRunnable builds the
     * marker from them.
     */
    IMarkerOptions markerOptions;
    ICircleOptions circleOptions;
    /**
     * The options from the request before the current one; getPreviousLocation reads them to tell
     * which new locations actually moved.
     */
    private IMarkerOptions previousMarkerOptions;
    /**
     * The last rotation given to a live marker; AddMarkerRunnable reapplies it after the marker is
     * recreated.
     */
    float rotation;
    Marker marker;
    Circle accuracyCircle;
    private IPolyline polyline;
    /**
     * True when state was 0 before the latest bind, meaning the first bind or a bind after the
     * avatar image changed. It controls image binding in AddMarkerRunnable and the tag reset in
     * remove.
     */
    boolean isNewlyBound = true;
    /**
     * 1 once bindDataModel has run; the image change listener sets it back to 0.
     */
    private int state;
    private int previousState;
    MapMarkerInfoWindow infoWindow;
    ImageView avatarView;
    TextView timeView;
    TrackMemberModel member;
    GoogleMap map;

    /**
     * Shared by every MemberMarker and loaded once; clearCachedPlaceholder drops it.
     */
    private static Drawable defaultPlaceholder;
    private Drawable placeholderDrawable;

    /**
     * FIFO queue of moves that arrive while busy; onAnimationComplete takes items from index 0.
     */
    private CopyOnWriteArrayList<MoveRequest> pendingMoves;
    Handler handler;
    Runnable addMarkerRunnable;
    private Runnable placeholderRunnable;
    private AtomicBoolean busy;

    MemberMarker(View itemView, TrackMemberModel memberModel, GoogleMap map)
    {
        super(itemView, null);
        this.view = itemView;
        this.avatarView = (ImageView)  itemView.findViewById(R.id.track_kid_marker_view);
        this.timeView = (TextView) itemView.findViewById(R.id.track_marker_time);
        this.map = map;
        this.member = memberModel;
        this.previousState = 0;
        this.state = 0;
        pendingMoves = new CopyOnWriteArrayList<>();
        busy = new AtomicBoolean(false);
        // A Handler made with no arguments posts to the looper of the constructing thread, so both
        // runnables run on that thread.
        handler = new Handler();
        // Tints the balloon amber and builds the placeholder drawable on the handler's next pass,
        // not inside the constructor.
        placeholderRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                final View itemView = MemberMarker.this.view;
                final ImageView view = (ImageView)itemView.findViewById(R.id.balloon);
                Drawable drawable = view.getDrawable();
                Context context = itemView.getContext();
                ViewCompatUtil.setDrawableTintByFix(drawable, context, R.color.amber);
                MemberMarker.this.loadPlaceHolderImage(null, MemberMarker.this.getImagePlaceHolderText(), "jpg", -1);
                // Clearing the reference tells onDestroy there is nothing left to cancel.
                placeholderRunnable = null;
                handler.removeCallbacks(this);
            }
        };
        handler.post(placeholderRunnable);
    }


    @Override
    public void moveTo(IGenericList<LocationDTO> locations, boolean animate)
    {
        // Each request captures the member's marker and circle options at call time, so a queued
        // move is replayed with the options it arrived with.
        if(busy.get())
        {
            pendingMoves.add(new MoveRequest(locations, animate, member.getCurrentMarkerOptions(), member.getAccuracyCircleOptions()));
        }
        else
        {
            busy.set(true);
            bindDataModel(new MoveRequest(locations, animate, member.getCurrentMarkerOptions(), member.getAccuracyCircleOptions()));
        }
    }

    /**
     * Stores the request's options as current, makes the old current options the previous ones,
     * and then creates or moves the marker. On every path that does not post AddMarkerRunnable or
     * start an animation, it ends in onAnimationComplete so the queue keeps draining.
     */
    private void bindDataModel(MoveRequest request)
    {
        final IMarkerOptions oldOptions = this.markerOptions;

        IMarkerOptions options = request.markerOptions;
        ICircleOptions circleOptions = request.circleOptions;
        IPolyline newPolyline = this.member.getPolyline();

        this.setVariables(oldOptions, options, circleOptions, newPolyline);

        final IGenericList<LocationDTO> locations = request.locations;
        final IPolyline polyline = this.member.getPolyline();

        
        final boolean animate = request.animate;

        // Example: on the first bind state goes from 0 to 1, so isNewlyBound is true. On the next
        // bind it is 1 to 1, so it is false, unless the image listener has reset state to 0 in
        // between.
        this.previousState = this.state;
        this.state = 1;
        isNewlyBound = previousState != state;

        // Creation is deferred to the handler. busy stays set until AddMarkerRunnable calls
        // onAnimationComplete.
        if(marker == null)
        {
            addMarkerRunnable = new AddMarkerRunnable(this);
            handler.post(addMarkerRunnable);
            return;
        }

        if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
        {
            System.out.println("TrackDebug : bindDataModel updating marker.. " + member.member.member_display_name);
        }
        if(this.markerOptions != null)
        {
            GenericList<LocationDTO> movedLocations = new GenericList<>();
            boolean moved = collectMovedLocations(locations, movedLocations);
            // The text is compared first because updateTimeText rebuilds the marker icon, which is
            // wasted work when the label is unchanged.
            if(!formatTimeLabel().equals(timeView.getText().toString()))
            {
                updateTimeText();
            }

            if(moved)
            {
                // Without a target position the move cannot be applied. It is counted as finished
                // so that queued requests still run.
                if(this.markerOptions == null || this.markerOptions.getParams() == null || this.markerOptions.getParams().position == null)
                {
                    onAnimationComplete();
                    return;
                }

                VanilaLocation newLocation = this.markerOptions.getParams().position;
                LatLng newPosition = new LatLng(newLocation.latitude, newLocation.longitude);

                // On this path onAnimationComplete is not called here; this object is passed to
                // animateMarker as the listener, and the queue advances through that callback.
                if(movedLocations.size() > 0 && animate)
                {
                    MapUtils.animateMarker(this.member.member.member_uuid, this.marker, movedLocations, newPosition, polyline, this.accuracyCircle, this);
                    return;
                }

                // This is a jump with no animation, for example on the first bind, where
                // collectMovedLocations returns true with an empty list.
                this.marker.setPosition(newPosition);
                accuracyCircle.setCenter(newPosition);
                if(polyline != null)
                {
                    Polyline mapPolyline = ((PolylineWrapper) polyline).mPolyline;
                    List<LatLng> points = mapPolyline.getPoints();
                    // LatLng equality is exact. Example: with points [A, B], a new position C
                    // gives [A, B, C], and a new position equal to B leaves the line as it is.
                    if(!points.contains(newPosition))
                    {
                        points.add(newPosition);
                        mapPolyline.setPoints(points);
                    }
                }

                if(infoWindow != null)
                {
                    infoWindow.updatePosition(newPosition);
                }

                onAnimationComplete();
            }
            else
            {
                onAnimationComplete();
            }
        }
        else
        {
            onAnimationComplete();
        }

    }

    /**
     * Does nothing without a marker, because the new label only reaches the map when the icon is
     * reapplied to an existing marker.
     */
    private void updateTimeText()
    {
        if(marker == null) return;
        String text = formatTimeLabel();
        timeView.setText(text);
        // Resets the view's tag under key -999 before the icon is reapplied from the view.
        view.setTag(-999 /*invalidate*/, null);
        TrackMapViewHolder.applyMarkerIcon(marker, view);
        if(infoWindow != null)
        {
            infoWindow.refresh();
        }
    }

    private void setVariables(IMarkerOptions oldOptions, IMarkerOptions newMarkerOptions, ICircleOptions newCircleOptions, IPolyline newPolyline)
    {
        this.previousMarkerOptions = oldOptions;
        this.markerOptions = newMarkerOptions;
        this.circleOptions = newCircleOptions;
        this.polyline = newPolyline;
    }

    @Override
    public VanilaLocation getPreviousLocation()
    {
        // Returns null until the second bind, because the first bind stores the initially null
        // markerOptions as the previous options.
        return previousMarkerOptions == null ? null : previousMarkerOptions.getParams().position;
    }

    @Override
    public Object getTag()
    {
        return mTag;
    }

    /**
     * Example with a past-days time 30 hours old: diffInDays is 108,000,000 / 86,400,000 = 1, so
     * the label uses day resolution. At 10 days old within the same month it uses week resolution,
     * at 40 days the date-only form, and at 400 days year resolution. The result is then
     * shortened, so "3 days ago" becomes "3d ago", and lowercased, so "yesterday" becomes "1d
     * ago".
     */
    final String formatTimeLabel()
    {
        long time = markerOptions.getParams().position.locationTime;

        if(member.isPastDaysMessage(time))
        {
            ICalendar today = CalendarResolver.getInstance().newCalendar();
            ICalendar tracked = CalendarResolver.getInstance().newCalendar(time);

            // Integer division truncates, so any gap under 24 hours gives 0 even across midnight.
            long diffInDays = (today.getDateTimeMillis() - tracked.getDateTimeMillis()) / (24 * 3600 * 1000);

            IDateTimeUtils utils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getDateTimeUtils();
            String timelabel;
            if(diffInDays == 0)
            {
                timelabel = utils.getRelativeTimeSpanString(tracked.getDateTimeMillis(), today.getDateTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            }
            else if(diffInDays < 7)
            {
                timelabel = utils.getRelativeTimeSpanString(tracked.getDateTimeMillis(), today.getDateTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            }
            else if(tracked.getMonth() == today.getMonth() && diffInDays < 31)
            {
                timelabel = utils.getRelativeTimeSpanString(tracked.getDateTimeMillis(), today.getDateTimeMillis(), DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            }
            else if(diffInDays < 365 || (diffInDays == 366 && tracked.getYear() % 4 == 0))
            {
                timelabel = utils.getRelativeTimeSpanString(tracked.getDateTimeMillis(), false);
            }
            else
            {
                timelabel = utils.getRelativeTimeSpanString(tracked.getDateTimeMillis(), today.getDateTimeMillis(), DateUtils.YEAR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            }

            return timelabel.replace(" days ", "d ").replace(" hr. ", "hr ").replace(" min. " , "min ").replace(" wk. ", "wk ").toLowerCase().replace("yesterday", "1d ago");
        }
        else
        {
            // When isPastDaysMessage is false the label is the clock time, for example 14:05.
            ICalendar calendar = CalendarResolver.getInstance().newCalendar();
            calendar.setDateTimeMillis(time);

            return calendar.getDateTimeLabel("HH:mm");
        }
    }



    @Override
    public VanilaLocation getPosition()
    {
        // With an info window and a marker, the info window's anchor is returned instead of the
        // raw position. That new location carries only latitude and longitude.
        if(infoWindow == null || marker == null)
        {
            return markerOptions.getParams().position;
        }
        LatLng pos = infoWindow.getInfoWindowAnchor(this);
        VanilaLocation location = new VanilaLocation();
        location.latitude = pos.latitude;
        location.longitude = pos.longitude;
        return location;
    }

    @Override
    public void setTag(Object tag)
    {
        this.mTag = tag;
    }

    @Override
    public void remove()
    {
        if(marker != null)
        {
            this.marker.remove();
            // accuracyCircle is expected whenever marker is set, because AddMarkerRunnable creates
            // both together.
            this.accuracyCircle.remove();
            if(this.polyline != null)
            {
                this.polyline.remove();
            }
            this.accuracyCircle = null;
            this.marker = null;
            this.polyline = null;
            if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            {
                System.out.println("TrackDebug : bindDataModel removing marker : " + member.member.member_display_name);
            }
            if(infoWindow != null)
            {
                infoWindow.clearSelection();
            }
        }
        // Resets the -999 view tag on a new bind, so the icon is taken from the view again when
        // the marker is rebuilt.
        if(isNewlyBound)
        {
            view.setTag(-999, null);
        }
    }

    @Override
    public void setRotation(float rotation)
    {
        if(this.marker != null)
        {
            this.rotation = rotation;
            if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            {
                System.out.println("MemberMarker#rotated" + rotation + " for " + this.member.member.member_display_name);
            }
            this.marker.setRotation(rotation);
        }
        else
        {
            // With no marker yet, the rotation goes into the options params that AddMarkerRunnable
            // builds the marker from.
            this.markerOptions.getParams().rotation = rotation;
        }
    }

    @Override
    public MarkerParams getMarkerParams()
    {
        return this.markerOptions.getParams();
    }

    /**
     * Adds to movedLocations each location that is not geographically the same as the previous
     * position. Example: with previous P, the chunk [P, Q, R] yields [Q, R] and true, while [P]
     * yields false. With no previous position it returns true and adds nothing.
     */
    private boolean collectMovedLocations(IGenericList<LocationDTO> locations, GenericList<LocationDTO> movedLocations)
    {
        VanilaLocation previousLoc = getPreviousLocation();
        System.out.println("AnimateMarker : membermarker chunk size " + locations.size());
        if(previousLoc != null)
        {
            for(LocationDTO location : locations)
            {
                if(!LocationUtil.areGeographicallySame(location, previousLoc))
                {
                    movedLocations.add(location);
                }
            }
            System.out.println("AnimateMarker : inside marker same location detected ? " + (movedLocations.size() == 0));
            return movedLocations.size() > 0;
        }
        return true;
    }

    @Override
    public void setVisible(boolean visible)
    {
        // The circle and polyline are toggled together with the marker, and only when a marker
        // exists.
        if(this.marker != null)
        {
            this.marker.setVisible(visible);
            this.accuracyCircle.setVisible(visible);
            if(this.polyline != null)
            {
                ((PolylineWrapper) this.polyline).mPolyline.setVisible(visible);
            }
        }
    }

    final void clearCallback()
    {
        this.infoWindow = null;
    }

    /**
     * The info window receives position updates from bindDataModel and onDeltaChange, and remove
     * clears its selection.
     */
    final void setCallback(MapMarkerInfoWindow infoWindow)
    {
        this.infoWindow = infoWindow;
    }


    @Override
    public void bindImage(AttachmentDTO attachmentDTO)
    {
        ((CircularImageView)avatarView).setImageChangeListener(new CircularImageView.ImageChangeListener()
        {
            @Override
            public void onImageChanged(ImageView iv, Drawable newDrawable)
            {
                state = 0;
                if(newDrawable instanceof TransitionDrawable)
                {
                    TransitionDrawable td = (TransitionDrawable)newDrawable;
                    iv.setImageDrawable(td.getDrawable(1));
                }
                updateTimeText();
            }
        });
        // ImageBinder calls back into this object's IImageStub methods, loadPlaceHolderImage and
        // setImageView.
        ImageBinder.bind(attachmentDTO, this);
    }

    @Override
    public String getImagePlaceHolderText()
    {
        // TextUtils.isEmpty treats null as empty, so a missing name also falls back to the mobile
        // number.
        if(TextUtils.isEmpty(member.member.member_display_name))
            return member.member.member_mobile;
        return member.member.member_display_name;
    }

    /**
     * The placeholderText argument is used as the letter-tile text; the constructor passes the
     * display name, or the mobile number when the name is empty. The chosen color is saved on the
     * member, so the tile keeps one color across rebinds. The tile is 70dp, e.g. 140px at density
     * 2.0.
     */
    @Override
    public void loadPlaceHolderImage(String thumbnail, String placeholderText, String mimeType, long attachmentSize)
    {
        AttachmentDTO dto = member.member.member_image_attachment;
        if (dto == null)
        {
            final LetterTileProvider provider = new LetterTileProvider(getView().getContext());
            int color = member.member.currentColor;
            if(color == 0)
            {
                color = provider.getRandomColor();
            }
            member.member.currentColor = color;
            int size = (int)(70 * avatarView.getResources().getDisplayMetrics().density);
            Bitmap bitmap = provider.getLetterTile(placeholderText, size, size, color == 0 ? provider.getRandomColor() : color);
            placeholderDrawable = new BitmapDrawable(avatarView.getResources(), bitmap);
        }
        else
        {
            // A member with an attachment gets the shared default drawable, shown while Glide
            // loads the real image.
            if(defaultPlaceholder == null)
            {
                defaultPlaceholder = ContextCompat.getDrawable(avatarView.getContext(), R.drawable.ic_guardian_default);
            }

            placeholderDrawable = defaultPlaceholder;
        }
    }

    @Override
    public void setImageView(String path, String extension)
    {
        // Glide first shows a thumbnail at 10% of the image size, with placeholderDrawable until
        // it loads. Exceptions are printed, and the view keeps its current content.
        try
        {
            Glide.with(avatarView.getContext())
                    .load(path)
                    .thumbnail(0.1f)
                    .placeholder(placeholderDrawable)
                    .into(avatarView);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MemberMarker that = (MemberMarker) o;

        if (member != null) return member.equals(that.member);
        return that.member == null;

    }

    @Override
    public int hashCode()
    {
        return member != null ? member.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return member.toString();
    }

    @Override
    public int hashOfObject()
    {
        return 0; //not imp
    }

    @Override
    public boolean isEqualsTo(IComparableObject o)
    {
        return false; //not imp
    }

    @Override
    public boolean isInstanceOf(Class<?> klass)
    {
        return false; //not imp.
    }

    @Override
    public void onDestroy()
    {
        // Both posted runnables are cancelled before remove(), so a pending AddMarkerRunnable
        // cannot add the marker back after destruction.
        if(handler != null)
        {
            if(placeholderRunnable != null) handler.removeCallbacks(placeholderRunnable);
            if(addMarkerRunnable != null) handler.removeCallbacks(addMarkerRunnable);
        }

        remove();
        super.onDestroy();
    }

    static void clearCachedPlaceholder()
    {
        defaultPlaceholder = null;
    }



    @Override
    public void onDeltaChange(final LatLng newPosition, final double radius)
    {
        // During an animation only the info window is moved here; the marker itself is moved by
        // the animator.
        if(infoWindow != null)
            infoWindow.updatePosition(newPosition);
    }

    @Override
    public void onAnimationComplete()
    {
        // A non-animated request ends by calling this method again, so several queued jumps are
        // applied one after another in a single call chain.
        if(pendingMoves.size() > 0)
        {
            bindDataModel(pendingMoves.remove(0));
        }
        else
        {
            busy.set(false);
        }
    }

    /**
     * Holds the options captured when moveTo was called, so a delayed request does not read
     * options the member has changed since.
     */
    private final static class MoveRequest
    {
        IGenericList<LocationDTO> locations;
        boolean animate;
        private IMarkerOptions markerOptions;
        private ICircleOptions circleOptions;

        MoveRequest(IGenericList<LocationDTO> locations, boolean animate, IMarkerOptions markerOptions, ICircleOptions circleOptions)
        {
            this.locations = locations;
            this.animate = animate;
            this.markerOptions = markerOptions;
            this.circleOptions = circleOptions;
        }
    }
}
