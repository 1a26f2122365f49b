/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the real one needs SQLCipher's native
 * library, built for Android devices only). Every call is handed on to android.database.sqlite.SQLiteDatabase:
 * the key is accepted and not applied, so the file is a plain, unencrypted SQLite database
 * (and "PRAGMA rekey", unknown to plain SQLite, does nothing).
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    android.database.sqlite.SQLiteDatabase unwrap() {
        return database;
    }

    /** Loads SQLCipher's native libraries in the real library; there are none to load here. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        database.execSQL(sql);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
