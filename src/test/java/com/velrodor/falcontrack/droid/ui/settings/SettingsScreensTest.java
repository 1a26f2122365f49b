/*
 * Robolectric tests reach each settings screen the way a signed-in user does: sign in, pick
 * Settings in the home drawer, tap a row of the settings list, then an item in that screen's
 * ListView. openSettings, openFromSettings, clickRow and clickItem chain these steps and return
 * the screen AppSession.next finds started, so each test begins on the screen it checks. Settings
 * rows are used by fixed position, 0 for the profile to 6 for About and help, where row 3,
 * Notifications, starts nothing. Checks cover started intents, dialog state, list sub-texts, the
 * data-usage choice read back from its stored file, and the terms page fetched over HTTP.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.storage.LookUpDAO;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BuildConfig;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity;
import com.velrodor.falcontrack.droid.ui.settings.aboutandhelp.AboutAndHelpActivity;
import com.velrodor.falcontrack.droid.ui.settings.account.ChangeNumberActivity;
import com.velrodor.falcontrack.droid.ui.settings.account.ChangeNumberNextActivity;
import com.velrodor.falcontrack.droid.ui.settings.account.PrivacyActivity;
import com.velrodor.falcontrack.droid.ui.settings.account.SettingsAccountActivity;
import com.velrodor.falcontrack.droid.ui.settings.chats.SettingsChatBackupActivity;
import com.velrodor.falcontrack.droid.ui.settings.chats.SettingsChatsActivity;
import com.velrodor.falcontrack.droid.ui.settings.contacts.SettingsContactsActivity;
import com.velrodor.falcontrack.droid.ui.settings.datausage.SettingsDataUsageActivity;
import com.velrodor.falcontrack.sync.dtos.DataUsageDTO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The settings screens, reached as a signed-in user reaches them: the home drawer's Settings item,
 * then the rows of each list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Runs once before any test, so all tests share one back end; each test signs in a fresh
     * number.
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void theDrawerOpensTheSettingsListWhoseRowsOpenTheirScreens() {
        SettingListActivity settings = openSettings(AppSession.newPhoneNumber());
        assertEquals("Settings", ((TextView) settings.findViewById(R.id.toolbar_title)).getText().toString());
        // Each index is a row position; null marks the row that must start no screen.
        Class<?>[] screens = {ProfileActivity.class, SettingsAccountActivity.class, SettingsChatsActivity.class, null,
                SettingsDataUsageActivity.class, SettingsContactsActivity.class, AboutAndHelpActivity.class};
        for (int row = 0; row < screens.length; row++) {
            clickRow(settings, row);
            // getNextStartedActivity removes what it returns, so each row's check sees only that
            // row's start.
            Intent started = shadowOf(settings).getNextStartedActivity();
            if (screens[row] == null) {
                assertNull("Notifications opens nothing", started);
            } else {
                assertEquals(screens[row].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void aPrivacyChoiceIsKeptOnItsRow() {
        // Row 1 opens the account screen, whose item 0 is privacy.
        SettingsAccountActivity account = openFromSettings(AppSession.newPhoneNumber(), 1, SettingsAccountActivity.class);
        PrivacyActivity privacy = clickItem(account, R.id.settings_account_list, 0, PrivacyActivity.class);
        ListView list = privacy.findViewById(R.id.settings_privacy_list);

        // Third privacy row: Nobody is picked and the dialog is left with the cancel button.
        shadowOf(list).performItemClick(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.nobody_radioButton).performClick();
        dialog.findViewById(R.id.cancel_tv).performClick();
        // Lets the dismissal and the list refresh run before checking.
        AppSession.idle();

        assertFalse(dialog.isShowing());
        // The choice shows on its own row while row 0 keeps Everyone.
        assertEquals("Nobody", subText(list, 2));
        assertEquals("Everyone", subText(list, 0));
    }

    @Test
    public void changeNumberLeadsToItsNextStep() {
        SettingsAccountActivity account = openFromSettings(AppSession.newPhoneNumber(), 1, SettingsAccountActivity.class);
        // Account item 2 opens Change number.
        ChangeNumberActivity changeNumber = clickItem(account, R.id.settings_account_list, 2, ChangeNumberActivity.class);
        assertEquals("Change number", ((TextView) changeNumber.findViewById(R.id.toolbar_title)).getText().toString());

        // The toolbar's next menu item moves on to the second step, which has the same title.
        shadowOf(changeNumber).clickMenuItem(R.id.action_next);
        ChangeNumberNextActivity next = AppSession.next(changeNumber, ChangeNumberNextActivity.class);
        assertEquals("Change number", ((TextView) next.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void theChatFontSizeDialogAndChatBackupOpen() {
        SettingsChatsActivity chats = openFromSettings(AppSession.newPhoneNumber(), 2, SettingsChatsActivity.class);
        ListView list = chats.findViewById(R.id.settings_chats_list);
        // The dialog count is noted, so item 0 opening no dialog can be checked by the count
        // staying the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(list).performItemClick(0);
        assertEquals("Enter is send opens no dialog", dialogs, ShadowDialog.getShownDialogs().size());

        // Item 1 opens the font size dialog; its cancel button closes it.
        shadowOf(list).performItemClick(1);
        Dialog fontSize = ShadowDialog.getLatestDialog();
        assertTrue(fontSize.isShowing());
        fontSize.findViewById(R.id.cancel_tv).performClick();
        assertFalse(fontSize.isShowing());

        // Item 3 opens chat backup; reaching that screen is the check.
        clickItem(chats, R.id.settings_chats_list, 3, SettingsChatBackupActivity.class);
    }

    @Test
    public void dataUsageChoicesAreSavedWithAllMediaOnceAllFourAreChosen() throws Exception {
        SettingsDataUsageActivity dataUsage = openFromSettings(AppSession.newPhoneNumber(), 4, SettingsDataUsageActivity.class);
        // Row 4 opens data usage; the view with id amigo opens the media choice dialog.
        dataUsage.findViewById(R.id.amigo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.photos_checkBox).performClick();
        dialog.findViewById(R.id.ok_tv).performClick();
        // Read from the stored file, the flags are 1 or 0: photos alone gives photo 1, video 0 and
        // all media 0.
        DataUsageDTO saved = stored();
        assertEquals(1, saved.isPhotoChecked);
        assertEquals(0, saved.isVideoChecked);
        assertEquals(0, saved.isAllMediaChecked);

        // Audio, video and document join photos, so with all four ticked OK saves all media as 1.
        for (int id : new int[]{R.id.audio_checkBox, R.id.video_checkBox, R.id.document_checkBox, R.id.ok_tv}) {
            dialog.findViewById(id).performClick();
        }
        saved = stored();
        assertEquals(1, saved.isDocumentChecked);
        assertEquals(1, saved.isAllMediaChecked);
    }

    @Test
    public void aDataUsageChoiceUntickedAgainIsSavedOffAndOkClosesTheDialog() throws Exception {
        SettingsDataUsageActivity dataUsage = openFromSettings(AppSession.newPhoneNumber(), 4, SettingsDataUsageActivity.class);
        dataUsage.findViewById(R.id.amigo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Photos is clicked twice, on then off, so three of four are ticked: photo 0, document 1,
        // all media 0.
        for (int id : new int[]{R.id.photos_checkBox, R.id.audio_checkBox, R.id.video_checkBox, R.id.document_checkBox,
                R.id.photos_checkBox, R.id.ok_tv}) {
            dialog.findViewById(id).performClick();
        }
        DataUsageDTO saved = stored();
        assertEquals(0, saved.isPhotoChecked);
        assertEquals(1, saved.isDocumentChecked);
        assertEquals(0, saved.isAllMediaChecked);
        // OK also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inviteAFriendSharesTheInviteText() {
        SettingsContactsActivity contacts = openFromSettings(AppSession.newPhoneNumber(), 5, SettingsContactsActivity.class);
        // Contacts item 0 is the invite.
        shadowOf((ListView) contacts.findViewById(R.id.settings_contacts_list)).performItemClick(0);

        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        // The invite is a chooser whose EXTRA_INTENT is a send intent whose text names
        // FalconTrack.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("FalconTrack"));
    }

    @Test
    public void termsAndPrivacyPolicyOpensTheServersTermsPage() throws Exception {
        AboutAndHelpActivity about = openFromSettings(AppSession.newPhoneNumber(), 6, AboutAndHelpActivity.class);
        // About and help item 3 opens the terms page.
        shadowOf((ListView) about.findViewById(R.id.about_and_help_list)).performItemClick(3);

        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is the build's server base with /terms.html; it is fetched from the running back
        // end, which must answer 200 and at least one byte.
        assertEquals(BuildConfig.HTTP_SERVER_BASE_URL + "/terms.html", view.getDataString());
        HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream page = connection.getInputStream()) {
            assertTrue(page.read() >= 0);
        }
    }

    /**
     * Signs in a new user and runs the drawer's Settings action through the menu's
     * performIdentifierAction, then takes the settings screen it starts.
     */
    private static SettingListActivity openSettings(String phoneNumber) {
        HomeActivity home = AppSession.signIn(phoneNumber);
        NavigationView drawer = home.findViewById(R.id.home_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return AppSession.next(home, SettingListActivity.class);
    }

    /**
     * Opens settings, taps the given row and returns the screen that row must start.
     */
    private static <T extends Activity> T openFromSettings(String phoneNumber, int row, Class<T> screen) {
        SettingListActivity settings = openSettings(phoneNumber);
        clickRow(settings, row);
        return AppSession.next(settings, screen);
    }

    /**
     * Scrolls and idles first so the row is laid out; findViewHolderForAdapterPosition is null for
     * a row that is not.
     */
    private static void clickRow(SettingListActivity settings, int row) {
        RecyclerView rows = settings.findViewById(R.id.messenger_recyclerview_for_settings);
        rows.scrollToPosition(row);
        AppSession.idle();
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /**
     * Taps a ListView item by position and returns the screen it must start.
     */
    private static <T extends Activity> T clickItem(Activity from, int listId, int position, Class<T> screen) {
        shadowOf((ListView) from.findViewById(listId)).performItemClick(position);
        return AppSession.next(from, screen);
    }

    private static String subText(ListView list, int position) {
        // getView with no recycled view builds the row from the adapter's current data, so the
        // sub-text reflects the latest choice.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.sub_text)).getText().toString();
    }

    /** The selection as stored, read from its file (not the model's cache). */
    private static DataUsageDTO stored() {
        // A new LookUpDAO keyed by the class's simple name reads the stored selection through the
        // platform's file accessor.
        return new LookUpDAO<DataUsageDTO>(DataUsageDTO.class.getSimpleName(),
                PlatformFactoryLocator.getPlatformFactory().getFileAccessor()).read(null);
    }
}
