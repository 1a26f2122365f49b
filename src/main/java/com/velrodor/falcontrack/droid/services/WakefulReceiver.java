/*
 * Starts the Intent carried in the "service_intent" extra as a wakeful service, holding a wake
 * lock for it; when that extra is absent, nothing starts.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class WakefulReceiver extends WakefulBroadcastReceiver {
	public static final String ACTION_FIRE = "com.velrodor.falcontrack.droid.action.fire";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = intent.getExtras().getParcelable("service_intent");
		if (service != null){
			startWakefulService(context, service);
		}
	}
}
