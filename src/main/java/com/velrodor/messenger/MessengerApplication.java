/*
 * Supplies application-wide messenger hooks: a publish/subscribe transceiver, a custom SSL
 * certificate for the sync adapter, and clearing of notifications.
 */
package com.velrodor.messenger;

import android.app.NotificationManager;
import android.content.Context;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.core.VanilaApplication;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

public abstract class MessengerApplication extends VanilaApplication {

    @Override
    public IPubSubTransceiver newOrGetPubSubTransceiver() {
        // Both the adapter and its transceiver are checked for null before reuse; if either is
        // missing, a new transceiver is built over the factory's peer-to-peer channel.
        if (mMobilePlatformFactory.getSyncAdapter() != null &&
                mMobilePlatformFactory.getSyncAdapter().getPubSubTransceiver() != null) {
            return mMobilePlatformFactory.getSyncAdapter().getPubSubTransceiver();
        }
        return new PubSubTransceiver(MessengerFactory.getInstance().getPeer2PeerIO(), true);
    }

    @Override
    public void notifySyncAdapterLoadingComplete(final ISyncAdapter syncAdapter) {
        IGenericList<String> identifiers = mMobilePlatformFactory.newList();
        identifiers.add("ssl");
        // The certificate is registered before the superclass is notified, so it is in place when
        // the base loading logic runs.
        syncAdapter.setCustomSslCertificateTo(identifiers, "3d584c863c4aa16c.crt", "crt");
        super.notifySyncAdapterLoadingComplete(syncAdapter);
    }

    @Override
    public void exitApplication() {
        System.out.println("FalconApplication#exitApplication");
    }

    @Override
    public void removeNotificationsIfAny() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Failures while cancelling are printed and swallowed, so the caller continues.
        try {
            notificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
