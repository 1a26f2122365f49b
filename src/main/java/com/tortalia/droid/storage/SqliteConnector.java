/*
 * Opens and tracks one Android SQLite database, either on a background SqliteLoaderTask
 * (openSqliteDatabase) or on the calling thread (openSqliteDatabaseSynchronously). Both paths
 * reach openDatabaseNow. It builds a SqliteSchemaHelper whose callbacks run the create statements
 * and call onSqliteDatabaseOpen, which moves openState from 1 through 2 to 3.
 * initSqliteAccessorWith must run first, because it supplies the name, version and statement lists
 * that opening and the notifications read. The loader task reports through notifySqliteLoaded or
 * notifySqliteLoadingFailed, which publish a SqliteLoadedEvent. closeSqliteDatabase resets the
 * state, closes the helper and cancels the task.
 */
package com.tortalia.droid.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.storage.SqliteLoadedEvent;

public class SqliteConnector extends VanilaObject implements ISqliteAccessor {

  /**
   * Looked up on every call, so each debug print follows the current build info.
   */
  private static boolean isDebugEnabled() {
    return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
  }

  private Context context;
  private String databaseName;
  private int version;

  /**
   * The create statements run on every open, for new and existing databases, and again at the end
   * of upgradeTableSchema. The upgrade statements run only in upgradeTableSchema.
   */
  private IGenericList<String> createSchemaStatements;
  private IGenericList<String> upgradeSchemaStatements;

  public SqliteConnector (Context context) {
    this.context = context;
  }

  @Override
  public void initSqliteAccessorWith(String aDatabaseName, int aVersion, IGenericList<String> allSchemaStatements, IGenericList<String> aUpgradeSchemaStatements, ISqliteOpenListener aListener) {
    this.databaseName  = aDatabaseName;
    this.version = aVersion;
    this.createSchemaStatements  = allSchemaStatements;
    this.upgradeSchemaStatements  = aUpgradeSchemaStatements;
    this.openListener = aListener;
    // The state goes back to 0 and any old helper is closed, so the next open builds a new helper
    // with the new name and version; openDatabaseNow creates a helper only when none exists.
    this.openState = 0;
    if (schemaHelper != null) {
      closeSchemaHelper();
    }

    if(isDebugEnabled())
      System.out.println("SQLDebug : initSqliteAccessorWith from "+Thread.currentThread().getName() +" sqliteconnector "+ this + " and database "+ database + " for dbname "+ databaseName);
  }

  @Override
  public boolean isSecure() {
    return false;
  }

  @Override
  public boolean isCorrupted() {
    // Any missing setting counts, and version 0 counts as missing; before initSqliteAccessorWith
    // every field is unset, so this returns true.
    return (databaseName == null || version == 0 || createSchemaStatements == null || upgradeSchemaStatements == null);
  }


  // state data structure
  private SqliteSchemaHelper schemaHelper;
  private final Object lock = new Object();
  private SQLiteDatabase database;
  private ISqliteOpenListener openListener;
  /**
   * 0 is closed or not started, 1 is opening in openDatabaseNow, 2 means the database is stored
   * and the listener is being told, and 3 is open. It is volatile so the loader thread's polling
   * sees writes made by other threads.
   */
  private volatile int openState = 0;


  @Override
  public boolean isOpening() {
    // True in states 1 and 2 only.
    return openState>0 && openState<3;
  }

  public SQLiteDatabase getSQLiteDatabase() {
    return database;
  }

  @Override
  public void setCallback(ISqliteOpenListener callback) {
    openListener = callback;
  }

  @Override
  public ISqliteOpenListener getCallback() {
    return openListener;
  }

  @Override
  public synchronized void openSqliteDatabase() {
    // When already open, the listener is told again and a loaded event is published without
    // starting a task; with no listener set, neither happens.
    if (isSqliteDatabaseOpen()) {
      if (openListener != null) {
        if (isDebugEnabled())
          System.out.println("SQLDebug : openSqliteDatabaseReturnCache from "+Thread.currentThread().getName() +" sqliteconnector "+ this + " and database "+ database + " for dbname "+ databaseName);

        openListener.onSQLiteDatabaseOpen(this);

        notifySqliteLoaded();
      }

    } else {
      if(isDebugEnabled())
      System.out.println("SQLDebug : openSqliteDatabase from "+Thread.currentThread().getName() +" sqliteconnector "+ this + " and database "+ database + " for dbname "+ databaseName);

      synchronized (lock) {
        // A pending or running task is reused, so repeated calls while loading start only one
        // load.
        if (loaderTask == null || loaderTask.isCancelled() || loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
          loaderTask = new SqliteLoaderTask(this);
          try {
            // The thread pool executor keeps this load from queueing behind other AsyncTasks. If
            // starting the task throws, the error is printed and the failure is reported.
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
          } catch (Exception e) {
            e.printStackTrace();
            loaderTask = null;
            notifySqliteLoadingFailed();
          }
        }

        lock.notifyAll();
      }
    }
  }

  private SqliteLoaderTask loaderTask;

  @Override
  public void openSqliteDatabaseSynchronously() {
    // This path publishes no loaded or failed event, and exceptions from openDatabaseNow reach the
    // caller.
    if (isSqliteDatabaseOpen()) {
      if (openListener != null) {
        openListener.onSQLiteDatabaseOpen(this);
      }
    } else {
      openDatabaseNow();
    }
  }

  @Override
  public int getMigratedFromVersionNumber() {
    // Needs a live helper, so it is valid only between open and close; it returns the old version
    // recorded by onUpgrade, or 0 if that helper saw no upgrade.
    return schemaHelper.getUpgradedFromVersion();
  }

  /**
   * getWritableDatabase runs the helper's onCreate, onUpgrade and onOpen on this thread, so
   * onSqliteDatabaseOpen re-enters the lock monitor while this method still holds it.
   */
  final synchronized void openDatabaseNow() {
    if(isDebugEnabled()) {
      System.out.println("SQLDebug : openDatabase from " + Thread.currentThread().getName() + " sqliteconnector " + this + " and database " + database + " for dbname " + databaseName);
    }

    synchronized(lock) {
      // Set before opening so isOpening reports true while the helper works.
      openState = 1;

      if (schemaHelper == null) {
        // first thread to lock the object is going to open the database
        schemaHelper = new SqliteSchemaHelper(this, context, databaseName, version);
      }

      // going to open the database in current thread
      schemaHelper.getWritableDatabase();

      lock.notifyAll();
    }
  }

  /**
   * Called from the helper's onOpen. The listener runs while the state is 2, so
   * isSqliteDatabaseOpen returns false inside the listener.
   */
  final void onSqliteDatabaseOpen(SQLiteDatabase database) {
    synchronized(lock) {
      this.database = database;
      openState = 2;

      if(isDebugEnabled()) {
        System.out.println("SQLDebug : onSqliteDatabaseOpen from " + Thread.currentThread().getName() + " sqliteconnector " + this + " and database " + this.database + " for dbname " + databaseName);
      }

      if (openListener != null) {
        openListener.onSQLiteDatabaseOpen(this);
      }

      // Reached only after the listener returns; if it throws, the state stays 2 and the exception
      // leaves through getWritableDatabase.
      openState = 3;

      lock.notifyAll();
    }
  }

  /**
   * Does not call the listener; it only publishes the event. databaseName must be set, because
   * toLowerCase is called on it.
   */
  public void notifySqliteLoaded() {
    if(isDebugEnabled()) {
      System.out.println("SQLDebug : notifySqliteLoaded from " + Thread.currentThread().getName() + " sqliteconnector " + this + " and database " + database + " for dbname " + databaseName);
    }

    // Names beginning with "tortalia", in any case, publish no loaded event.
    if(!databaseName.toLowerCase().startsWith("tortalia")) {
      PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteLoadedEvent(databaseName, SqliteLoadedEvent.SUCCESS));
    }
  }

  /**
   * Tells the listener first, then publishes the FAILED event under the same name rule as the
   * loaded event.
   */
  public void notifySqliteLoadingFailed() {

    if(openListener != null) {
      openListener.onSQLiteDatabaseFailedToOpen(this);
    }

    if(!databaseName.toLowerCase().startsWith("tortalia")) {
      PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteLoadedEvent(databaseName, SqliteLoadedEvent.FAILED));
    }
  }

  @Override
  public boolean isSqliteDatabaseOpen() {
    if(isDebugEnabled()) {
      System.out.println("SQLDebug : isSqliteDatabaseOpen from " + Thread.currentThread().getName() + " sqliteconnector " + this + " and database " + database + " for dbname " + databaseName);
    }

    // Only state 3 counts, so a database still in the listener hand-off (state 2) reads as not
    // open.
    return openState == 3;
  }


  @Override
  public void closeSqliteDatabase() {
    if(isDebugEnabled()) {
      System.out.println("SQLDebug : closeSqliteDatabase from " + Thread.currentThread().getName() + " sqliteconnector " + this + " and database " + database + " for dbname " + databaseName);
    }

    synchronized(lock) {
      // The close callback fires only when a helper existed, so closing an unopened connector
      // stays silent.
      openState = 0;

      if (schemaHelper != null) {
        closeSchemaHelper();

        if (openListener != null) {
          openListener.onSQLiteDatabaseClose(this);
        }
      }

      // cancel(true) may interrupt the background thread if it is still inside openDatabaseNow.
      if (loaderTask != null && !loaderTask.isCancelled()) {
        loaderTask.cancel(true);
      }

      // Cleared so the next openSqliteDatabase starts a fresh task.
      loaderTask = null;

      lock.notifyAll();
    }
  }

  /** Drops the database and closes its helper; a failure to close is printed. */
  private void closeSchemaHelper() {
    database = null;

    try {
      schemaHelper.close();
    } catch(Exception e) {e.printStackTrace();}

    // Nulled even when close failed, so openDatabaseNow always builds a new helper.
    schemaHelper = null;
  }

  /**
   * Runs the given statements, then every upgrade statement, then every create statement, in that
   * order, against getSQLiteDatabase(); a null or empty argument list is skipped, but
   * upgradeSchemaStatements must be set.
   */
  @Override
  public void upgradeTableSchema(int upgradedFromVersion, int upgradedToVersion, IGenericList<String> statements) {
    SQLiteDatabase db = getSQLiteDatabase();

    /** Execute the given statements */
    if (statements != null && statements.size()>0) {
      for (String statement : statements) {
        SqlFileParser.executeSchema(db, statement, context);
      }
    }

    /** Execute the upgrade schema statements */
    for (String statement : upgradeSchemaStatements) {
      SqlFileParser.executeSchema(db, statement, context);
    }

    createTableSchema(db);
  }

  /**
   * Each statement goes through SqlFileParser with this context; since opens repeat this, the same
   * statements run against an existing schema each time.
   */
  public void createTableSchema(SQLiteDatabase db) {
    for (String statement : createSchemaStatements) {
      SqlFileParser.executeSchema(db, statement, context);
    }
  }

  public String getDatabaseName() {
    return databaseName;
  }
}
