/*
 * Drives the tracking settings screen through Robolectric against a local backend. Each test
 * checks what the screen shows and what ends up in the signed-in user's location sharing
 * configuration. All tests but the group one start from open(), which signs in a fresh phone
 * number and steps from the home screen into the settings activity. Actions are clicks on real
 * views and dialogs. After each action, AppSession.idle or AppSession.await lets the app's pending
 * work finish before config() reads the stored values. Location fixes and wake-ups are fed in by
 * hand, so sharing that stops at a place, or that is addressed to a group, can be followed fix by
 * fix.
 */
package com.velrodor.falcontrack.droid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.ui.groups.GroupListActivity;
import com.velrodor.falcontrack.droid.ui.home.HomeScreenTest;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.WakeUpApplication;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.UUID;

/**
 * The tracking settings screen, from the home screen's settings icon: how often the location is
 * shared, and until when or where.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSettingsTest {

    /**
     * Starts the local backend once, before any test of this class signs in.
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void aChosenFrequencyIsKeptAndShownAsChosen() {
        TrackSettingsActivity settings = open();
        settings.findViewById(R.id.home_track_frequency_layout).performClick();
        // Option 3 is the five-minute preset. Its label reads "City ride - every 5m" and the
        // stored frequency is 5 × 60 × 1000 = 300000 ms.
        ShadowDialog.getLatestDialog().findViewById(R.id.live_tracking_option3).performClick();
        // Lets the choice reach both the label and the stored configuration before either is read.
        AppSession.idle();
        assertEquals("City ride - every 5m", label(settings, R.id.follower_location_label));
        assertEquals(5 * 60 * 1000L, config().frequency.mFrequencyValue);

        // a custom interval of 90 minutes
        settings.findViewById(R.id.home_track_frequency_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.live_tracking_time_value);
        // Typing alone stores nothing; the IME done action below submits the value.
        value.setText("90");
        // The value is read in the unit of the tab selected at the time, so 90 becomes 90 × 60 ×
        // 1000 = 5400000 ms, and the label splits that into 1hr 30m.
        value.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppSession.idle();
        assertEquals("Custom - every 1hr 30m", label(settings, R.id.follower_location_label));
        assertEquals(90 * 60 * 1000L, config().frequency.mFrequencyValue);

        // shown again as it was entered
        settings.findViewById(R.id.home_track_frequency_layout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The reopened dialog shows the value as entered, 90, with tab 1 selected, rather than
        // converting the stored milliseconds into another unit.
        assertEquals("90", ((EditText) dialog.findViewById(R.id.live_tracking_time_value)).getText().toString());
        assertEquals(1, ((TabLayout) dialog.findViewById(R.id.live_tracking_time_tab_view)).getSelectedTabPosition());
    }

    @Test
    public void aCustomIntervalOfZeroHoursIsRefused() {
        TrackSettingsActivity settings = open();
        // Kept so the test can show that the refused interval leaves the stored frequency as it
        // was.
        long before = config().frequency.mFrequencyValue;
        settings.findViewById(R.id.home_track_frequency_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.live_tracking_time_value)).setText("0");
        ((TabLayout) dialog.findViewById(R.id.live_tracking_time_tab_view)).getTabAt(2).select();
        // Selecting tab 2 submits the 0 already typed in. Zero is refused with a toast and nothing
        // is stored.
        AppSession.idle();
        assertEquals("Interval should not be ZERO", ShadowToast.getTextOfLatestToast());
        assertEquals(before, config().frequency.mFrequencyValue);
    }

    @Test
    public void sharingUntilATimeTakesOnlyATimeToCome() {
        TrackSettingsActivity settings = open();
        settings.findViewById(R.id.home_track_till_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Turns on the time limit rather than the place limit; the day and time spinners used
        // below belong to it.
        dialog.findViewById(R.id.messenger_compose_reminder_checkbox_time).performClick();

        // today at midnight has passed
        dialog.findViewById(R.id.time_spinner).performClick();
        // choosePopupItem picks from the spinner's popup. This item opens a TimePickerDialog,
        // which is fetched as the latest dialog.
        AppSession.choosePopupItem("Pick a time...");
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Midnight of the current day has already passed whenever the test runs after 00:00, so
        // the save below is refused.
        timePicker.updateTime(0, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.findViewById(R.id.messenger_compose_reminder_save).performClick();
        assertEquals("Choose future date/time", ShadowToast.getTextOfLatestToast());
        // Zero shows that the refused save stored no end time.
        assertEquals(0, config().shareTillTimeInMillis);

        // tomorrow morning is to come
        dialog.findViewById(R.id.day_spinner).performClick();
        // Switching the day to Tomorrow leaves the end time at 8:00 the next day, as the expected
        // value below shows, and not at the midnight picked earlier.
        AppSession.choosePopupItem("Tomorrow");
        dialog.findViewById(R.id.messenger_compose_reminder_save).performClick();
        AppSession.idle();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Dividing by 60000 and multiplying back drops seconds and milliseconds from the stored
        // value, since only the minute is set on the expected calendar. For example, 8:00:42.250
        // compares as 8:00:00.000.
        assertEquals(tomorrow.getTimeInMillis(), config().shareTillTimeInMillis / 60000 * 60000);
        // The expected label is built with CalendarResolver in the pattern "EEE, MMM d, h:mm a",
        // from the expected time rather than the stored one.
        assertEquals("Share my location till " + CalendarResolver.getInstance().newCalendar(tomorrow.getTimeInMillis())
                .getDateTimeLabel("EEE, MMM d, h:mm a"), label(settings, R.id.follower_track_till_label));
        // Saving a future end time also turns sharing on; await polls until the tracker listens
        // for location updates.
        AppSession.await("sharing on", () -> LocationTracker.getInstance().isListeningUpdates());
    }

    @Test
    public void aSavedTimeIsKeptWhenTheLimitIsOpenedAndSavedAgain() {
        TrackSettingsActivity settings = open();
        settings.findViewById(R.id.home_track_till_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.messenger_compose_reminder_checkbox_time).performClick();
        dialog.findViewById(R.id.day_spinner).performClick();
        AppSession.choosePopupItem("Tomorrow");
        dialog.findViewById(R.id.time_spinner).performClick();
        AppSession.choosePopupItem("Afternoon (1:00 PM)");
        dialog.findViewById(R.id.messenger_compose_reminder_save).performClick();
        AppSession.idle();
        // The exact stored instant. It is compared whole below, not rounded to the minute.
        long saved = config().shareTillTimeInMillis;

        // opened again and saved as shown: still tomorrow at 1 PM
        settings.findViewById(R.id.home_track_till_layout).performClick();
        // Saving the reopened dialog without touching it must write back the same instant, so the
        // dialog has to load tomorrow at 1 PM from the saved value.
        ShadowDialog.getLatestDialog().findViewById(R.id.messenger_compose_reminder_save).performClick();
        AppSession.idle();
        assertEquals(saved, config().shareTillTimeInMillis);
    }

    @Test
    public void sharingUntilAPlaceStopsOnReachingIt() {
        TrackSettingsActivity settings = open();
        // Sharing is started from this button first; the place limit is checked against the fixes
        // that arrive while sharing is on.
        settings.findViewById(R.id.trip_start_stop_button).performClick();
        AppSession.await("sharing on", () -> LocationTracker.getInstance().isListeningUpdates());
        long start = System.currentTimeMillis();
        // The first fix, well away from the place set below. Its last argument is its time in
        // milliseconds, and the later fixes are timed from it.
        AppSession.fix(12.9716, 77.5946, 10, start);
        settings.findViewById(R.id.home_track_till_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.messenger_compose_reminder_checkbox_place).performClick();
        // the place searched for, then pinned on the picker
        dialog.findViewById(R.id.messenger_compose_reminder_place_container).performClick();
        // The first picker is confirmed with a name and coordinates. Its result makes the app open
        // the picker a second time.
        pick(settings, "Office", 12.9352, 77.6245);
        // The second picker is confirmed with the name only, leaving its coordinate fields as the
        // picker opened them.
        pick(settings, "Office", null, null);
        // The place field shows the chosen name, not coordinates.
        assertEquals("Office", ((TextView) dialog.findViewById(R.id.messenger_compose_reminder_place_container)).getText().toString());
        dialog.findViewById(R.id.messenger_compose_reminder_save).performClick();
        AppSession.idle();
        assertEquals("Share my location till Office", label(settings, R.id.follower_track_till_label));
        // on the way, then there: a fix at each wake-up of the default frequency (90 s)
        AppSession.wakeUp(WakeUpApplication.class);
        AppSession.await("listening again", () -> LocationTracker.getInstance().isListeningUpdates());
        // 91000 ms is just past one 90 s interval. This fix lies about 0.015° of latitude from the
        // office, and sharing stays on.
        AppSession.fix(12.9500, 77.6100, 10, start + 91000);
        assertTrue(LocationTracker.getInstance().isListeningUpdates());
        AppSession.wakeUp(WakeUpApplication.class);
        AppSession.await("listening again", () -> LocationTracker.getInstance().isListeningUpdates());
        // 182000 ms is two intervals plus 2 s. This fix is 0.0001° off the office on each axis,
        // about 15 m away, and reaching it ends sharing.
        AppSession.fix(12.9353, 77.6246, 10, start + 182000);
        AppSession.await("sharing off", () -> !LocationTracker.getInstance().isListeningUpdates());
        // Reaching the place clears the place limit and turns sharing off in the stored
        // configuration.
        assertNull(config().shareTillLocation);
        assertEquals(0, config().sharingOn);
    }

    @Test
    public void sharingWithAChosenGroupAddressesMyFixesToItsMembers() throws Exception {
        // Try-with-resources closes Olga's device when the test ends, whether it passes or fails.
        try (OtherDevice olga = OtherDevice.signUp("Olga Other")) {
            HomeActivity home = HomeScreenTest.signInWithLocation();
            HomeScreenTest.followEachOther(home, olga);
            // my other device puts Olga in my group Family; the app reloads my data from the drawer
            String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
            // The group Family, with Olga as its one member, is written straight to the backend as
            // the user's own with a C operation. The app holds no copy of it until the reload
            // below.
            BackendCalls.post("/geonodelist/update", new JSONObject().put("geo_node_list", new JSONArray()
                    .put(new JSONObject().put("node_uuid", UUID.randomUUID().toString()).put("node_type", "followers").put("node_name", "Family")
                            .put("owner_uuid", me).put("owner_type", "member").put("CRUDOperation", "C")
                            .put("member_association_list", new JSONArray().put(new JSONObject().put("associated_to_uuid", olga.uuid))))));
            ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_reload, 0);
            // The reload passes through DataSyncActivity before a new HomeActivity opens, and home
            // is replaced by that new screen.
            home = AppSession.next(AppSession.next(home, DataSyncActivity.class), HomeActivity.class);
            AppSession.awaitOnline();

            // sharing starts from where the phone is: that fix goes to all who follow me
            long start = System.currentTimeMillis();
            // Fed in before sharing starts, so this is the first fix sent once sharing is on.
            AppSession.fix(12.9716, 77.5946, 10, start);
            home.findViewById(R.id.home_button_bar_layout).performClick();
            AppSession.await("sharing on", () -> LocationTracker.getInstance().isListeningUpdates());
            // Olga's device is polled until a fix carrying this latitude arrives.
            OtherDevice.Received first = olga.awaitReceived("my fix", received -> isMyFix(received, "12.9716"));
            // With no group chosen, the content carries no to_recipient_list, so the fix is not
            // narrowed to any recipient.
            assertFalse(new JSONObject(first.message.getString("content")).has("to_recipient_list"));

            // shared with Family alone, from the settings' "Share location to"
            home.findViewById(R.id.home_settings_icon).performClick();
            TrackSettingsActivity settings = AppSession.next(home, TrackSettingsActivity.class);
            settings.findViewById(R.id.home_visibility_group_layout).performClick();
            GroupListActivity groups = AppSession.next(settings, GroupListActivity.class);
            RecyclerView list = groups.findViewById(R.id.group_list_view);
            // Scans every laid-out row and clicks the one named Family to select it.
            for (View row : AppSession.rows(list)) {
                TextView name = row.findViewById(R.id.group_list_item_name);
                if (name.getText().toString().equals("Family")) name.performClick();
            }
            AppSession.idle();
            // The done button saves the choice and finishes the group list, which isFinishing
            // confirms.
            groups.findViewById(R.id.group_list_done_fab).performClick();
            AppSession.idle();
            assertTrue(groups.isFinishing());
            settings.onBackPressed();
            AppSession.idle();

            // the fix at the next wake-up of the default frequency (90 s) is addressed to Family's member
            AppSession.wakeUp(WakeUpApplication.class);
            AppSession.await("listening again", () -> LocationTracker.getInstance().isListeningUpdates());
            // 91000 ms is just past one 90 s interval after the first fix.
            AppSession.fix(12.9816, 77.6046, 10, start + 91000);
            OtherDevice.Received next = olga.awaitReceived("my next fix", received -> isMyFix(received, "12.9816"));
            // Once the group is chosen, the next fix names Family's single member, Olga, in
            // to_recipient_list.
            JSONArray recipients = new JSONObject(next.message.getString("content")).getJSONArray("to_recipient_list");
            assertEquals(1, recipients.length());
            assertEquals(olga.uuid, recipients.getString(0));
        }
    }

    /**
     * Matches on message_type 101 and on the latitude as text inside the content. Each fix in a
     * test therefore needs a latitude that the others don't contain, as 12.9716 and 12.9816 here.
     */
    private static boolean isMyFix(OtherDevice.Received received, String latitude) {
        return received.message.optInt("message_type") == 101 && received.message.optString("content").contains(latitude);
    }

    /**
     * Grants fine location, then signs in a newly generated phone number so each test starts as a
     * different user. It then follows the settings icon to the screen that AppSession.next
     * returns.
     */
    private static TrackSettingsActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        home.findViewById(R.id.home_settings_icon).performClick();
        return AppSession.next(home, TrackSettingsActivity.class);
    }

    /** The picker stand-in the screen started last, filled in (or as it opened) and confirmed; its answer goes back. */
    private static void pick(Activity screen, String name, Double latitude, Double longitude) {
        // Takes the most recent activity started for a result, so calls to pick must follow the
        // order in which the app starts pickers.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Builds the picker from that same intent and runs it through setup, so its form is laid
        // out before it is filled in.
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, started.intent).setup().get();
        // The form is the first child of the content view. Its children 0, 2 and 3 are the name,
        // latitude and longitude fields, and child 4 confirms.
        LinearLayout form = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A null argument leaves that field as the picker filled it on opening.
        if (name != null) ((EditText) form.getChildAt(0)).setText(name);
        if (latitude != null) ((EditText) form.getChildAt(2)).setText(String.valueOf(latitude));
        if (longitude != null) ((EditText) form.getChildAt(3)).setText(String.valueOf(longitude));
        form.getChildAt(4).performClick();
        // Hands the picker's result code and intent back to the screen that asked for them, then
        // idles so the screen handles the result.
        shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppSession.idle();
    }

    private static String label(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the configuration the user model holds at this moment, so a call after idle or await
     * sees the latest saved values. The cast requires the user model to be an FTUserModel.
     */
    private static LocationSharingConfigDTO config() {
        return ((FTUserModel) MessengerFactory.getInstance().getUserModel()).getLocationSharingConfiguration();
    }
}
