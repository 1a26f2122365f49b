/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, which needs Google's servers):
 * makes a token once per install and keeps it in the app's shared preferences. FirebaseInitProvider sets it up
 * when the app starts; when it makes the token it starts the app's INSTANCE_ID_EVENT service (as the manifest
 * declares it), whose onTokenRefresh reads the token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

public final class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stand-in's own: sets up the instance; the first time on an install, makes the token and tells. */
    public static synchronized void initialize(Context context) {
        if (instance != null) {
            return;
        }
        instance = new FirebaseInstanceId(context.getApplicationContext());
        if (instance.preferences.getString(KEY_TOKEN, null) == null) {
            instance.getToken();
            Intent event = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(event, 0);
            if (service != null) {
                event.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
                try {
                    context.startService(event);
                } catch (IllegalStateException e) {
                    Log.w("FirebaseInstanceId", "token service not started while the app is in the background", e);
                }
            }
        }
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseInstanceId is not set up: "
                    + "FirebaseInitProvider must be declared in the manifest");
        }
        return instance;
    }

    public synchronized String getToken() {
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
