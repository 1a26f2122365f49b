/*
 * Schedules a one-shot RTC_WAKEUP alarm that broadcasts back to this receiver. The receiver then
 * calls onTimerWakeUp on the tracker's location update service, but only while the application
 * reports a current activity.
 */
package com.velrodor.falcontrack.droid.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tortalia.droid.core.VanilaApplication;
import com.velrodor.falcontrack.domain.location.LocationTracker;

import java.util.Date;

public class WakeUpApplication extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("WakeUpApplication#onReceive@ " + new Date());
		VanilaApplication vApplication = (VanilaApplication) context.getApplicationContext();
		if (vApplication.getCurrentActivity() == null){
			return;
		}
		((LocationUpdateService) LocationTracker.getInstance().getLocationUpdateService()).onTimerWakeUp();
	}

	/**
	 * triggerAtMillis is wall-clock time in milliseconds since the epoch; any earlier alarm is
	 * cancelled first, so only one stays pending.
	 */
	public static void scheduleSystemAlarmToWakeUp(long triggerAtMillis, Context context) {
		cancelSystemAlarmIfAny(context);
		Intent wakeUpIntent = new Intent(context, WakeUpApplication.class);
		// The request code and intent must match those in cancelSystemAlarmIfAny so that the
		// PendingIntents are equal and the cancel reaches this alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 98765, wakeUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		System.out.println("WakeUpApplication#wakeup@ " + triggerAtMillis);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
	}

	public static void cancelSystemAlarmIfAny(Context context) {
		Intent wakeUpIntent = new Intent(context, WakeUpApplication.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 98765, wakeUpIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
	}
}
