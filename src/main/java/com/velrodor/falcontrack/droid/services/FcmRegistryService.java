/*
 * Keeps the device's FCM token under the key registration_id in a private shared-preferences file
 * and, when a callback is given, reports each stored token to it. The constructor takes its
 * context from the application returned by MobilePlatformFactoryLocator, so that factory must be
 * available before any instance is built. register replays the stored token,
 * onDeviceRegistrationDone stores a fresh one, and both go through storeRegistrationId; unregister
 * blanks the value through clearRegistrationId.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.INativePushRegistryCallback;

public class FcmRegistryService {
	private Context context;
	private INativePushRegistryCallback callback;
	
	public FcmRegistryService(INativePushRegistryCallback callback)
	{
		this.callback = callback;
		this.context = ((VanilaApplication)MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication()).getApplicationContext();
	}
	
	private static void clearRegistrationId(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(
                "FCMSharedPreferences", Context.MODE_PRIVATE);
        // Set registration_id to empty string.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", "");
        editor.apply();
    }
	
	public void register()
	{
        final SharedPreferences prefs = context.getSharedPreferences(
                "FCMSharedPreferences", Context.MODE_PRIVATE);

        // A missing key and a cleared value both come back as the empty string, so the check below
        // covers both cases.
        String token = prefs.getString("registration_id", "");

        if (token.isEmpty()) {
            Log.i("FcmRegistryService", "Registration not found.");
            token = "";
        }

        // An empty token is still passed on, so a callback is invoked even when nothing was
        // stored.
        this.storeRegistrationId(token);
	}
	
	public void unregister()
	{
		clearRegistrationId(this.context);
	}
	
	public void onDeviceRegistrationDone(String deviceToken)
	{
        this.storeRegistrationId(deviceToken);
	}

    private void storeRegistrationId(String deviceToken)
    {
        // The blanking done here is followed by the write below, so after this method the
        // preference holds deviceToken whether or not a callback is set.
        if(this.callback != null)
        {
            this.callback.onDevicePushRegistrationComplete(deviceToken);
            clearRegistrationId(this.context);
        }

        final SharedPreferences prefs = context.getSharedPreferences(
                "FCMSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", deviceToken);
        editor.apply();
    }
}
