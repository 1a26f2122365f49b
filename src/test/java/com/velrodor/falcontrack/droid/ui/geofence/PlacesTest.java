/*
 * Exercises places (geofences) through the UI as a user whom another member follows.
 * signInFollowedByAsha prepares the server by direct backend calls: two accounts, a member state
 * and, optionally, nodes such as gymInFamily builds. It then signs in on the phone. The tests
 * drive GeoListActivity, AddGeoActivity and ViewGeoActivity. They check results on the server
 * through geoNamed and events, in the follower's MQTT inbox through last, and in the snapshot
 * store through s3Has. moveTo simulates movement: it fires the app's wake-up alarm, then feeds GPS
 * fixes on a static clock that only moves forward.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.WakeUpApplication;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;

import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Places from the home screen's drawer, as a user whom another member follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's screen: the place's map keeps its room above the properties
public class PlacesTest {

    /**
     * token, me, asha and ashaInbox are set only by signInFollowedByAsha, which each test must
     * call before the helpers that read them.
     */
    private String token;
    private String me;
    private String asha;
    private List<JSONObject> ashaInbox;

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    /** Asha can see me (a state my earlier install left on the server); I sign in on this phone. */
    private HomeActivity signInFollowedByAsha() throws Exception {
        return signInFollowedByAsha(null);
    }

    /** As {@link #signInFollowedByAsha()}, with nodes my other device posts to the server first (given my uuid and Asha's). */
    private HomeActivity signInFollowedByAsha(java.util.function.BiFunction<String, String, JSONArray> nodes) throws Exception {
        // The follower's account and inbox listener exist before mine, so her inbox holds every
        // message sent about my places.
        asha = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Asha").getJSONObject("user_info").getString("user_uuid");
        ashaInbox = BackendCalls.listenAsMember(asha);
        String phone = AppSession.newPhoneNumber();
        JSONObject account = BackendCalls.signUp("+91" + phone, "Mira");
        token = account.getString("auth_token");
        me = account.getJSONObject("user_info").getString("user_uuid");
        // Posted before the phone signs in, so the app's first sync already finds the follower
        // relation.
        BackendCalls.postAs(token, "/users/state/update", new JSONObject().put("member_state_list", new JSONArray()
                .put(BackendCalls.memberState(me, asha, 2, 4))));
        // The node builder receives both uuids once both accounts exist, because nodes refer to
        // them.
        if (nodes != null) BackendCalls.postAs(token, "/geonodelist/update", new JSONObject().put("geo_node_list", nodes.apply(me, asha)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(phone, "Mira");
        // Tests start only once the app is online, so edits can reach the server.
        AppSession.awaitOnline();
        return home;
    }

    @Test
    public void createAPlaceWithItsGroupAndAlertsThenEditAndDeleteIt() throws Exception {
        HomeActivity home = signInFollowedByAsha();
        GeoListActivity places = openPlaces(home);
        places.findViewById(R.id.geo_add_fab).performClick();
        AddGeoActivity add = AppSession.next(places, AddGeoActivity.class);
        // The done button shows only once the properties panel has loaded.
        AppSession.await("the place's properties", () -> add.findViewById(R.id.geoconfig_done_button).getVisibility() == View.VISIBLE);

        // unnamed: refused
        add.findViewById(R.id.geoconfig_done_button).performClick();
        AppSession.idle();
        // An empty label is refused with a toast, and the screen stays open.
        assertEquals("Please enter place label", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.geoconfig_interest_label)).setText("Office");
        add.findViewById(R.id.geoconfig_add_in_group_spinner).performClick();
        AppSession.idle();
        AppSession.choosePopupItem("Default - Can see me");
        // the group's alerts, arriving and leaving, are ticked: leaving is unticked
        assertTrue(((CheckedTextView) add.findViewById(R.id.geoconfig_geoin_choice)).isChecked());
        assertTrue(((CheckedTextView) add.findViewById(R.id.geoconfig_geoout_choice)).isChecked());
        add.findViewById(R.id.geoconfig_geoout_choice).performClick();
        AppSession.idle();
        assertFalse(((CheckedTextView) add.findViewById(R.id.geoconfig_geoout_choice)).isChecked());
        // the slider at 500: the label adds the 250 ft (76.2 m) under the slider's range
        ((SeekBar) add.findViewById(R.id.geoconfig_radius_range)).setProgress(500);
        AppSession.idle();
        assertEquals("1890 ft zone", ((TextView) add.findViewById(R.id.geoconfig_draw_circle_radius_unit_value)).getText().toString());
        add.findViewById(R.id.geoconfig_done_button).performClick();
        AppSession.await("the place saved", add::isFinishing);

        AppSession.await("the place on the server", () -> geoNamed("Office") != null);
        JSONObject office = geoNamed("Office");
        String uuid = office.getString("node_uuid");
        // centred where the map opened (no fix yet: the screen's own starting point), with the radius the label shows
        assertEquals(21.1466, office.getDouble("geo_latitude"), 0.001);
        assertEquals(79.0889, office.getDouble("geo_longitude"), 0.001);
        assertEquals(576.2, office.getDouble("geo_radius"), 0.001);
        // Only arrivals remain ticked, so observations is 1. By place's encoding 2 is departures
        // and 3 is both.
        assertEquals(1, office.getJSONArray("geo_interest_list").getJSONObject(0).getInt("observations"));
        // The snapshot is stored under the place's node_uuid as its key.
        AppSession.await("the snapshot uploaded", () -> s3Has(uuid));
        AppSession.await("the place reaching Asha", () -> last(ashaInbox, "GeoDTO", "geo_uuid", uuid) != null);

        // edit: renamed, the slider left where it opens (the radius kept)
        places = openPlaces(home);
        // menu first filters the list to the group, then opens that place row's options and
        // chooses the item.
        menu(places, "Default - Can see me", "Office", "Edit");
        AddGeoActivity edit = AppSession.next(places, AddGeoActivity.class);
        AppSession.await("the place's name shown", () -> "Office".equals(((EditText) edit.findViewById(R.id.geoconfig_interest_label)).getText().toString()));
        ((EditText) edit.findViewById(R.id.geoconfig_interest_label)).setText("Work");
        edit.findViewById(R.id.geoconfig_done_button).performClick();
        AppSession.await("the place saved", edit::isFinishing);
        AppSession.await("the new name on the server", () -> geoNamed("Work") != null);
        // Same node_uuid: the edit changed the existing place rather than adding one, and the
        // untouched slider kept the 576.2 m radius.
        assertEquals(uuid, geoNamed("Work").getString("node_uuid"));
        assertEquals(576.2, geoNamed("Work").getDouble("geo_radius"), 0.001);

        // delete
        places = openPlaces(home);
        menu(places, "Default - Can see me", "Work", "Delete");
        // Waits for a dialog that actually holds the confirmation label, because the latest dialog
        // may be a different one.
        AppSession.await("the delete confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirmation_label) != null);
        assertEquals("Are you sure, you want to delete Work?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirmation_label)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_ok_button).performClick();
        AppSession.await("the place gone from the server", () -> geoNamed("Work") == null);
        // geoNamed ignores nodes marked "D", so the follower's last GeoDTO for the uuid is checked
        // for the delete operation.
        AppSession.await("Asha told it is gone", () -> "D".equals(last(ashaInbox, "GeoDTO", "geo_uuid", uuid).optString("CRUDOperation")));

        // added in the group with "Add members": the place's detail in add mode, where Asha gets arrivals
        places = openPlaces(home);
        // With the list filtered to a group, the add screen offers "Add members" for that group.
        filter(places, "Default - Can see me");
        places.findViewById(R.id.geo_add_fab).performClick();
        AddGeoActivity addWithMembers = AppSession.next(places, AddGeoActivity.class);
        AppSession.await("the place's properties", () -> addWithMembers.findViewById(R.id.geoconfig_add_members_textview).getVisibility() == View.VISIBLE);
        ((EditText) addWithMembers.findViewById(R.id.geoconfig_interest_label)).setText("Trailhead");
        addWithMembers.findViewById(R.id.geoconfig_add_members_button).performClick();
        AppSession.awaitInRealTime("the snapshot written, the screen closed", addWithMembers::isFinishing);
        ViewGeoActivity detail = AppSession.next(addWithMembers, ViewGeoActivity.class);
        // Add mode is passed as an intent extra that ViewGeoActivity reads.
        assertTrue(detail.getIntent().getBooleanExtra(ViewGeoActivity.ARG_IS_IN_ADD_MODE, false));
        RecyclerView members = detail.findViewById(R.id.geoview_member_list_view);
        // Two rows: the group's header row and the follower's row.
        AppSession.await("the group's members", () -> AppSession.rows(members).size() == 2);
        assertEquals("Trailhead in Default - Can see me", ((TextView) detail.findViewById(R.id.toolbar_header_text)).getText().toString());
        assertEquals("Asha", texts(AppSession.rows(members).get(1)).get(0));
        AppSession.rows(members).get(1).performClick();
        AppSession.idle();
        // Her row is expanded first, and then only Departures is unticked, leaving her arrivals
        // (observations 1).
        AppSession.rows(members).get(1).findViewById(R.id.geoconfig_geoout_choice).performClick();
        AppSession.idle();
        detail.findViewById(R.id.geoconfig_done_button).performClick();
        AppSession.await("the place saved", detail::isFinishing);
        AppSession.await("Asha's arrivals in the new place on the server", () -> geoNamed("Trailhead") != null && memberObservations(geoNamed("Trailhead"), asha) == 1);
        String trailhead = geoNamed("Trailhead").getString("node_uuid");
        AppSession.await("the place reaching Asha", () -> last(ashaInbox, "GeoDTO", "geo_uuid", trailhead) != null);
    }

    @Test
    public void thePlacesListShowsAPlaceAndItsDetailItsMembersAndAlerts() throws Exception {
        HomeActivity home = signInFollowedByAsha(this::gymInFamily);
        GeoListActivity places = openPlaces(home);
        filter(places, "Family");
        // The filter shows only nodes of the chosen group. Family holds just Gym.
        assertEquals(Arrays.asList("Gym"), names(places));
        row(places, "Gym").findViewById(R.id.geolist_data_layout).performClick();
        ViewGeoActivity detail = AppSession.next(places, ViewGeoActivity.class);
        RecyclerView members = detail.findViewById(R.id.geoview_member_list_view);
        AppSession.await("the place's members", () -> AppSession.rows(members).size() == 2);
        assertEquals(Arrays.asList("Selected Members in Family"), texts(AppSession.rows(members).get(0)));
        List<String> ashaRow = texts(AppSession.rows(members).get(1));
        assertEquals("Asha", ashaRow.get(0));
        // Built with observations 3, her row summarises both alerts as "IN, OUT".
        assertEquals("IN, OUT", ashaRow.get(1).trim());

        // her alerts, opened under her row: Arrivals and Departures unticked, then Arrivals ticked again
        AppSession.rows(members).get(1).performClick();
        AppSession.idle();
        // Arrivals off, Departures off, Arrivals on: this leaves arrivals only, which is "IN" and
        // 1 on the server.
        for (int choice : new int[] {R.id.geoconfig_geoin_choice, R.id.geoconfig_geoout_choice, R.id.geoconfig_geoin_choice}) {
            AppSession.rows(members).get(1).findViewById(choice).performClick();
            AppSession.idle();
        }
        ashaRow = texts(AppSession.rows(members).get(1));
        assertEquals("IN", ashaRow.get(1).trim());
        // collect appends " [x]" to checked CheckedTextViews, so this shows Arrivals ticked and
        // Departures not.
        assertTrue(ashaRow.contains("Arrivals [x]"));
        assertTrue(ashaRow.contains("Departures"));
        detail.findViewById(R.id.geoconfig_done_button).performClick();
        AppSession.await("the place saved", detail::isFinishing);
        AppSession.await("her arrivals alone on the server", () -> memberObservations(geoNamed("Gym"), asha) == 1);
    }

    /** The observations of the member's interest in the place, as the server holds them. */
    private static int memberObservations(JSONObject place, String member) {
        // A missing interest list or no matching member yields -1.
        JSONArray interests = place.optJSONArray("geo_interest_list");
        for (int i = 0; interests != null && i < interests.length(); i++) {
            JSONObject interest = interests.optJSONObject(i);
            // Member interests carry "group/member" as entity_uuid (see place), hence the suffix
            // match.
            if ("member".equals(interest.optString("entity_type")) && interest.optString("entity_uuid").endsWith(member)) return interest.optInt("observations");
        }
        return -1;
    }

    @Test
    public void aPlaceChangedByAnotherMemberArrivesOverMqttAndShows() throws Exception {
        HomeActivity home = signInFollowedByAsha(this::gymInFamily);
        GeoListActivity places = openPlaces(home);
        assertEquals(Arrays.asList("Gym"), names(places));

        // Asha renames it on her phone, which sends the place to the group's members
        JSONObject gym = new JSONObject().put("geo_uuid", GYM).put("geo_label", "Gym North").put("geo_latitude", 12.9716)
                .put("geo_longitude", 77.5946).put("geo_radius", 150).put("owner_uuid", me).put("owner_type", "member")
                .put("updated_datetime", System.currentTimeMillis()).put("CRUDOperation", "U")
                .put("geo_interest_list", place(GYM, "Gym North", 12.9716, 77.5946, 150, FAMILY, asha, 3).getJSONArray("geo_interest_list"));
        // CRUDOperation "U" with a current updated_datetime, published to me as the follower over
        // MQTT. The node_uuid stays GYM, so it replaces the existing place.
        BackendCalls.publishAsMember(asha, "Asha", me, "com.velrodor.falcontrack.sync.dtos.GeoDTO", gym);
        // Each poll reopens the list so it reloads. names reads lastPlaces, which openPlaces has
        // just set.
        AppSession.await("the renamed place listed", () -> openPlaces(home) != null && names(lastPlaces).equals(Arrays.asList("Gym North")));
    }

    @Test
    public void myLocationEnteringAndLeavingAPlaceIsReportedAsGeoEvents() throws Exception {
        // Taken before sign-in, so events reads only events from this test.
        long start = System.currentTimeMillis();
        HomeActivity home = signInFollowedByAsha(this::gymInFamily);
        // sharing my location (it may have started by itself, with the location permission)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FTUserModel user = (FTUserModel) MessengerFactory.getInstance().getUserModel();
        if (!user.isUserBeaming()) {
            home.findViewById(R.id.home_button_bar_layout).performClick();
            AppSession.idle();
        }
        assertTrue(user.isUserBeaming());
        // The first point is about 0.0044° off in both axes, roughly 680 m from the centre and
        // outside the 150 m radius. The next move to the exact centre is then an arrival.
        moveTo(12.9760, 77.5990);
        moveTo(12.9716, 77.5946);
        AppSession.await("arriving at the gym on the server", () -> events(start).length() >= 1);
        // About 0.0046° off on the other side, outside the radius again, so the app reports a
        // departure.
        moveTo(12.9670, 77.5900);
        AppSession.await("leaving the gym on the server", () -> events(start).length() >= 2);
        JSONArray events = events(start);
        assertEquals(2, events.length());
        // geoEventsOf lists the leaving event (2) at index 0 and the arrival (1) at index 1.
        assertEquals(2, events.getJSONObject(0).getInt("observation"));
        assertEquals(1, events.getJSONObject(1).getInt("observation"));
        assertEquals(GYM, events.getJSONObject(0).getString("geo_uuid"));
        assertEquals(GYM, events.getJSONObject(1).getString("geo_uuid"));
        // and to the group's member over MQTT
        AppSession.await("both events reaching Asha", () -> last(ashaInbox, "GeoEventDTO", "event_uuid", events.optJSONObject(0).optString("event_uuid")) != null
                && last(ashaInbox, "GeoEventDTO", "event_uuid", events.optJSONObject(1).optString("event_uuid")) != null);
    }

    @Test
    public void anArrivalAtAPlaceWhereOthersFollowMeSaysItWasProcessedAtMe() throws Exception {
        long start = System.currentTimeMillis();
        HomeActivity home = signInFollowedByAsha(this::gymInFamily);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        if (!((FTUserModel) MessengerFactory.getInstance().getUserModel()).isUserBeaming()) {
            home.findViewById(R.id.home_button_bar_layout).performClick();
            AppSession.idle();
        }
        moveTo(12.9760, 77.5990);
        moveTo(12.9716, 77.5946);
        AppSession.await("arriving at the gym on the server", () -> events(start).length() >= 1);
        // I am the one the group watches: the event was processed at its source, whatever the group's own setting
        assertEquals(GeoConfigDTO.ProcessingCriteria.AT_SOURCE, events(start).getJSONObject(0).getInt("processed_at"));
    }

    private JSONArray events(long from) {
        try {
            return BackendCalls.geoEventsOf(me, from);
        } catch (Exception e) {
            // Wrapped as an error so it can be thrown from await lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * The phone is there: the app's wake-up alarm (its sharing interval) goes off and the GPS gives
     * the burst's fixes there.
     */
    private static long clock = System.currentTimeMillis();

    private static void wakeUp(AlarmManager alarms) {
        // Only alarms whose PendingIntent targets WakeUpApplication fire. Alarms without an
        // operation, or aimed at other components, are left scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
            if (intent != null && intent.getComponent() != null
                    && WakeUpApplication.class.getName().equals(intent.getComponent().getClassName())) shadowOf(alarms).fireAlarm(alarm);
        }
        AppSession.idle();
    }

    private static void moveTo(double latitude, double longitude) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        wakeUp(alarms);
        // a burst may end without a fix (none known yet): the next alarm starts another
        AppSession.await("the GPS asked for fixes", () -> {
            // A burst can end without a fix, so each poll that finds no GPS request fires the
            // alarm again.
            if (shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) wakeUp(alarms);
            return !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
        });
        // The clock jumps one 90 s interval. The two fixes follow 10 s apart with the looper
        // advanced to match: from T, fixes land at T+100000 and T+110000.
        clock += 90000;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            AppSession.fix(latitude, longitude, 10, clock += 10000);
        }
    }

    /**
     * A new instance per test gives each test its own uuids, so nodes from earlier tests on the
     * shared server do not collide.
     */
    private final String GYM = UUID.randomUUID().toString();
    private final String FAMILY = UUID.randomUUID().toString();

    /** My place Gym in my group Family, whose member is Asha (arriving and leaving alerts), as my other device made them. */
    private JSONArray gymInFamily(String me, String asha) {
        // JSONException is checked, so it is wrapped to fit the BiFunction that
        // signInFollowedByAsha takes.
        try {
            return new JSONArray()
                    .put(place(GYM, "Gym", 12.9716, 77.5946, 150, FAMILY, asha, 3))
                    .put(new JSONObject().put("node_uuid", FAMILY).put("node_type", "followers")
                            .put("node_name", "Family").put("owner_uuid", me).put("owner_type", "member").put("CRUDOperation", "C")
                            .put("child_association_list", new JSONArray().put(new JSONObject().put("associated_to_uuid", GYM)))
                            .put("member_association_list", new JSONArray().put(new JSONObject().put("associated_to_uuid", asha))));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A place node as the app sends it: the group's interest and its member's, arriving (1) and/or leaving (2). */
    private static JSONObject place(String uuid, String name, double latitude, double longitude, double radius,
                                    String group, String member, int observations) throws Exception {
        JSONArray interests = new JSONArray();
        // Two interests: the group's, and the member's with entity_uuid "group/member".
        for (String[] entity : new String[][] {{group, "group"}, {group + "/" + member, "member"}}) {
            JSONArray observationList = new JSONArray();
            JSONArray observationUuids = new JSONArray();
            // Both observations are always listed. The observations field alone says which are
            // active (1, 2 or 3).
            for (int observation = 1; observation <= 2; observation++) {
                String in = observation == 1 ? "IN" : "OUT";
                observationUuids.put("DEFAULT_OBSERVATION_" + in + "_UUID");
                observationList.put(new JSONObject().put("geo_observation_uuid", "DEFAULT_OBSERVATION_" + in + "_UUID")
                        .put("observation", observation).put("geo_action_uuid_list", new JSONArray().put("DEFAULT_ACTION_" + in + "_UUID"))
                        .put("CRUDOperation", "U"));
            }
            interests.put(new JSONObject().put("entity_uuid", entity[0]).put("entity_type", entity[1]).put("geo_uuid", uuid)
                    .put("observations", observations).put("geo_observation_uuid_list", observationUuids)
                    .put("enriched_geo_observation_list", observationList).put("CRUDOperation", "U"));
        }
        // created and updated share one timestamp, so the node reads as freshly made.
        long now = System.currentTimeMillis();
        return new JSONObject().put("node_uuid", uuid).put("node_type", "geo").put("node_name", name)
                .put("geo_latitude", latitude).put("geo_longitude", longitude).put("geo_radius", radius)
                .put("geo_interest_list", interests).put("created_datetime", now).put("updated_datetime", now).put("CRUDOperation", "C");
    }

    /** The visible texts under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree, descendants included.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, and checked CheckedTextViews get " [x]" so tick state can be
        // asserted as text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString()
                + (view instanceof CheckedTextView && ((CheckedTextView) view).isChecked() ? " [x]" : ""));
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static GeoListActivity lastPlaces;

    private static GeoListActivity openPlaces(HomeActivity home) {
        // The previous list is finished before the drawer opens a new one, so AppSession.next
        // finds the new screen. The static field carries it across calls.
        if (lastPlaces != null) lastPlaces.finish();
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_places, 0);
        GeoListActivity places = AppSession.next(home, GeoListActivity.class);
        AppSession.idle();
        lastPlaces = places;
        return places;
    }

    /** Filters the list by the group (the toolbar's spinner), then chooses the item of the place's menu. */
    private static void menu(GeoListActivity places, String group, String place, String item) {
        filter(places, group);
        View options = row(places, place).findViewById(R.id.geolist_place_options);
        options.performClick();
        AppSession.idle();
        AppSession.choosePopupItem(item);
    }

    private static void filter(GeoListActivity places, String group) {
        Spinner filter = places.findViewById(R.id.geolist_spinner);
        for (int i = 0; i < filter.getCount(); i++) {
            // Every match calls setSelection, so the last match wins. Without a match the
            // selection stays as it was.
            if (group.equals(filter.getItemAtPosition(i))) filter.setSelection(i);
        }
        AppSession.idle();
    }

    private static View row(GeoListActivity places, String place) {
        for (View row : AppSession.rows(places.findViewById(R.id.geolist_member_list_view))) {
            // The first row whose name label matches. When none does, the failure lists the names
            // that are shown.
            if (((TextView) row.findViewById(R.id.geolist_place_name_label)).getText().toString().equals(place)) return row;
        }
        throw new AssertionError("no place " + place + " in " + names(places));
    }

    private static List<String> names(GeoListActivity places) {
        List<String> names = new ArrayList<>();
        for (View row : AppSession.rows(places.findViewById(R.id.geolist_member_list_view))) {
            names.add(((TextView) row.findViewById(R.id.geolist_place_name_label)).getText().toString());
        }
        return names;
    }

    /** The place of that name as my account sees it on the server. */
    private JSONObject geoNamed(String name) {
        try {
            // An empty body fetches my account's whole data. Only "geo" nodes not marked "D"
            // count.
            JSONArray nodes = BackendCalls.postAs(token, "/mydata", new JSONObject()).getJSONArray("geo_node_list");
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                if ("geo".equals(node.optString("node_type")) && name.equals(node.optString("node_name"))
                        && !"D".equals(node.optString("CRUDOperation"))) return node;
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean s3Has(String key) {
        try {
            // The base URL comes from the falcontrack.http.server system property. Only a 200
            // response counts as present, and connection errors fail the test.
            HttpURLConnection object = (HttpURLConnection) new URL(System.getProperty("falcontrack.http.server") + "/s3/YOUR_S3_BUCKET/" + key).openConnection();
            return object.getResponseCode() == 200;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last message of that class about that uuid in a member's inbox. */
    static JSONObject last(List<JSONObject> inbox, String typeClass, String field, String uuid) {
        JSONObject last = null;
        for (JSONObject message : inbox) {
            JSONObject data = message.optJSONObject("typeData");
            // Scans the whole inbox in order, so the latest matching message wins. It returns the
            // message's typeData rather than the message itself.
            if (message.optString("typeClass").endsWith(typeClass) && uuid.equals(data.optString(field))) last = data;
        }
        return last;
    }
}
