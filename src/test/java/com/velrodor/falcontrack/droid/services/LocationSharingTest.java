/*
 * Checks that location fixes reach an accepted follower's device. The app signs in, a follower
 * subscribes to the user's followers topic, and sharing is switched on. Two fixes are fed 91 s
 * apart, with a fired wake-up between them. locations rebuilds the follower's received location
 * entries in arrival order, and the test compares their count and latitudes.
 */
package com.velrodor.falcontrack.droid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Sharing one's location with a follower, who is another user on their own device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void twoFixesAtDifferentPlacesReachTheFollower() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        OtherDevice.awaitAppListening();
        try (OtherDevice ravi = OtherDevice.acceptedFollower(home, me, "Ravi")) {
            // The MQTT "#" wildcard covers every subtopic under the followers inbox.
            ravi.subscribe("chat/room/" + me + "/inbox/followers/#");

            home.findViewById(R.id.home_button_bar_layout).performClick();
            long start = System.currentTimeMillis();
            AppSession.fix(12.9716, 77.5946, 10, start);
            AppSession.await("the first fix sent", () -> locations(ravi, me).size() == 1);
            // the default frequency (90 s) passes: the app wakes for its next fix
            AppSession.wakeUp(WakeUpApplication.class);
            AppSession.await("listening again", () -> LocationTracker.getInstance().isListeningUpdates());
            // The second fix comes 91000 ms after the first, past the 90 s interval, and 0.01°
            // further north, so it differs from the first in both time and place.
            AppSession.fix(12.9816, 77.6046, 10, start + 91000);
            AppSession.await("the second fix sent", () -> locations(ravi, me).size() == 2);
            List<JSONObject> sent = locations(ravi, me);
            assertEquals(12.9716, sent.get(0).getDouble("latitude"), 1e-6);
            assertEquals(12.9816, sent.get(1).getDouble("latitude"), 1e-6);
        }
    }

    /** The locations the follower got on the user's followers topic, in order. */
    private static List<JSONObject> locations(OtherDevice follower, String me) {
        List<JSONObject> locations = new java.util.ArrayList<>();
        try {
            for (OtherDevice.Received message : follower.received()) {
                if (!message.topic.startsWith("chat/room/" + me + "/inbox/followers")) continue;
                // Each message's "content" is itself a JSON string, parsed again to reach its
                // location_list.
                JSONArray list = new JSONObject(message.message.getString("content")).getJSONArray("location_list");
                for (int i = 0; i < list.length(); i++) locations.add(list.getJSONObject(i));
            }
        } catch (Exception e) {
            // Unchecked, so the helper can be called from inside the await lambdas.
            throw new IllegalStateException(e);
        }
        return locations;
    }
}
