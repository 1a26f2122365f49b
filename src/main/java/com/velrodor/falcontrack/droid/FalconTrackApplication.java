/*
 * Android application for the tracking app, built on the messenger base application, that fills
 * each hook the base exposes with app-specific pieces. init runs the base init and then SetupApis.
 * Both sync adapter loaders discard the header builder and transceiver passed in and use a
 * FalconTrackHeaderBuilder with the transceiver from newOrGetPubSubTransceiver. prepareBuildInfo
 * copies BuildConfig values into the build info, and loadSqliteDatabaseInfo later reads its schema
 * version from there. Notifications go to NotificationPublisher, and push registration goes to
 * FcmRegistryService.
 */
package com.velrodor.falcontrack.droid;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.core.INativePushRegistryCallback;
import com.tortalia.mobile.core.VanilaNotification;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;
import com.velrodor.falcontrack.droid.services.FcmRegistryService;
import com.velrodor.falcontrack.droid.util.NotificationPublisher;
import com.velrodor.falcontrack.sync.FalconTrackHeaderBuilder;
import com.velrodor.messenger.MessengerApplication;
import com.velrodor.messenger.domain.PubSubTransceiver;

public class FalconTrackApplication extends MessengerApplication {

    @Override
    public boolean init() {
        // Any exception from base init or API setup is printed, and init then reports failure.
        try {
            super.init();
            SetupApis setupApis = new SetupApis(this);
            setupApis.setup(mMobilePlatformFactory);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void loadSyncAdapter(HttpHeaderBuilder ignored, IPubSubTransceiver ignored2) {
        // The arguments are replaced, so the base loader always gets this app's header builder and
        // the transceiver from newOrGetPubSubTransceiver.
        super.loadSyncAdapter(new FalconTrackHeaderBuilder(), newOrGetPubSubTransceiver());
    }

    @Override
    public void loadSyncAdapterSynchronously(ISyncAdapterLoadCallback callback,
                                             HttpHeaderBuilder ignored, IPubSubTransceiver ignored2) {
        super.loadSyncAdapterSynchronously(callback,
                new FalconTrackHeaderBuilder(), newOrGetPubSubTransceiver());
    }

    @Override
    public void postNotification(String message, String viewName, IGenericMap<String, Object> data) {
        NotificationPublisher.sendNotification(message, viewName, data);
    }

    @Override
    public void postNotification(VanilaNotification notification) {
        NotificationPublisher.sendNotification(notification);
    }

    @Override
    @NonNull
    protected SQLiteInfo loadSqliteDatabaseInfo() {
        // Three create scripts are paired with three delete scripts. The version is the build
        // info's currentAppDataVersion, which prepareBuildInfo sets from
        // BuildConfig.CURRENT_APP_DATA_VERSION (3).
        SQLiteInfo sqLiteInfo = new SQLiteInfo();
        sqLiteInfo.name = "falcon_track.db";
        sqLiteInfo.createSchemaList = mMobilePlatformFactory.newList();
        sqLiteInfo.createSchemaList.add("create_schema.sql");
        sqLiteInfo.createSchemaList.add("create_jv_ext_schema.sql");
        sqLiteInfo.createSchemaList.add("create_messaging_schema.sql");
        sqLiteInfo.deleteSchemaList = mMobilePlatformFactory.newList();
        sqLiteInfo.deleteSchemaList.add("delete_schema.sql");
        sqLiteInfo.deleteSchemaList.add("delete_jv_ext_schema.sql");
        sqLiteInfo.deleteSchemaList.add("delete_messaging_schema.sql");
        MobileBuildInfo buildInfo = (MobileBuildInfo) mMobilePlatformFactory.getBuildInfo();
        sqLiteInfo.version = buildInfo.currentAppDataVersion;
        return sqLiteInfo;
    }

    @Override
    protected void prepareBuildInfo() {
        MobileBuildInfo buildInfo = (MobileBuildInfo) mMobilePlatformFactory.getBuildInfo();
        buildInfo.buildType = 1;
        buildInfo.appPublishedStoreUrl = null;
        buildInfo.appVersion = BuildConfig.VERSION_NAME;
        buildInfo.currentAppDataVersion = BuildConfig.CURRENT_APP_DATA_VERSION;
        buildInfo.currentBuildId = String.valueOf(BuildConfig.BUILD_ID);
        buildInfo.currentBuildName = BuildConfig.BUILD_NAME;
        // With CURRENT_APP_DATA_VERSION at 3 this gives 2, so the previous data version is always
        // one below the current one.
        buildInfo.previousAppDataVersion = buildInfo.currentAppDataVersion - 1;
        buildInfo.serverBaseUrl = BuildConfig.HTTP_SERVER_BASE_URL;
        // The API URL is the HTTP base URL with "/api" appended. Both server URLs follow the
        // system properties that BuildConfig reads.
        buildInfo.serverApiBaseUrl = buildInfo.serverBaseUrl + "/api";
        buildInfo.serverMqttBaseUrl = BuildConfig.MQTT_SERVER_BASE_URL;
        buildInfo.vcsRevisionNumber = null;
    }

    @Override
    public void exitApplication() {
        // Notifications are removed and the transceiver is reset before the base exit runs. The
        // null check covers a transceiver that was never created.
        removeNotificationsIfAny();
        PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) newOrGetPubSubTransceiver();
        if (pubSubTransceiver != null)
            pubSubTransceiver.reset();
        super.exitApplication();
    }

    @Override
    public void doNativePushRegister(INativePushRegistryCallback callback) {
        FcmRegistryService fcmRegistryService = new FcmRegistryService(callback);
        fcmRegistryService.register();
    }

    @Override
    public void doNativePushUnregister() {
        // Unregistering passes no callback.
        FcmRegistryService fcmRegistryService = new FcmRegistryService(null);
        fcmRegistryService.unregister();
    }

    public void moveToBackground() {
        // Starting the home activity sends the app behind the launcher without finishing it.
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from an application
        // context.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, after the base context is attached, so that classes in
        // secondary dex files can load on platforms without native multidex support.
        MultiDex.install(this);
    }
}
