/*
 * Checks that choosing a group on the location-sharing screen limits who can see me to that group.
 * Before sign-in the server is seeded through the API with two followers and a group "Family"
 * holding Asha. The test opens the screen from tracking settings, checks Family, saves with the
 * done button, then checks the follower group list in the user model and the check marks when the
 * screen is opened again. The settings activity is cached in a static field, so the second opening
 * reuses it.
 */
package com.velrodor.falcontrack.droid.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.settings.TrackSettingsActivity;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Whom I share my location with ("can see me"), chosen by group from the tracking settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingGroupsTest {

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void onlyTheChosenGroupCanSeeMe() throws Exception {
        String asha = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Asha").getJSONObject("user_info").getString("user_uuid");
        String ravi = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Ravi").getJSONObject("user_info").getString("user_uuid");
        String phone = AppSession.newPhoneNumber();
        JSONObject account = BackendCalls.signUp("+91" + phone, "Mira");
        String me = account.getJSONObject("user_info").getString("user_uuid");
        // Made here, so the test knows the group's uuid before the app ever loads it.
        String family = UUID.randomUUID().toString();
        // both follow me; my group Family holds Asha (as my other device left them on the server)
        BackendCalls.postAs(account.getString("auth_token"), "/users/state/update", new JSONObject().put("member_state_list", new JSONArray()
                .put(BackendCalls.memberState(me, asha, 2, 4)).put(BackendCalls.memberState(me, ravi, 2, 4))));
        // Posted directly as a geo node of type "followers" owned by me, with CRUDOperation "C"
        // and one association to Asha.
        BackendCalls.postAs(account.getString("auth_token"), "/geonodelist/update", new JSONObject().put("geo_node_list", new JSONArray()
                .put(new JSONObject().put("node_uuid", family).put("node_type", "followers").put("node_name", "Family")
                        .put("owner_uuid", me).put("owner_type", "member").put("CRUDOperation", "C")
                        .put("member_association_list", new JSONArray().put(new JSONObject().put("associated_to_uuid", asha))))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(phone, "Mira");
        AppSession.awaitOnline();

        GroupListActivity groups = openShareLocationTo(home);
        RecyclerView list = groups.getCurrentFragment().getView().findViewById(R.id.group_list_view);
        // nothing chosen yet: the default group (all who follow me) is marked
        assertEquals(Arrays.asList("Default - Can see me [x]", "Family [ ]"), rowTexts(list));
        // Tapping the name toggles its check mark; row matches by prefix, so "Family" finds the
        // row whatever follows the name.
        row(list, "Family").findViewById(R.id.group_list_item_name).performClick();
        AppSession.idle();
        groups.findViewById(R.id.group_list_done_fab).performClick();
        AppSession.idle();
        // The done button saves and closes the screen.
        assertTrue(groups.isFinishing());
        List<String> saved = new ArrayList<>();
        // Copied item by item into a List so that it compares by equals with the expected list.
        for (String uuid : ((FTUserModel) MessengerFactory.getInstance().getUserModel()).getLocationSharingConfiguration().followerGroupUuidList) saved.add(uuid);
        // Only Family is saved; the default group is no longer among the choices.
        assertEquals(Arrays.asList(family), saved);
        // the choice is kept: the screen opens again with Family alone
        assertEquals(Arrays.asList("Default - Can see me [ ]", "Family [x]"),
                rowTexts(openShareLocationTo(home).getCurrentFragment().getView().findViewById(R.id.group_list_view)));
    }

    /**
     * Static, so it outlives the test instance; the first openShareLocationTo call sets it and
     * later calls tap straight into the same settings screen.
     */
    private static TrackSettingsActivity settings;

    private static GroupListActivity openShareLocationTo(HomeActivity home) {
        if (settings == null) {
            home.findViewById(R.id.home_settings_icon).performClick();
            settings = AppSession.next(home, TrackSettingsActivity.class);
        }
        settings.findViewById(R.id.home_visibility_group_layout).performClick();
        return AppSession.next(settings, GroupListActivity.class);
    }

    /**
     * The first row whose name starts with the label wins, so a label should not be a prefix of an
     * earlier row's name.
     */
    private static View row(RecyclerView list, String label) {
        for (View row : AppSession.rows(list)) {
            String name = ((TextView) row.findViewById(R.id.group_list_item_name)).getText().toString();
            if (name.startsWith(label)) return row;
        }
        throw new AssertionError("no group " + label + " in " + rowTexts(list));
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : AppSession.rows(list)) {
            CheckedTextView name = row.findViewById(R.id.group_list_item_name);
            // Appends " [x]" or " [ ]" from the checked state, e.g. "Family [x]".
            texts.add(name.getText() + (name.isChecked() ? " [x]" : " [ ]"));
        }
        return texts;
    }
}
