package com.velrodor.falcontrack.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.velrodor.falcontrack.droid.ui.SplashActivity;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The app starts from its launcher screen as a device starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void aNewUserStartsOnTheSignUpScreenOverTheCreatedDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An instanceof check, so a subclass of FalconTrackApplication also passes.
        assertTrue(app instanceof FalconTrackApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = null;
        long until = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s: each pass runs the queued main-looper work so the splash can
        // route, then sleeps 20 ms so background threads can progress.
        while (next == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());

        Set<String> tables = new HashSet<>();
        // Read-only, so the check itself can neither create the file nor add tables.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("falcon_track.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        } finally {
            database.close();
        }
        // Each listed name must be present; extra tables do not fail the test.
        for (String table : new String[]{"Geo", "GeoGroup", "GeoEvent", "SyncStats", "Topic", "Message", "Inbox", "Member", "EntityJson"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
    }
}
