/*
 * Responds to a refreshed Firebase instance token by passing the current token to a
 * FcmRegistryService built without a callback, which stores it in shared preferences.
 */
package com.velrodor.falcontrack.droid.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FalconInstanceIDListenerService extends FirebaseInstanceIdService{
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId instanceID =FirebaseInstanceId.getInstance();
        FcmRegistryService regService =new FcmRegistryService(null);
        regService.onDeviceRegistrationDone(instanceID.getToken());
    }
}
