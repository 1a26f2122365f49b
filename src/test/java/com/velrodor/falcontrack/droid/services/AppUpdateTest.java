package com.velrodor.falcontrack.droid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.ui.SplashActivity;
import com.velrodor.messenger.services.AppUpdateService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * The update gate: the builds the server accepts come with its answers (here to a push's sync), and
 * the home screen asks for an update when this build is behind.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    /**
     * Each test is a new process of the app, as the app after its restart: the update status it keeps in a
     * static field is not known yet, and no update is in progress.
     */
    @Before
    public void newProcess() throws Exception {
        Field status = AppUpdateService.class.getDeclaredField("appUpgradeStatus");
        status.setAccessible(true);
        status.setInt(null, -1);
        Field inProgress = AppUpdateService.class.getDeclaredField("appUpdateProcessStatus");
        inProgress.setAccessible(true);
        inProgress.setInt(null, 0);
    }

    @Test
    public void aBuildTheServerNoLongerAcceptsIsAskedToUpdate() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber());
        LocalBackend.start().setAcceptedBuilds(15, 15);
        try {
            BackgroundSyncTest.push(6, "Ravi added you to Family");
        } finally {
            LocalBackend.start().setAcceptedBuilds(0, 0);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Your version V0.1.4 is no longer supported, click ‘update now’ to update",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aNewerBuildDeclinedIsNotOfferedAgain() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber());
        LocalBackend.start().setAcceptedBuilds(14, 15);
        try {
            BackgroundSyncTest.push(6, "Ravi added you to Family");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals("No thanks", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppSession.idle();
            assertEquals(1, updateDialogsShown());

            BackgroundSyncTest.push(6, "Asha added you to Friends");
            assertEquals(1, updateDialogsShown());

            // the server then no longer accepts this build; the next push's sync tells it so
            LocalBackend.start().setAcceptedBuilds(15, 15);
            BackgroundSyncTest.push(6, "Dev added you to Work");
            // restarted again, the splash asks for the update, declined before or not
            AppSession.restartProcess();
            newProcess();
            int shown = updateDialogsShown();
            AppSession.launch(SplashActivity.class);
            AppSession.awaitInRealTime("the update asked for", () -> updateDialogsShown() > shown);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Your version V0.1.4 is no longer supported, click ‘update now’ to update",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Update now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        } finally {
            LocalBackend.start().setAcceptedBuilds(0, 0);
        }
    }

    private static int updateDialogsShown() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Falcon Track - Update".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) shown++;
        }
        return shown;
    }
}
