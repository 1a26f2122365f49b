package com.velrodor.falcontrack.droid.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started service that feeds each start intent to ServiceSyncWatcher. Queued push messages are
 * posted as notifications, and all queued wakeful intents are completed at a detach.
 */
public class StickySyncService extends Service implements ServiceSyncWatcher.ISyncWatcherCallback{
    private CopyOnWriteArrayList<String> pendingPushMessages;
    private ServiceSyncWatcher syncWatcher;
    private ArrayList<Intent> pendingIntents;
    private final Object lock = new Object();

    @Override
    public void onCreate () {
        super.onCreate ();
        pendingPushMessages = new CopyOnWriteArrayList<> ();
        syncWatcher = new ServiceSyncWatcher (getApplicationContext(), this);
        pendingIntents = new ArrayList<> ();
    }

    @Override
    public IBinder onBind (Intent intent) {
        throw new UnsupportedOperationException("Not Applicable");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        int code = super.onStartCommand (intent, flags, startId);
        // Serialises intent handling with onDetached, so the pendingIntents list is not changed
        // from two paths at once.
        synchronized (lock) {
            onNewIntent(intent);
            lock.notifyAll();
            return code;
        }
    }

    protected void onNewIntent (Intent intent) {
        this.pendingIntents.add(intent);
        String readyToShowMessage = null;
        String pushMessage = null;
        // A null intent still attempts an attach, with no push message.
        if(intent != null) {
            readyToShowMessage = intent.getStringExtra("ready_to_show_message");
            pushMessage = intent.getStringExtra("falcon_push_message");
            if(readyToShowMessage == null) {
                /**
                 * push message will have JSON format of GcmMessageDTO
                 */
                this.pendingPushMessages.add(pushMessage);
            } else {
                Toast.makeText(getApplicationContext(),readyToShowMessage,Toast.LENGTH_SHORT).show();
            }
        }

        try {
            syncWatcher.onAttach(pushMessage);
        } catch (VanilaException vanilaException) {
            vanilaException.printStackTrace();
            Toast.makeText(getApplicationContext(), vanilaException.getMessage(), Toast.LENGTH_LONG).show();
            // onDetached completes and removes every queued intent, the newest included.
            onDetached();
        }
    }

    @Override
    public void onAttached () {
        String token = KeyValueStore.getInstance().
                getString("flag_AUTH_TOKEN", null);
        // Without an auth token nothing syncs, and the service stays attached.
        if(token != null) {
            showPendingNotifications();
            syncWatcher.sync ();
        }
    }

    @Override
    public void onDetached () {
        synchronized (lock) {
            onDetachInternal();
            lock.notifyAll();
        }
    }

    protected void onDetachInternal () {
        showPendingNotifications();
        // The stop below ends the service for every queued intent, so each one is completed here.
        while(pendingIntents!= null && pendingIntents.size() > 0) {
            Intent intent = this.pendingIntents.get(0);
            if(intent != null) {
                // Completing a wakeful intent releases the wake lock its receiver took.
                // A null intent (a restart by the system) has none, and is only removed.
                WakefulReceiver.completeWakefulIntent(intent);
            }
            this.pendingIntents.remove(0);
        }
        stopSelf ();
    }
    private void showPendingNotifications () {
        if(pendingPushMessages.size() > 0) {
            // CopyOnWriteArrayList iterates a snapshot, so messages added during posting are kept
            // for the next call rather than lost to clear().
            for (String arrivedMessage : pendingPushMessages)
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().
                        postNotification(arrivedMessage, null, null);
            pendingPushMessages.clear();
        }
    }
}
