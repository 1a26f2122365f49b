/*
 * Wraps one SQLiteDatabase so that most calls run between lock() and unlock(), an owner lock built
 * on lockMonitor, and one thread at a time is inside such a call. Instances come only from the
 * static openDatabase and openOrCreateDatabase factories. The lock is held only for the span of
 * each call, not across calls. A transaction begun here therefore leaves the wrapper unlocked, and
 * cursors and compiled statements are used after release. Some calls, such as getVersion and the
 * query overloads, reach the database without the lock.
 */
package com.tortalia.droid.storage;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ThreadSafeSQLiteDatabase {
  /**
   * Guards lockOwner and lockWaiting; all waiting and waking happens on this monitor.
   */
  private final Object lockMonitor = new Object();

  /**
   * Null means the lock is free.
   */
  private Thread lockOwner;
  /**
   * Set by a thread about to wait, so unlock wakes waiters only when one exists.
   */
  private boolean lockWaiting;

  /**
   * Example: A owns the lock, so B calls lock, sets lockWaiting and waits. A's unlock clears the
   * flag, notifies and clears the owner. B wakes, sees no owner and takes the lock.
   */
  public void lock() {
    synchronized (lockMonitor) {
      // The owning thread passes without waiting. Entries are not counted, so the first unlock
      // frees the lock. Another thread waits until the lock is free, then takes ownership. An
      // interrupt does not end the wait; the interrupt status is restored once ownership is taken.
      boolean interrupted = false;
      while (lockOwner != null && lockOwner.equals(Thread.currentThread()) == false) {
        try {
          lockWaiting = true;
          lockMonitor.wait();
        } catch (InterruptedException e) {
          // The trace is printed and the loop waits again.
          e.printStackTrace();
          interrupted = true;
        }
      }

      lockOwner = Thread.currentThread();
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }


  /**
   * Ownership is not checked, so an unlock from any thread frees the lock.
   */
  public void unlock() {
    synchronized (lockMonitor) {

      try {
        // The flag is cleared, so later unlocks skip notifying until a new waiter sets it again.
        if (lockWaiting) {
          lockWaiting = false;
          System.out.println("DAOFactory : lock out " + Thread.currentThread());
          lockMonitor.notifyAll();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Woken threads need lockMonitor, which this block still holds, so they see the owner
      // already null.
      lockOwner = null;
    }
  }


  private SQLiteDatabase database;

  /**
   * Private, so only the static factories create instances; the wrapper keeps the given database
   * for its whole life.
   */
  private ThreadSafeSQLiteDatabase(SQLiteDatabase database) {
    super();

    this.database = database;
  }

  /**
   * The lock covers only the begin call, so other threads can call in while the transaction is
   * open.
   */
  public void beginTransaction() {
    lock();
    database.beginTransaction();
    // The plain wrappers like this one have no finally, so an exception from the database call
    // leaves lockOwner set to this thread.
    unlock();
  }

  public void beginTransactionNonExclusive() {
    lock();
    database.beginTransactionNonExclusive();
    unlock();
  }

  public void beginTransactionWithListener(SQLiteTransactionListener transactionListener) {
    lock();
    database.beginTransactionWithListener(transactionListener);
    unlock();
  }

  public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener transactionListener) {
    lock();
    database.beginTransactionWithListenerNonExclusive(transactionListener);
    unlock();
  }

  public void endTransaction() {
    lock();
    database.endTransaction();
    unlock();
  }

  public void setTransactionSuccessful() {
    lock();
    database.setTransactionSuccessful();
    unlock();
  }

  public boolean inTransaction() {
    lock();
    boolean b = database.inTransaction();
    unlock();

    return (b);
  }

  public boolean isDbLockedByCurrentThread() {
    lock();
    boolean b = database.isDbLockedByCurrentThread();
    unlock();

    return (b);
  }

  @Deprecated
  public boolean isDbLockedByOtherThreads() {
    lock();
    boolean b = database.isDbLockedByOtherThreads();
    unlock();

    return (b);
  }

  @Deprecated
  public boolean yieldIfContended() {
    lock();
    boolean b = database.yieldIfContended();
    unlock();

    return (b);
  }

  public boolean yieldIfContendedSafely() {
    lock();
    boolean b = database.yieldIfContendedSafely();
    unlock();

    return (b);
  }

  public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
    lock();
    boolean b = database.yieldIfContendedSafely(sleepAfterYieldDelay);
    unlock();

    return (b);
  }

  @Deprecated
  public Map<String, String> getSyncedTables() {
    lock();
    Map<String, String> m = database.getSyncedTables();
    unlock();

    return (m);
  }

  public static ThreadSafeSQLiteDatabase openDatabase(String path,
                                                      SQLiteDatabase.CursorFactory factory, int flags) {
    SQLiteDatabase database = SQLiteDatabase.openDatabase(path, factory, flags, null);

    return (new ThreadSafeSQLiteDatabase(database));
  }

  public static ThreadSafeSQLiteDatabase openDatabase(String path,
                                                      SQLiteDatabase.CursorFactory factory, int flags,
                                                      DatabaseErrorHandler errorHandler) {
    SQLiteDatabase database = SQLiteDatabase.openDatabase(path, factory, flags, errorHandler);

    return (new ThreadSafeSQLiteDatabase(database));
  }

  public static ThreadSafeSQLiteDatabase openOrCreateDatabase(File file,
                                                              SQLiteDatabase.CursorFactory factory) {
    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file.getPath(), factory);

    return (new ThreadSafeSQLiteDatabase(database));
  }

  public static ThreadSafeSQLiteDatabase openOrCreateDatabase(String path,
                                                              SQLiteDatabase.CursorFactory factory) {
    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, factory);

    return (new ThreadSafeSQLiteDatabase(database));
  }

  public static ThreadSafeSQLiteDatabase openOrCreateDatabase(String path,
                                                              SQLiteDatabase.CursorFactory factory,
                                                              DatabaseErrorHandler errorHandler) {
    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, factory, errorHandler);

    return (new ThreadSafeSQLiteDatabase(database));
  }

  @TargetApi(16)
  public static boolean deleteDatabase(File file) {
    return (SQLiteDatabase.deleteDatabase(file));
  }

  /**
   * Returns a bare SQLiteDatabase, not a wrapper, so its calls take no lock.
   */
  public static SQLiteDatabase create(SQLiteDatabase.CursorFactory factory) {
    return (SQLiteDatabase.create(factory));
  }

  /**
   * Reads without the lock, unlike setVersion.
   */
  public int getVersion() {
    return (database.getVersion());
  }

  public void setVersion(int version) {
    lock();
    database.setVersion(version);
    unlock();
  }

  public long getMaximumSize() {
    lock();
    long l = database.getMaximumSize();
    unlock();

    return (l);
  }

  public long setMaximumSize(long numBytes) {
    lock();
    long l = database.setMaximumSize(numBytes);
    unlock();

    return (l);
  }

  public long getPageSize() {
    lock();
    long l = database.getPageSize();
    unlock();

    return (l);
  }

  public void setPageSize(long numBytes) {
    lock();
    database.setPageSize(numBytes);
    unlock();
  }

  @Deprecated
  public void markTableSyncable(String table, String deletedTable) {
    lock();
    database.markTableSyncable(table, deletedTable);
    unlock();
  }

  @Deprecated
  public void markTableSyncable(String table, String foreignKey, String updateTable) {
    lock();
    database.markTableSyncable(table, foreignKey, updateTable);
    unlock();
  }

  public static String findEditTable(String tables) {
    return (SQLiteDatabase.findEditTable(tables));
  }

  /**
   * The compiled statement is returned after unlock, so executing it later happens outside this
   * lock.
   */
  public SQLiteStatement compileStatement(String sql) {
    lock();
    SQLiteStatement statement = database.compileStatement(sql);
    unlock();

    return (statement);
  }

  /**
   * Every query overload ends in the eleven-argument queryWithFactory, with nulls for any missing
   * limit or cancellation signal.
   */
  public Cursor query(boolean distinct, String table, String[] columns, String selection,
                      String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return (queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy,
            having, orderBy, limit, null));
  }

  public Cursor query(boolean distinct, String table, String[] columns, String selection,
                      String[] selectionArgs, String groupBy, String having, String orderBy, String limit,
                      CancellationSignal cancellationSignal) {
    return (queryWithFactory(null, distinct, table, columns, selection, selectionArgs, groupBy,
            having, orderBy, limit, cancellationSignal));
  }

  public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, boolean distinct,
                                 String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit) {
    return (queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs,
            groupBy, having, orderBy, limit, null));
  }

  @TargetApi(16)
  public Cursor queryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, boolean distinct,
                                 String table, String[] columns, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit,
                                 CancellationSignal cancellationSignal) {
    // Calls the database without lock(), so all query overloads run unlocked, unlike rawQuery.
    return (database.queryWithFactory(cursorFactory, distinct, table, columns, selection,
            selectionArgs, groupBy, having, orderBy, limit, cancellationSignal));
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                      String groupBy, String having, String orderBy) {
    return (query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null));
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                      String groupBy, String having, String orderBy, String limit) {
    return (query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return (rawQueryWithFactory(null, sql, selectionArgs, null, null));
  }

  public Cursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
    return (rawQueryWithFactory(null, sql, selectionArgs, null, cancellationSignal));
  }

  public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql,
                                    String[] selectionArgs, String editTable) {
    return (rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, null));
  }

  @TargetApi(16)
  public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory cursorFactory, String sql,
                                    String[] selectionArgs, String editTable,
                                    CancellationSignal cancellationSignal) {
    // Only opening the cursor is locked; rows are read later, after unlock.
    lock();

    Cursor cursor = database.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable,
            cancellationSignal);
    unlock();

    return (cursor);
  }

  /**
   * A SQLException becomes -1, and the finally releases the lock on both success and failure;
   * other exceptions propagate after unlocking.
   */
  public long insert(String table, String nullColumnHack, ContentValues values) {
    lock();

    long val;
    try {
      val = database.insertWithOnConflict(table, nullColumnHack, values,
              SQLiteDatabase.CONFLICT_NONE);
    } catch (SQLException e) {
      val = -1;
    } finally {
      unlock();
    }

    return (val);
  }

  /**
   * Same call as insert, but exceptions reach the caller; the finally still unlocks.
   */
  public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
    lock();

    long val;
    try {
      val = database.insertWithOnConflict(table, nullColumnHack, values,
              SQLiteDatabase.CONFLICT_NONE);
    } finally {
      unlock();
    }

    return (val);
  }

  /**
   * The inner insertWithOnConflict locks and unlocks itself. Entries are not counted, so its
   * unlock frees the lock, and the outer unlock finds it already free.
   */
  public long replace(String table, String nullColumnHack, ContentValues values) {
    lock();

    long val = insertWithOnConflict(table, nullColumnHack, values,
            SQLiteDatabase.CONFLICT_REPLACE);
    unlock();

    return (val);
  }

  /**
   * Takes the same path as replace; both let exceptions from insertWithOnConflict propagate.
   */
  public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
    lock();

    long val = insertWithOnConflict(table, nullColumnHack, values,
            SQLiteDatabase.CONFLICT_REPLACE);
    unlock();

    return (val);
  }

  /**
   * The general insert form; the finally frees the lock even when the insert throws.
   */
  public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values,
                                   int conflictAlgorithm) {
    lock();

    long val;
    try {
      val = database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    } finally {
      unlock();
    }

    return (val);
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    lock();
    int i;
    try {
      i = database.delete(table, whereClause, whereArgs);
    } finally {
      unlock();
    }

    return (i);
  }

  /**
   * Maps to updateWithOnConflict with CONFLICT_NONE, under the same finally rule.
   */
  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    lock();

    int i;
    try {
      i = database.updateWithOnConflict(table, values, whereClause, whereArgs,
              SQLiteDatabase.CONFLICT_NONE);
    } finally {
      unlock();
    }

    return (i);
  }

  public int updateWithOnConflict(String table, ContentValues values, String whereClause,
                                  String[] whereArgs, int conflictAlgorithm) {
    lock();

    int i;
    try {
      i = database.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    } finally {
      unlock();
    }

    return (i);
  }

  /**
   * SQL errors propagate after the finally unlocks.
   */
  public void execSQL(String sql) {
    lock();

    try {
      database.execSQL(sql);
    } finally {
      unlock();
    }
  }

  public void execSQL(String sql, Object[] bindArgs) {
    lock();

    try {
      database.execSQL(sql, bindArgs);
    } finally {
      unlock();
    }
  }

  @TargetApi(24)
  public void validateSql(@NonNull String sql, @Nullable CancellationSignal cancellationSignal) {
    lock();
    database.validateSql(sql, cancellationSignal);
    unlock();
  }

  public boolean isReadOnly() {
    lock();
    boolean b = database.isReadOnly();
    unlock();

    return (b);
  }

  public boolean isOpen() {
    lock();
    boolean b = database.isOpen();
    unlock();

    return (b);
  }

  public boolean needUpgrade(int newVersion) {
    lock();
    boolean b = database.needUpgrade(newVersion);
    unlock();

    return (b);
  }

  public final String getPath() {
    lock();
    String str = database.getPath();
    unlock();

    return (str);
  }

  public void setLocale(Locale locale) {
    lock();
    database.setLocale(locale);
    unlock();
  }

  public void setMaxSqlCacheSize(int cacheSize) {
    lock();
    database.setMaxSqlCacheSize(cacheSize);
    unlock();
  }

  @TargetApi(16)
  public void setForeignKeyConstraintsEnabled(boolean enable) {
    lock();
    database.setForeignKeyConstraintsEnabled(enable);
    unlock();
  }

  public boolean enableWriteAheadLogging() {
    lock();
    boolean b = database.enableWriteAheadLogging();
    unlock();

    return (b);
  }

  @TargetApi(16)
  public void disableWriteAheadLogging() {
    lock();
    database.disableWriteAheadLogging();
    unlock();
  }

  @TargetApi(16)
  public boolean isWriteAheadLoggingEnabled() {
    lock();
    boolean b = database.isWriteAheadLoggingEnabled();
    unlock();

    return (b);
  }

  public List<Pair<String, String>> getAttachedDbs() {
    lock();
    List<Pair<String, String>> list = database.getAttachedDbs();
    unlock();

    return (list);
  }

  public boolean isDatabaseIntegrityOk() {
    lock();
    boolean b = database.isDatabaseIntegrityOk();
    unlock();

    return (b);
  }

  @Override
  public String toString() {
    // Goes through getPath, so printing the wrapper waits while another thread holds the lock.
    return ("SQLiteDatabase: " + getPath());
  }
}
