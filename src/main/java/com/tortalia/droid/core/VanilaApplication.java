/*
 * Builds the framework's platform when the process starts and can rebuild it later. onCreate
 * installs a crash handler and the job router; then loadPlatform creates a MobilePlatformFactory,
 * fills its build info, publishes it through the locator and starts an ApplicationController bound
 * to this application. The load methods open SQLite, either asynchronously or blocking, and start
 * the sync adapter thread, reusing an accessor the factory already holds. Screens report
 * themselves through setCurrentActivity and the foreground flag. exitApplication and relaunch
 * release the factory, and relaunch then rebuilds the platform and restarts the launcher activity.
 */
package com.tortalia.droid.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.droid.job.JobRouter;
import com.tortalia.droid.storage.SqliteConnector;
import com.tortalia.droid.sync.SyncAdapterHandlerThread;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.mvp.ApplicationController;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;

import java.lang.ref.WeakReference;

/**
 * The Android application of the framework: it installs the platform factory, the build info and
 * the application controller, which then loads the SQLite database and the sync adapter through
 * the hooks below. Subclasses say which database to open and fill the build info.
 */
public abstract class VanilaApplication extends Application implements IApplication {

    /**
     * Always names this base class; getClassName reports the runtime subclass instead.
     */
    public final static String CLASS_NAME = "com.tortalia.droid.core.VanilaApplication";

    /**
     * The database to open: its file name, version, and the asset scripts that create the schema
     * and that drop it on upgrade.
     */
    public static class SQLiteInfo {
        public String name;
        public IGenericList<String> createSchemaList;
        public IGenericList<String> deleteSchemaList;
        public int version;
    }

    /**
     * Replaced on each loadPlatform; it also holds the SQLite accessor once newSqliteConnector
     * stores it.
     */
    protected IMobilePlatformFactory mMobilePlatformFactory;
    protected ApplicationController<?> mController;

    /**
     * Weak, so a finished activity can be garbage collected; it starts empty, so
     * getCurrentActivity returns null until the first screen registers.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<Activity>(null);
    /**
     * Reset to false on every loadPlatform; otherwise it changes only through
     * setIsInInitialization.
     */
    private boolean mIsInInitialization;
    private boolean mIsApplicationRunningInForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before loadPlatform, so a crash during platform setup already goes through the
        // new handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new VanilaExceptionHandler<VanilaApplication>(Thread.getDefaultUncaughtExceptionHandler(), this));
        // the background jobs (DAO writes, caches, network) run on the router's threads
        JobManager.setJobHandler(new JobRouter());
        loadPlatform();
    }

    /**
     * Installs a new platform factory and controller; the controller then runs init and the
     * loaders.
     */
    private void loadPlatform() {
        // A new factory on every call, so a relaunch after release does not reuse the released
        // one.
        mMobilePlatformFactory = new MobilePlatformFactory();
        mMobilePlatformFactory.setApplication(this);
        // prepared before other threads can reach the factory: its build info getter is lazy and unsynchronized
        prepareBuildInfo();
        // Published after setApplication and prepareBuildInfo, so code reaching it through the
        // locator gets a factory that already has both.
        MobilePlatformFactoryLocator.setMobilePlatformFactory(mMobilePlatformFactory);
        mIsInInitialization = false;
        // Assigned to mController before its onCreate runs, so code called from that onCreate can
        // reach it through getController.
        ApplicationController<VanilaApplication> controller = new ApplicationController<VanilaApplication>(this);
        mController = controller;
        controller.onCreate();
    }

    @Override
    public boolean init() {
        // The default initialization always succeeds; subclasses may override it.
        return true;
    }

    protected abstract SQLiteInfo loadSqliteDatabaseInfo();

    protected abstract void prepareBuildInfo();

    /**
     * Also registers the new connector with the factory, so later load calls find and reuse it
     * instead of building another.
     */
    private SqliteConnector newSqliteConnector(ISqliteOpenListener listener) {
        SQLiteInfo info = loadSqliteDatabaseInfo();
        SqliteConnector connector = new SqliteConnector(this);
        connector.initSqliteAccessorWith(info.name, info.version, info.createSchemaList, info.deleteSchemaList, listener);
        mMobilePlatformFactory.setSqliteAccessor(connector);
        return connector;
    }

    @Override
    public void loadSQLAccessor() {
        // On the first call the connector is built with the DAO factory as its open listener;
        // later calls reopen the existing accessor and keep its listener.
        ISqliteAccessor accessor = mMobilePlatformFactory.getSqliteAccessor();
        if (accessor == null)
            accessor = newSqliteConnector(mMobilePlatformFactory.getDAOFactory());
        // Open failures are printed and swallowed, so callers get no failure signal from this
        // method.
        try {
            accessor.openSqliteDatabase();
        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadSQLAccessorSynchronously(ISqliteOpenListener sqliteOpenListener) {
        // Unlike loadSQLAccessor, an existing accessor gets the caller's listener, replacing its
        // previous one, before the blocking open.
        ISqliteAccessor accessor = mMobilePlatformFactory.getSqliteAccessor();
        if (accessor == null)
            accessor = newSqliteConnector(sqliteOpenListener);
        else
            accessor.setCallback(sqliteOpenListener);
        try {
            accessor.openSqliteDatabaseSynchronously();
        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadSyncAdapter(HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver) {
        // The thread registers itself with the factory and publishes SyncAdapterReadyToUseEvent.
        new SyncAdapterHandlerThread(this, headerBuilder, null, transceiver);
    }

    @Override
    public void loadSyncAdapterSynchronously(ISyncAdapterLoadCallback syncAdapterLoadCallback, HttpHeaderBuilder headerBuilder, IPubSubTransceiver transceiver) {
        // The same thread as loadSyncAdapter, but given the caller's callback where the other
        // variant passes null.
        new SyncAdapterHandlerThread(this, headerBuilder, syncAdapterLoadCallback, transceiver);
    }

    @Override
    public void notifySyncAdapterLoadingComplete(ISyncAdapter syncAdapter) {
        syncAdapter.setPubSubTransceiver(newOrGetPubSubTransceiver());
    }

    @Override
    public void onLaunchTimeDependenciesResolved() {
    }

    @Override
    public boolean isApplicationRunningInForeground() {
        return mIsApplicationRunningInForeground;
    }

    public void setApplicationRunningInForeground(boolean runningInForeground) {
        // VanilaAppCompatActivity sets this to true in onResume and false in onPause.
        mIsApplicationRunningInForeground = runningInForeground;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        // A new weak reference on each call; passing null clears the current activity.
        mCurrentActivity = new WeakReference<Activity>(activity);
    }

    /**
     * After exitApplication has released the factory, a screen that starts again has to relaunch
     * the application.
     */
    public boolean isRelaunchRequired() {
        return !mMobilePlatformFactory.isReady();
    }

    @Override
    public void relaunch(boolean clearCache) {
        // Rebuilds the platform when asked to clear the cache or when the factory is not ready;
        // otherwise the platform is kept and only the launch activity is restarted.
        if (clearCache || !mMobilePlatformFactory.isReady()) {
            ((MobilePlatformFactory) mMobilePlatformFactory).release();
            loadPlatform();
        }
        // Null when the package declares no launcher activity, in which case nothing is started.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // NEW_TASK is needed because an Application context starts the activity; CLEAR_TASK
            // drops the old task's activities so the launcher screen starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public void exitApplication() {
        // Only the registered current activity is finished here.
        Activity activity = getCurrentActivity();
        if (activity != null)
            activity.finish();
        mController.onDestroy();
        ((MobilePlatformFactory) mMobilePlatformFactory).release();
    }

    @Override
    public void setIsInInitialization(boolean isInInitialization) {
        mIsInInitialization = isInInitialization;
    }

    @Override
    public boolean isInInitialization() {
        return mIsInInitialization;
    }

    @Override
    public ApplicationController<?> getController() {
        return mController;
    }

    @Override
    public void showToast(String toast) {
        // Uses the application context, so the toast does not depend on which activity is current;
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String stringify() {
        return toString();
    }
}
