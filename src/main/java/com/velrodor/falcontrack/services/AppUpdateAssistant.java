/*
 * Prepares app data after an update and, when the upgrade status is 2, cleans it while syncing is
 * stopped. doAppUpdateInBackground first runs handlePreDBMigration, which marks the process as
 * running, migrates flags when the stored and current data versions differ, and migrates build
 * info files on status 2. It then reads the status again; on status 2 it pauses network queues,
 * aborts sync services, cleans data, resumes the queues and starts a fresh sync for the caller.
 */
package com.velrodor.falcontrack.services;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.DataMigrator;
import com.velrodor.falcontrack.views.ISyncWatcher;
import com.velrodor.messenger.services.AppUpdateService;

public class AppUpdateAssistant {

    /**
     * Process status is set to 1 at the start and reset to 0 unless the app was updated (status 2),
     * whose data cleaning resets it; a newer build only offered (status 1) takes the normal flow.
     */
    public static void handlePreDBMigration(){

        AppUpdateService.setAppUpdateProcessStatus(1);

        int previousAppDataVersion = AppUpdateService.getPreviousAppDataVersion();
        int currentAppDataVersion = AppUpdateService.getCurrentAppDataVersion();

        DataMigrator migrator = new DataMigrator();

        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        // Flags are migrated only when the versions differ; equal versions skip this step.
        if(previousAppDataVersion != currentAppDataVersion){
            if(mobilePlatformFactory.getBuildInfo().isDebugBuild()){
                System.out.println("DataCleaner : handlePreDBMigration.. migrateFlagManager");
            }

            migrator.migrateFlagManager(previousAppDataVersion,currentAppDataVersion);
        }

        int appUpgradeStatus = AppUpdateService.getAppUpgradeStatus();
        if (appUpgradeStatus == 2) {


            // Debug builds only log; the migration runs in every build.
            if(mobilePlatformFactory.getBuildInfo().isDebugBuild()){
                System.out.println("DataCleaner : handlePreDBMigration.. migrateBuildInfoFiles");
            }

            migrator.migrateBuildInfoFiles(previousAppDataVersion,currentAppDataVersion);
        }
        else{

            if(mobilePlatformFactory.getBuildInfo().isDebugBuild()){

                System.out.println("DataCleaner : handlePreDBMigration.. normal flow");
            }

            // Only the normal flow writes the current version under the previous-version key; on
            // status 2 that key is left alone here.
            KeyValueStore keyValueStore = KeyValueStore.getInstance();
            keyValueStore.putInt("Flag_PREVIOUS_APP_DATA_VERSION", currentAppDataVersion);

            AppUpdateService.setAppUpdateProcessStatus(0);
        }

    }


    /**
     * handlePreDBMigration must run first, because this method relies on its status handling and
     * migrations before deciding whether to clean data.
     */
    public static void doAppUpdateInBackground(ISyncWatcher activity){
        handlePreDBMigration();
        if (AppUpdateService.getAppUpgradeStatus() == 2) {


            // Pause network queues and abort syncs in progress while app data is cleaned
            ISyncAdapter syncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();
            // Either the adapter or its queue may be null; pausing is then skipped.
            if(syncAdapter != null && syncAdapter.getNetRequestQueue() != null){
                syncAdapter.getNetRequestQueue().pauseQueues();
            }
            MyDataSyncService.getInstance().abort();
            // SyncService is stopped by calling its onDestroy directly, so no sync writes while
            // data is cleaned.
            SyncService.getInstance().onDestroy();

            DataCleaner.cleanDataOnAppUpdated();


            // The adapter is fetched again after cleaning instead of reusing the earlier
            // reference.
            syncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();
            if(syncAdapter != null && syncAdapter.getNetRequestQueue() != null){
                syncAdapter.getNetRequestQueue().resumeQueues();
            }
            // Starts a new sync, reporting to the given watcher.
            MyDataSyncService.getInstance().syncUpdates(activity);
        }
    }
}
