/*
 * Posts the app's notifications and plays notification sounds through Android system services,
 * using the platform factory's application object as context.
 */
package com.velrodor.falcontrack.droid.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.VanilaNotification;
import com.velrodor.falcontrack.droid.R;

import java.io.Serializable;

public class NotificationPublisher {

    /**
     * Builds the tap intent, either the package launch intent or an explicit intent for className,
     * and adds FROM_NOTIFICATION plus every additionalInfo entry as extras. It then posts a
     * high-priority notification with the default notification sound. Request code 99999 with
     * FLAG_UPDATE_CURRENT and notification id 654321 are fixed, so each call replaces the previous
     * notification and updates the extras of the earlier pending intent.
     */
    public static void sendNotification(final String message,final String className,final IGenericMap<String,Object> additionalInfo) {
        VanilaApplication application = (VanilaApplication) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = application.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        if (className != null) {
            try {
                Class newActivity = Class.forName(className);
                intent = new Intent(application, newActivity);
            } catch (ClassNotFoundException e) {
                // When className cannot be loaded, the launch intent is used, but without the
                // clear-task and new-task flags set in the else branch.
                e.printStackTrace();
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("FROM_NOTIFICATION", true);

        if(additionalInfo != null && additionalInfo.size()>0) {
            for(String key : additionalInfo.getKeys()) {
                // Each value has to be Serializable, otherwise the cast throws ClassCastException.
                intent.putExtra(key, (Serializable) additionalInfo.get(key));
            }
        }
        PendingIntent pIntent = PendingIntent.getActivity(application, 99999, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses the silhouette icon from Lollipop on and the full launcher icon before it.
        Notification n  = new NotificationCompat.Builder(application)
                .setContentIntent(pIntent)
                .setSmallIcon(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher)
                .setTicker("Falcon message!")
                .setColor(Color.parseColor("#00A68B"))
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(application.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSound(alarmSound)
                .setContentText(message).build();

        NotificationManager notificationManager =
                (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(654321, n);
    }

    /**
     * Raises the notification stream to its maximum volume, which stays raised afterwards. It then
     * plays soundURI through a MediaPlayer that stops and releases itself on completion. If
     * MediaPlayer.create returns null, the resulting exception is caught and printed like any
     * other failure.
     */
    public static void playSound(Context mContext, Uri soundURI) {
        try {
            final AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int volume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_VIBRATE);
            audio.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_SAME, AudioManager.FLAG_PLAY_SOUND);
            final MediaPlayer mediaPlayer = MediaPlayer.create(mContext, soundURI);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                }
            });
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void sendNotification(VanilaNotification notification) {
    }

}
