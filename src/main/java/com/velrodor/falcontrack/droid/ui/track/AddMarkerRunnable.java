/*
 * Creates the map marker and accuracy circle for a MemberMarker once it has been posted to that
 * marker's handler. It first removes any old map objects. On a new bind it also binds the avatar
 * image. It then sets the time label and builds the marker from the owner's options and view.
 * After that it adds the circle, reapplies rotation and refreshes the info window. It ends by
 * calling onAnimationComplete so any queued move can run.
 */
package com.velrodor.falcontrack.droid.ui.track;

import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortalia.droid.location.CircleOptionsWrapper;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.IMarkerOptions;

final class AddMarkerRunnable implements Runnable
{
    final MemberMarker owner;

    AddMarkerRunnable(MemberMarker owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Removing first keeps a single marker, circle and polyline per member on the map, even
        // when this runnable runs again.
        owner.remove(); //remove if exists..
        if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
        {
            System.out.println("TrackDebug : bindDataModel adding marker.. " + owner.member.member.member_display_name);
        }

        final boolean newlyBound = owner.isNewlyBound;

        if(newlyBound)
        {
            owner.bindImage(owner.member.member.member_image_attachment);
        }

        final IMarkerOptions markerOptions = owner.markerOptions;
        final View view = owner.view;
        final float rotation = owner.rotation;
        String timeLabel = owner.formatTimeLabel();

        // The view is passed to createMarkerOptions below, so its avatar visibility and time text
        // must be set before the options are built.
        owner.avatarView.setVisibility(View.VISIBLE);
        owner.timeView.setText(timeLabel);

        MarkerOptions options = TrackMapViewHolder.createMarkerOptions(markerOptions, view);

        owner.marker = owner.map.addMarker(options);
        // An existing circle here is only logged; its reference is replaced by the circle added
        // below.
        if(owner.accuracyCircle != null)
        {
            if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            {
                System.out.println("MemberMarker " + owner.member.member.member_display_name + " circle exists already missed remove call..");
            }
        }
        ICircleOptions toBuild = owner.circleOptions;
        // build() must run before mOptions is read. The cast requires the options to be a
        // CircleOptionsWrapper.
        toBuild.build();
        CircleOptions circleOptions = ((CircleOptionsWrapper)toBuild).mOptions;
        owner.accuracyCircle = owner.map.addCircle(circleOptions);

        // Now that marker is set, setRotation applies the stored rotation to the live marker
        // instead of to the options.
        owner.setRotation(rotation);
        if(owner.infoWindow != null)
        {
            owner.infoWindow.showForMarker(owner);
        }
        // Either applies the next queued MoveRequest or clears busy; until this call every moveTo
        // request is queued.
        owner.onAnimationComplete();
        // Clearing the field stops onDestroy from cancelling a runnable that has already run.
        owner.addMarkerRunnable = null;
        owner.handler.removeCallbacks(this);
    }
}
