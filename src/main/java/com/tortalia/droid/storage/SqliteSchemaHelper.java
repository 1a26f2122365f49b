/*
 * Drives SQLiteOpenHelper for one connector. New databases get the create statements in onCreate,
 * and existing ones get them in onOpen. onUpgrade only records the old version. onOpen then hands
 * the database to connector.onSqliteDatabaseOpen.
 */
package com.tortalia.droid.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class SqliteSchemaHelper extends SQLiteOpenHelper {

   private final SqliteConnector connector;
   private int upgradedFromVersion;

   private boolean created;
   private boolean opened;

   public SqliteSchemaHelper(SqliteConnector connector, Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this.connector = connector;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        created = true;
        connector.createTableSchema(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs no SQL. It only keeps oldVersion, for example 3 when moving from 3 to 5, for
        // getMigratedFromVersionNumber.
        upgradedFromVersion = oldVersion;
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // database already existed: run the create statements on it as well
        if(!created) {
            connector.createTableSchema(db);
        }

        opened = true;

        // Comes after the schema statements, so the connector and its listener see the full
        // schema.
        connector.onSqliteDatabaseOpen(db);
    }

    public final int getUpgradedFromVersion() {
        return upgradedFromVersion;
    }
}
