/*
 * Opens a connector's database on a background thread, then reports the result through the
 * connector on AsyncTask's post-execute thread. doInBackground calls openDatabaseNow and waits for
 * the open state. onPostExecute picks notifySqliteLoadingFailed or notifySqliteLoaded from the
 * failed flag.
 */
package com.tortalia.droid.storage;

import android.os.AsyncTask;

import com.tortalia.mobile.MobilePlatformFactoryLocator;

final class SqliteLoaderTask extends AsyncTask<String, Void, Void> {

    private SqliteConnector connector;
    /**
     * Set only when openDatabaseNow throws, and read in onPostExecute.
     */
    private boolean failed;

    public SqliteLoaderTask(SqliteConnector connector) {
        this.connector = connector;
    }

    private static boolean isDebugEnabled() {
        return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
    }

    @Override
    protected final Void doInBackground(String... params) {

        return loadDatabase();
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (isDebugEnabled())
            System.out.println("SQLDebug : SQLiteDatabaseLoader onPostExecute");

        if(failed) {
            connector.notifySqliteLoadingFailed();
        } else {
            connector.notifySqliteLoaded();
        }
    }


    private Void loadDatabase() {
        // Renames the pool thread so the debug lines, which print the thread name, show the
        // loader.
        Thread.currentThread().setName("SQLiteDatabaseLoader");

        try {
            connector.openDatabaseNow();
        } catch(Exception ex) {
            failed = true;
            ex.printStackTrace();

            return null;
        }

        // Spins without sleeping until openState is 3. A normal return from openDatabaseNow means
        // onOpen already ran onSqliteDatabaseOpen, which sets 3, so the check usually passes at
        // once.
        while (!connector.isSqliteDatabaseOpen()) {
            // wait if not open
            if (isDebugEnabled())
                System.out.println("SQLDebug :  SQLiteDatabaseLoader#doInBackground ..Waiting for sqlite to load...");
        }

        return null;
    }

}
