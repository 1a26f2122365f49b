/*
 * Declares the application contract that the mobile layer calls into. It covers loading the SQLite
 * accessor and the sync adapter, initialization and relaunch, foreground checks, local
 * notifications, native push registration and toasts. Each loader comes in a plain form and a
 * Synchronously form that takes a listener or callback. The sync adapter loaders receive the HTTP
 * header builder and the pub/sub transceiver to use, and notifySyncAdapterLoadingComplete hands
 * the finished adapter back.
 */
package com.tortalia.mobile.core;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.mvp.ApplicationController;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;

public interface IApplication extends IVanilaObject {
    void loadSQLAccessor();

    void loadSQLAccessorSynchronously(ISqliteOpenListener sqliteOpenListener);

    void loadSyncAdapter(HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver);

    void loadSyncAdapterSynchronously(ISyncAdapterLoadCallback syncAdapterLoadCallback, HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver);

    boolean init();

    void onLaunchTimeDependenciesResolved();

    boolean isApplicationRunningInForeground();

    void removeNotificationsIfAny();

    void notifySyncAdapterLoadingComplete(ISyncAdapter syncAdapter);

    void relaunch(boolean clearCache);

    String getPackageName();

    void setIsInInitialization(boolean isInInitialization);

    boolean isInInitialization();

    IPubSubTransceiver newOrGetPubSubTransceiver();

    ApplicationController<?> getController();

    /**
     * One overload builds a notification from a message, a view name and a parameter map, and the
     * other takes a prepared VanilaNotification.
     */
    void postNotification(String message, String viewName, IGenericMap<String, Object> params);

    void postNotification(VanilaNotification notification);

    void doNativePushRegister(INativePushRegistryCallback pushRegistryCallback);

    void doNativePushUnregister();

    void showToast(String toast);
}
