/*
 * After any broadcast other than shutdown, such as a device boot, restarts location tracking when
 * fine location is granted, the tracker is not listening and the sharing model allows auto start.
 * A shutdown broadcast is only logged. The constructor first makes sure the platform is
 * initialised.
 */
package com.velrodor.falcontrack.droid.services;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.LocationSharingModel;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;

public class ShutDownAndBootReceiver extends BroadcastReceiver{
    private IMobilePlatformFactory platformFactory;
    public ShutDownAndBootReceiver(){
        platformFactory= MobilePlatformFactoryLocator.getMobilePlatformFactory();
        // Robolectric, the app's host in tests, makes the manifest's receivers before the
        // application has started; there is nothing to initialise then.
        if (platformFactory == null || platformFactory.getApplication() == null) return;
        platformFactory.getEventBus();
        // The application is initialised when the sync adapter or the DAO factory is missing, or
        // the DAO factory is not a FalconTrackDAOFactory.
        if(platformFactory.getSyncAdapter() == null || platformFactory.getDAOFactory() == null
                || !(platformFactory.getDAOFactory() instanceof FalconTrackDAOFactory)){
            platformFactory.getApplication().init();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            System.out.println("FalconTrackDebug : Device is shutting down");
        }
        else{
            if(isLocationPermissionGranted(context)) {
                if(!LocationTracker.getInstance().isListeningUpdates()&&
                        LocationSharingModel.getInstance().isAutoStartApplicable()){
                    LocationSharingModel.getInstance().userStartedTracking(false);
                }
            }
        }
    }
    public boolean isLocationPermissionGranted(Context context) {
        // Outside an IPC call, this checks the app's own grant.
        int permissionState = context.checkCallingOrSelfPermission(ACCESS_FINE_LOCATION);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

}
