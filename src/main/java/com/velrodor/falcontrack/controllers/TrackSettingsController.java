/*
 * Handles the tracking settings screen: back returns to the calling view, and the following icon
 * checks location permission before sending a started-viewing-all event through the peer-to-peer
 * channel.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.views.ITrackSettingsView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

//_______________________________________________________________
public class TrackSettingsController extends Presenter<ITrackSettingsView>
{
    public TrackSettingsController(
            ITrackSettingsView view
    )
    {
        super( view );
    }

    //___________________________________________________
    @Override
    public void onBackPressed()
    {
        if( getView() == null ) return;

        getView().showCallerView();

        super.onBackPressed();
    }

    //_____________________________________
    public void     onFollowingIconClick()
    {
        // With permission already granted the event is sent at once; otherwise the view runs its
        // permission check and is given this controller.
        if( this.getView().isLocationPermissionGranted() )
        {
            onPostLocationPermissionGrantedSwitchToMap();
        }
        else
        {
            this.getView().checkForLocationPermission( this );
        }
    }

    //_____________________________________
    public void     onPostLocationPermissionGrantedSwitchToMap()
    {
        ((FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO()).sendUserStartedViewingAllEvent();
    }
}
