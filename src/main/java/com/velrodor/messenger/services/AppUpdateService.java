/*
 * Keeps update-related build ids and data versions in the key-value store and in static fields,
 * and answers questions about them. doAppUpgradeIfServerIsHavingLatestBuild records the server's
 * min and max build ids and latest build name when the max is above the current build id, then
 * publishes an AppUpdateAvailableEvent. isMandatoryUpdate compares the current build id with the
 * stored minimum, getAppUpgradeStatus compares it with the stored build id and maximum and caches
 * the result, and setBuildIdsAndDataVersionsToCurrent sets every stored id back to the current
 * build. The static fields hold their values for the life of the process.
 */
package com.velrodor.messenger.services;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.KeyValueStore;

public class AppUpdateService {

    /**
     * Store keys; the min and max build ids and the latest build name arrive from response headers
     * through FMSyncGateway.
     */
    public static final String Flag_MIN_BUILD_ID = "Flag_MIN_BUILD_ID";
    public static final String Flag_MAX_BUILD_ID = "Flag_MAX_BUILD_ID";
    public static final String Flag_STORED_APP_BUILD_ID = "Flag_STORED_APP_BUILD_ID";
    public static final String Flag_PREVIOUS_APP_DATA_VERSION = "Flag_PREVIOUS_APP_DATA_VERSION";
    public static final String Flag_LATEST_BUILD_NAME = "Flag_LATEST_BUILD_NAME";

    /**
     * Stores nothing unless the server's max is above the current build id: with current 40, a max
     * of 45 stores the values and publishes the event, while a max of 40 returns at once.
     */
    public static void doAppUpgradeIfServerIsHavingLatestBuild(int minBuildId, int maxBuildId, String latestBuildName){

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();

        if(buildInfo.currentBuildId == null){//guard
            return;
        }
        int currentBuildId = platformFactory.getStringUtils().parseInt(buildInfo.currentBuildId);

        if(maxBuildId <= currentBuildId){
            return;
        }

        // Clearing the cache makes the next getAppUpgradeStatus call recompute from the newly
        // stored ids.
        appUpgradeStatus = -1;

        KeyValueStore store = KeyValueStore.getInstance();
        store.putInt(Flag_MIN_BUILD_ID, minBuildId);
        store.putInt(Flag_MAX_BUILD_ID, maxBuildId);

        store.putString(Flag_LATEST_BUILD_NAME, latestBuildName);

        AppUpdateAvailableEvent event = new AppUpdateAvailableEvent();
        platformFactory.getEventBus().publish(event);

    }

    /**
     * -1 means not yet computed; any value of 0 or above is returned directly by
     * getAppUpgradeStatus.
     */
    private static int appUpgradeStatus = -1;

    public static final int APP_UPDATE_STATUS_IDLE = 0;
    public static final int APP_UPDATE_STATUS_IN_PROGRESS = 1;
    public static final int APP_UPDATED = 2;

    /**
     * Both stored ids default to the current id. If the stored build id differs from the current
     * one (stored 40, running 41), the result is APP_UPDATED. If they match and the max also
     * matches, the result is IDLE. If they match but the max differs (max 45), the result is
     * IN_PROGRESS.
     */
    public static int getAppUpgradeStatus() {

        if(appUpgradeStatus >= 0)
            return appUpgradeStatus;

        KeyValueStore store = KeyValueStore.getInstance();
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();
        int currentBuildId = platformFactory.getStringUtils().parseInt(buildInfo.currentBuildId);
        int storedBuildId = store.getInt(Flag_STORED_APP_BUILD_ID, currentBuildId);
        int maxAppBuildId = store.getInt(Flag_MAX_BUILD_ID, currentBuildId);

        if(currentBuildId == storedBuildId){
            if(currentBuildId == maxAppBuildId){
                // Writing the values back persists the defaults, so the ids exist in the store
                // after a first run that had stored none.
                store.putInt(Flag_STORED_APP_BUILD_ID, storedBuildId);
                store.putInt(Flag_MAX_BUILD_ID, maxAppBuildId);

                appUpgradeStatus = APP_UPDATE_STATUS_IDLE;
            } else {
                appUpgradeStatus = APP_UPDATE_STATUS_IN_PROGRESS;
            }
        } else {
            appUpgradeStatus = APP_UPDATED;
        }

        return appUpgradeStatus;
    }

    public static class AppUpdateAvailableEvent extends DataObject{

    }

    /**
     * The minimum defaults to the current id, so with nothing stored the result is false; with
     * current 40 and stored minimum 42 it is true.
     */
    public static boolean isMandatoryUpdate(){

        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();
        int currentBuildId = platformFactory.getStringUtils().parseInt(buildInfo.currentBuildId);
        int mandatoryAppBuildId = KeyValueStore.getInstance().getInt(Flag_MIN_BUILD_ID, currentBuildId);

        if(currentBuildId < mandatoryAppBuildId)
            return true;

        return false;
    }

    /**
     * A stored 0 means no version was recorded. In that case it falls back to the SQLite
     * accessor's migrated-from version, and then to the current data version when that is also 0
     * or no accessor exists. The result is written into buildInfo but not into the store.
     */
    public static int getPreviousAppDataVersion(){
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();
        int currentAppDataVersion = getCurrentAppDataVersion();
        KeyValueStore store = KeyValueStore.getInstance();

        int previousAppDataVersion = store.getInt(Flag_PREVIOUS_APP_DATA_VERSION, 0);
        if(previousAppDataVersion == 0){
            if(buildInfo.isDebugBuild()){System.out.println("DataCleaner : getPreviousAppDataVersion = 0 case");}

            ISqliteAccessor sqliteAccessor = platformFactory.getSqliteAccessor();
            previousAppDataVersion = (sqliteAccessor != null) ? sqliteAccessor.getMigratedFromVersionNumber() : 0;
            previousAppDataVersion = previousAppDataVersion==0 ? currentAppDataVersion : previousAppDataVersion;

            if(buildInfo.isDebugBuild()){System.out.println("DataCleaner : previousAppDataVersion = " + previousAppDataVersion);}

        } else {
            if(buildInfo.isDebugBuild()){
                System.out.println("DataCleaner : getPreviousAppDataVersion = " + previousAppDataVersion + " case");
            }

        }
        buildInfo.previousAppDataVersion = previousAppDataVersion;
        return buildInfo.previousAppDataVersion;
    }

    public static int getCurrentAppDataVersion(){
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();
        return buildInfo.currentAppDataVersion;
    }

    /**
     * Setting stored, min and max ids all to the current id makes isMandatoryUpdate return false
     * and getAppUpgradeStatus compute IDLE; the cache is set directly so no recomputation is
     * needed.
     */
    public static void setBuildIdsAndDataVersionsToCurrent(){
        KeyValueStore store = KeyValueStore.getInstance();
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        MobileBuildInfo buildInfo = (MobileBuildInfo) platformFactory.getBuildInfo();
        int currentBuildId = platformFactory.getStringUtils().parseInt(buildInfo.currentBuildId);

        store.putInt(Flag_STORED_APP_BUILD_ID, currentBuildId);
        store.putInt(Flag_MIN_BUILD_ID, currentBuildId);
        store.putInt(Flag_MAX_BUILD_ID, currentBuildId);
        store.putInt(Flag_PREVIOUS_APP_DATA_VERSION, getCurrentAppDataVersion());

        if(buildInfo.isDebugBuild()){ System.out.println("DataMigrate : setBuildIdsAndDataVersionsToCurrent "+currentBuildId); }

        appUpgradeStatus = APP_UPDATE_STATUS_IDLE;

    }

    /**
     * This status is separate from appUpgradeStatus and changes only through the setter;
     * isAppUpdateInProgress is true only for UPDATE_AVAILABLE (1).
     */
    private static int appUpdateProcessStatus = 0;
    public static final int NO_UPDATE_AVAILABLE = 0;
    public static final int UPDATE_AVAILABLE = 1;

    public static void setAppUpdateProcessStatus(int appUpdateProcessStatus) {
        AppUpdateService.appUpdateProcessStatus = appUpdateProcessStatus;
    }

    public static int getAppUpdateProcessStatus() {
        return appUpdateProcessStatus;
    }

    public static boolean isAppUpdateInProgress(){
        return getAppUpdateProcessStatus() == UPDATE_AVAILABLE ? true : false;
    }
}
