/*
 * Serves as the Android application in Robolectric for the messenger tests. It creates one
 * PubSubTransceiver on first request and reuses it. Messages passed to the three-argument
 * postNotification are recorded, and foreground state comes from a public flag. Every other
 * IApplication hook does nothing or returns a fixed value: init gives true, getController gives
 * null, and isInInitialization gives false.
 */
package com.velrodor.messenger.domain;

import android.app.Application;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.core.INativePushRegistryCallback;
import com.tortalia.mobile.core.VanilaNotification;
import com.tortalia.mobile.mvp.ApplicationController;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The application for messenger tests: the platform's IApplication with its own transceiver,
 * keeping the system notifications it is asked to post.
 */
public class MessengerTestApp extends Application implements IApplication {

    /**
     * Only the three-argument postNotification adds here; the VanilaNotification overload records
     * nothing.
     */
    public final List<String> postedNotifications = new ArrayList<>();
    /**
     * Public and mutable, so a test can act as if the app were in the background.
     */
    public boolean inForeground = true;
    private PubSubTransceiver transceiver;

    @Override public IPubSubTransceiver newOrGetPubSubTransceiver() {
        // Built once and then reused, so a queue a test sets on it, as ChatControllerTest does,
        // stays in place for later callers.
        if (transceiver == null) transceiver = new PubSubTransceiver(null, true);
        return transceiver;
    }

    @Override public void postNotification(String message, String viewName, IGenericMap<String, Object> params) {
        postedNotifications.add(message);
    }

    @Override public boolean isApplicationRunningInForeground() { return inForeground; }

    @Override public void loadSQLAccessor() {}
    @Override public void loadSQLAccessorSynchronously(ISqliteOpenListener listener) {}
    @Override public void loadSyncAdapter(HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver) {}
    @Override public void loadSyncAdapterSynchronously(ISyncAdapterLoadCallback callback, HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver) {}
    /**
     * Reports a successful start without doing any setup; MessengerTestWorld does the setup
     * instead.
     */
    @Override public boolean init() { return true; }
    @Override public void onLaunchTimeDependenciesResolved() {}
    @Override public void removeNotificationsIfAny() {}
    @Override public void notifySyncAdapterLoadingComplete(ISyncAdapter syncAdapter) {}
    @Override public void relaunch(boolean clearCache) {}
    @Override public void setIsInInitialization(boolean isInInitialization) {}
    @Override public boolean isInInitialization() { return false; }
    @Override public ApplicationController<?> getController() { return null; }
    @Override public void postNotification(VanilaNotification notification) {}
    @Override public void doNativePushRegister(INativePushRegistryCallback callback) {}
    @Override public void doNativePushUnregister() {}
    @Override public void showToast(String toast) {}
    @Override public String getClassName() { return getClass().getName(); }
    @Override public String stringify() { return toString(); }
}
