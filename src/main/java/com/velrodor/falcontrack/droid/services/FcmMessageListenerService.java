/*
 * Receives Firebase data messages and takes the falcon push payload from their data map. It wraps
 * the payload in an intent addressed to StickySyncService, nests that intent inside a broadcast
 * aimed at WakefulReceiver, and sends the broadcast. When the application reports itself in the
 * foreground, a non-null payload also plays the default notification sound and is copied under the
 * ready-to-show extra.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortalia.droid.core.VanilaApplication;
import com.velrodor.falcontrack.droid.util.NotificationPublisher;

import java.util.Map;

public class FcmMessageListenerService extends FirebaseMessagingService {
    public static final String EXTRA_FALCON_PUSH_MESSAGE="falcon_push_message";
    public static final String EXTRA_READY_TO_SHOW_MESSAGE ="ready_to_show_message";
	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		String from=remoteMessage.getFrom();
        Map<String,String> message = remoteMessage.getData();

        // This is null when the data map has no such key; the intent is still built and broadcast
        // in that case.
        String fcmMessage = message.get(EXTRA_FALCON_PUSH_MESSAGE);

        Intent serviceIntent = new Intent(this.getApplicationContext(), StickySyncService.class);
        serviceIntent.putExtra(EXTRA_FALCON_PUSH_MESSAGE, fcmMessage);

        if (((VanilaApplication) this.getApplicationContext()).isApplicationRunningInForeground())
        {
            if(fcmMessage!= null)
            {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationPublisher.playSound(getApplicationContext(), notificationSound);
            }

            // The ready-to-show extra is added only on the foreground path, and its value is null
            // when no payload arrived.
            serviceIntent.putExtra(EXTRA_READY_TO_SHOW_MESSAGE, fcmMessage);
        }

        Intent intent = new Intent(this.getApplicationContext(), WakefulReceiver.class);
        intent.setAction("com.velrodor.falcontrack.droid.action.fire");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The service intent travels as a nested extra, so the broadcast carries everything needed
        // to start StickySyncService later.
        intent.putExtra("service_intent", serviceIntent);

        this.getApplicationContext().sendBroadcast(intent);
    }
}
