/*
 * Checks the timeline screen against geo events posted straight to the local backend, from the
 * user's own account and from followed members' accounts, so the app can learn of them only by
 * fetching. event() builds each event as JSON for posting, open() reaches the screen from the
 * drawer and waits for it to load, and rows() reads back the texts of each shown row. Expected
 * rows are formatted with day() and time() through CalendarResolver. Each test then compares whole
 * rows, in order, newest day first.
 */
package com.velrodor.falcontrack.droid.ui.timeline;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.home.HomeScreenTest;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The timeline from the home screen's drawer, over the events the server holds for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. Events are placed 1 to 4 days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @Test
    public void theEventsOfTheLastDaysShowUnderTheirDays() throws Exception {
        HomeActivity home = HomeScreenTest.signInWithLocation();
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        String myName = MessengerFactory.getInstance().getUserModel().getUser().display_name;
        // Both devices are closed when the block ends.
        try (OtherDevice olga = OtherDevice.signUp("Olga"); OtherDevice nina = OtherDevice.signUp("Nina")) {
            // the user follows two members (and they the user)
            HomeScreenTest.followEachOther(home, olga);
            HomeScreenTest.followEachOther(home, nina);
            // made on another device of the user and on the members' phones: only the server has them
            long now = System.currentTimeMillis();
            // Observation 1 shows below as Entered and observation 2 as Left. Each poster sends
            // only events it observed itself.
            BackendCalls.post("/geoevent/update", new JSONObject().put("geo_event_list", new JSONArray()
                    .put(event(me, "Office", now - DAY, 1))
                    .put(event(me, "Gym", now - 4 * DAY, 2))));
            BackendCalls.postAs(olga.token, "/geoevent/update", new JSONObject().put("geo_event_list", new JSONArray()
                    .put(event(olga.uuid, "School", now - 2 * DAY, 1))));
            BackendCalls.postAs(nina.token, "/geoevent/update", new JSONObject().put("geo_event_list", new JSONArray()
                    .put(event(nina.uuid, "Park", now - 3 * DAY, 2))));

            // One list per day, newest first: the day header, who entered or left and when, the
            // group text, and the place. Each event's group uuid is random, and the expected rows
            // show "no group info" for it.
            List<List<String>> days = Arrays.asList(
                    Arrays.asList(day(now - DAY), myName + " Entered at " + time(now - DAY), "no group info", "Office"),
                    Arrays.asList(day(now - 2 * DAY), "Olga Entered at " + time(now - 2 * DAY), "no group info", "School"),
                    Arrays.asList(day(now - 3 * DAY), "Nina Left at " + time(now - 3 * DAY), "no group info", "Park"),
                    Arrays.asList(day(now - 4 * DAY), myName + " Left at " + time(now - 4 * DAY), "no group info", "Gym"));

            // The waiting in open() ends at the first row shown; the full comparison follows.
            TimelineActivity timeline = open(home);
            // the older days are still being fetched meanwhile (the list is rebuilt as they come)
            AppSession.await("the days fetched: " + days, () -> rows(timeline).equals(days));
        }
    }

    @Test
    public void withNoEventsTheTimelineSaysSo() throws Exception {
        TimelineActivity timeline = open(AppSession.signIn(AppSession.newPhoneNumber()));
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        FalconTrackDAOFactory data = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
        // The sync stats record for this user's geo events appears once the fetch has finished;
        // only then is an empty list final.
        AppSession.await("the last 30 days fetched", () -> data.getSyncStatsDAO().getRecordByEntityUuid(me, GeoEventDTO.CLASS_NAME) != null);
        AppSession.idle();
        // No row with any text remains.
        assertEquals(Arrays.asList(), rows(timeline));
        TextView noData = timeline.findViewById(R.id.geohistory_no_data_label);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("No timeline events available.", noData.getText().toString());
    }

    private static TimelineActivity open(HomeActivity home) {
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(R.id.nav_timeline, 0);
        TimelineActivity timeline = AppSession.next(home, TimelineActivity.class);
        // Loaded means either the no-data label has text or the list has at least one item. This
        // fits both the test with events and the test without them.
        AppSession.await("the timeline loaded", () -> !((TextView) timeline.findViewById(R.id.geohistory_no_data_label)).getText().toString().isEmpty()
                || ((RecyclerView) timeline.findViewById(R.id.geo_history_timeline)).getAdapter().getItemCount() > 0);
        return timeline;
    }

    private static JSONObject event(String observer, String place, long time, int observation) throws Exception {
        GeoEventDTO event = new GeoEventDTO();
        // Fresh random uuids for the event, its place and its group keep the events of each call
        // apart.
        event.event_uuid = UUID.randomUUID().toString();
        event.geo_uuid = UUID.randomUUID().toString();
        event.group_uuid = UUID.randomUUID().toString();
        event.geo_label = place;
        event.observed_by_entity_uuid = observer;
        event.observed_by_entity_type = "member";
        event.observation = observation;
        // Observation 1 takes the default in-observation uuid; any other value takes the default
        // out-observation uuid.
        event.geo_observation_uuid = observation == 1 ? GeoObservationModel.DEFAULT_OBSERVATION_IN_UUID : GeoObservationModel.DEFAULT_OBSERVATION_OUT_UUID;
        event.observation_time = time;
        // as the observer's phone reports it: the group of its followers is interested in it
        return new JSONObject(JSONUtils.toJson(event)).put("interested_by_entity_list", new JSONArray()
                .put(new JSONObject().put("entity_type", "group").put("entity_uuid", event.group_uuid)));
    }

    private static String day(long time) {
        // Header pattern, for example Mon Mar 04, 2024 for a day, as the rows show it.
        return CalendarResolver.getInstance().newCalendar(time).getDateTimeLabel("EEE MMM dd, yyyy");
    }

    private static String time(long time) {
        // Hour and minute with AM/PM, the time shown inside each row's text.
        return CalendarResolver.getInstance().newCalendar(time).getDateTimeLabel("h:mm a");
    }

    /** The visible texts of each shown row of the timeline list. */
    private static List<List<String>> rows(TimelineActivity timeline) {
        RecyclerView list = timeline.findViewById(R.id.geo_history_timeline);
        List<List<String>> rows = new ArrayList<>();
        for (View row : AppSession.rows(list)) {
            // Rows that show no text give an empty list and are left out, so only rows with
            // something visible are compared.
            List<String> texts = AppSession.texts(row);
            if (!texts.isEmpty()) rows.add(texts);
        }
        return rows;
    }
}
