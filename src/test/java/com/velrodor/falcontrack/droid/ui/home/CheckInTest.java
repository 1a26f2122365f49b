/*
 * Drives the check-in screen from the home screen's check-in button in three tests, each signed in
 * as a fresh user against a local backend. A location fix fed through AppSession.fix fills the "my
 * location" row, and place search answers from a geocoder shadow preset with one address. Every
 * check-in or check-out goes through confirm, which checks the dialog label, taps the action and
 * waits for the screen to close with the synced toast. The tests then read the recorded geo events
 * from the server, or, in the follower test, the message delivered to another device.
 */
package com.velrodor.falcontrack.droid.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Address;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.Places;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/**
 * Check in and out from the home screen's check-in button, as a new user does.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void checkInAtTheCurrentPlaceThenCheckOutOfItFromTheList() throws Exception {
        // Taken before sign-in and passed to geoEventsOf as the earliest time, so only events made
        // by this test are counted.
        long start = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;

        // no fix yet: the screen asks the location service for one
        CheckInActivity checkIn = open(home);
        // Given only after the screen is open; until then the row has no address to show.
        AppSession.fix(12.9716, 77.5946, 20, System.currentTimeMillis());
        View myLocation = checkIn.findViewById(R.id.checkin_list_item_view_row);
        AppSession.await("my location's row", () -> myLocation.findViewById(R.id.checkin_location_address).getVisibility() == View.VISIBLE);

        myLocation.performClick();
        // The label still reads "Fetching my location..." as the place name at the moment of
        // confirming.
        confirm(checkIn, R.id.checkin_dialog_checkin_button, "You have selected Fetching my location... in Default - Can see me. Please select the action.");
        JSONArray events = BackendCalls.geoEventsOf(me, start);
        assertEquals(1, events.length());
        // A check-in is recorded with observation 1.
        assertEquals(1, events.getJSONObject(0).getInt("observation"));

        // the place made there is now in the list
        checkIn = open(home);
        // The check-in made a place, so the reopened list holds exactly that one row.
        RecyclerView places = checkIn.findViewById(R.id.checkin_locations_recycler_view);
        assertEquals(1, places.getAdapter().getItemCount());
        AppSession.rows(places).get(0).performClick();
        confirm(checkIn, R.id.checkin_dialog_checkout_button, null);
        events = BackendCalls.geoEventsOf(me, start);
        assertEquals(2, events.length());
        // Index 0 now holds the check-out with observation 2, so the newest event comes first;
        // both events point at the same geo_uuid, the place checked in at.
        assertEquals(2, events.getJSONObject(0).getInt("observation"));
        assertEquals(events.getJSONObject(0).getString("geo_uuid"), events.getJSONObject(1).getString("geo_uuid"));
    }

    @Test
    public void checkInAtAPlaceFoundBySearch() throws Exception {
        long start = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // Built in Locale.US, with its feature name, one address line and a point; setFromLocation
        // makes the geocoder return this single address.
        Address park = new Address(Locale.US);
        park.setFeatureName("Cubbon Park");
        park.setAddressLine(0, "Kasturba Road, Bengaluru, Karnataka 560001, India");
        park.setLatitude(12.9763);
        park.setLongitude(77.5929);
        shadowOf(Places.geocoderOf(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(park));

        CheckInActivity checkIn = open(home);
        AppSession.fix(12.9716, 77.5946, 20, System.currentTimeMillis());
        ((EditText) checkIn.findViewById(R.id.checkin_place_search_field)).setText("Cubbon");
        RecyclerView found = checkIn.findViewById(R.id.checkin_google_places_results_list);
        // Typing starts the search, and the test waits until exactly one suggestion is shown.
        AppSession.await("the search's suggestion", () -> found.getAdapter().getItemCount() == 1);

        assertEquals("Cubbon Park", ((TextView) AppSession.rows(found).get(0).findViewById(R.id.place_info_address)).getText().toString());
        // The suggestion is tapped as a down event and an up event 50 ms later, both at point (10,
        // 10) near the list's top, where the single row sits.
        long now = SystemClock.uptimeMillis();
        found.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        found.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        confirm(checkIn, R.id.checkin_dialog_checkin_button, "You have selected Cubbon Park in Default - Can see me. Please select the action.");
        JSONArray events = BackendCalls.geoEventsOf(me, start);
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals(1, event.getInt("observation"));
        assertEquals("Cubbon Park", event.getString("geo_label"));
        // the place checked in at is the geocoder's, on the server with its point and address
        JSONArray nodes = BackendCalls.post("/mydata", new JSONObject()).getJSONArray("geo_node_list");
        JSONObject place = null;
        for (int i = 0; i < nodes.length(); i++) {
            if (event.getString("geo_uuid").equals(nodes.getJSONObject(i).getString("node_uuid"))) place = nodes.getJSONObject(i);
        }
        // Compared with a tolerance of 1e-6 degrees.
        assertEquals(12.9763, place.getDouble("geo_latitude"), 1e-6);
        assertEquals(77.5929, place.getDouble("geo_longitude"), 1e-6);
        assertEquals("Kasturba Road, Bengaluru, Karnataka 560001, India", place.getString("geo_address"));
    }

    @Test
    public void aCheckInReachesTheFollowers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        OtherDevice.awaitAppListening();
        // The follower device is closed by try-with-resources when the block ends, pass or fail.
        try (OtherDevice ravi = OtherDevice.acceptedFollower(home, me, "Ravi")) {

            CheckInActivity checkIn = open(home);
            AppSession.fix(12.9716, 77.5946, 20, System.currentTimeMillis());
            View myLocation = checkIn.findViewById(R.id.checkin_list_item_view_row);
            AppSession.await("my location's row", () -> myLocation.findViewById(R.id.checkin_location_address).getVisibility() == View.VISIBLE);
            myLocation.performClick();
            confirm(checkIn, R.id.checkin_dialog_checkin_button, null);

            // The predicate accepts any data, so the first GeoEventDTO message Ravi gets is taken.
            JSONObject event = ravi.awaitApi("Ravi told of the check-in", GeoEventDTO.CLASS_NAME, data -> true);
            assertEquals(me, event.getString("observed_by_entity_uuid"));
            assertEquals(1, event.getInt("observation"));
            // Read from time 0, the account's first event is this check-in, the only one made, and
            // Ravi's copy has the same event_uuid.
            assertEquals(BackendCalls.geoEventsOf(me, 0).getJSONObject(0).getString("event_uuid"), event.getString("event_uuid"));
        }
    }

    private static CheckInActivity open(HomeActivity home) {
        // AppSession.next returns the CheckInActivity that the tap on the button starts.
        home.findViewById(R.id.checkin_fab_icon).performClick();
        return AppSession.next(home, CheckInActivity.class);
    }

    /** Takes the action in the confirmation dialog; the screen closes once the server has the event. */
    private static void confirm(CheckInActivity checkIn, int action, String expectedLabel) {
        // Pending work runs first, so the dialog opened by the row tap is the latest one. A null
        // label skips the text check. The wait ends only once the screen is finishing, and then
        // the toast must report the sync.
        AppSession.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (expectedLabel != null) {
            assertEquals(expectedLabel, ((TextView) dialog.findViewById(R.id.checkin_confirmation_label)).getText().toString());
        }
        dialog.findViewById(action).performClick();
        AppSession.await("the event synced", checkIn::isFinishing);
        assertEquals("The event synced successfully", ShadowToast.getTextOfLatestToast());
    }
}
