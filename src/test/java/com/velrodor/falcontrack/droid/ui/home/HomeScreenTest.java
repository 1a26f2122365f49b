/*
 * Robolectric tests drive the home screen against a local backend started once per class, while a
 * second member is played by an OtherDevice that signs up, sends member and location messages over
 * the broker, and records the API calls and messages that reach it. Each test signs this user in
 * first, because the helpers read this user's uuid from the user model, then creates the other
 * device into the shared field so the @After hook can close it. Taps are followed by
 * AppSession.idle so that posted UI work runs, and anything that crosses the broker is waited for
 * in real time through await. The static helpers are also called by the chat test in the same
 * package: signInWithLocation, followEachOther, layout, openMarkerQuickInfo and markerPosition.
 */
package com.velrodor.falcontrack.droid.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The home screen's jobs with another member, whose phone is an {@link OtherDevice} on the stand-in
 * server and broker: the member list and the map, the quick info's actions, sharing my location.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Set by the tests that sign up another member; tests that never do so leave it null.
     */
    private OtherDevice other;

    /**
     * Runs once before any test in the class; later calls to LocalBackend.start return the object
     * whose push tokens are read in the reload test.
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.start();
    }

    @After
    public void closeOtherDevice() throws Exception {
        // Closed even when the test failed midway, so each test gets its own device; the null
        // check covers tests with no other member.
        if (other != null) other.close();
    }

    @Test
    public void aMemberWhoFollowsBackIsListedAndTheirPublishedLocationMovesTheirMarker() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Olga Other");
        // Returns the member as the follow list holds it, and this test matches markers against it
        // by member_uuid.
        MemberDTO olga = followEachOther(home, other);

        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Without a measure and layout pass the RecyclerView creates no child views, so
        // getChildAt(0) would be null.
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The member signed up as "Olga Other" is listed by first name only, as "Olga".
        assertEquals("Olga", ((TextView) list.getChildAt(0).findViewById(R.id.home_member_list_item_text_view)).getText().toString());

        // a fix published on the member's followers topic; tapping the member focuses the map on it
        other.publishLocation(12.9716, 77.5946);
        // The fix travels over the broker, so the test waits for it to be loaded before tapping;
        // the tap's marker check depends on it.
        await("Olga's location", () -> locationLoaded(olga));
        list.getChildAt(0).performClick();
        await("Olga's marker", () -> markerPosition(home, olga) != null);
        // Doubles are compared within 1e-6, so 12.9716 read back as 12.97160000001 still passes.
        assertEquals(12.9716, markerPosition(home, olga).latitude, 1e-6);

        // the next fix moves it
        other.publishLocation(12.9816, 77.6046);
        // 12.98 lies between the first latitude 12.9716 and the second 12.9816, so only the second
        // fix satisfies this wait.
        await("Olga's marker moved", () -> markerPosition(home, olga).latitude > 12.98);
        assertEquals(77.6046, markerPosition(home, olga).longitude, 1e-6);

        // the marker's quick info offers the way to the member's last place, with the maps app
        View quickInfo = openMarkerQuickInfo(home, olga);
        assertEquals("Olga", ((TextView) quickInfo.findViewById(R.id.member_info_name)).getText().toString());
        assertEquals(View.VISIBLE, quickInfo.findViewById(R.id.follower_navigate_to_icon).getVisibility());
        quickInfo.findViewById(R.id.follower_navigate_to_icon).performClick();
        android.content.Intent navigate = shadowOf(home).getNextStartedActivity();
        // The navigation target carries the latest fix, 12.9816,77.6046, and not the first one, so
        // the quick info reads the moved marker's place.
        assertEquals("google.navigation:q=12.9816,77.6046", navigate.getDataString());
        assertEquals("com.google.android.apps.maps", navigate.getPackage());
    }

    @Test
    public void atTheNextStartTheHomeMapPutsTheFollowedMemberAtTheirLastPlace() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Nina Other");
        MemberDTO nina = followEachOther(home, other);
        other.publishLocation(12.9716, 77.5946);
        await("Nina's location", () -> locationLoaded(nina));
        // The first screen is finished after the location has loaded, and no fix is published
        // after the relaunch.
        home.finish();

        HomeActivity again = AppSession.launch(HomeActivity.class);
        // The relaunched screen must place Nina at 12.9716 from what the app already holds, since
        // the other device sends nothing new.
        await("Nina's marker", () -> markerPosition(again, nina) != null);
        assertEquals(12.9716, markerPosition(again, nina).latitude, 1e-6);
    }

    @Test
    public void closingTheHomeScreenLeavesItsMapNoLaterMemberWork() throws Exception {
        HomeActivity home = signInWithLocation();
        // the screen closes (as Back closes it): its map's presenter goes with it, and nothing runs on it after
        AppSession.end(home);
        // Runs whatever the closed screen had posted; the test fails if any of that work throws.
        AppSession.idle();
        assertTrue(home.isDestroyed());
    }

    /** Whether the member's published location has been loaded into their model on the map. */
    public static boolean locationLoaded(MemberDTO member) {
        // The loader is asked with the DTO from the follow list; it gives null before it knows the
        // member.
        com.velrodor.messenger.domain.subscriptions.FollowingMemberModel model =
                MessengerFactory.getInstance().getFollowingMemberModelLoader().getFollowingMemberModel(member);
        // True only once a model exists and is not empty, which the tests take as the published
        // fix having arrived.
        return model != null && !model.isEmpty();
    }

    /** Taps the member's marker on the home map; the map's quick info window shows. */
    static View openMarkerQuickInfo(HomeActivity home, MemberDTO member) {
        try {
            // The fragment in the home container is cast to the track map fragment, so this fails
            // if another fragment is shown there.
            com.velrodor.falcontrack.droid.ui.track.MapTrackFragment map = (com.velrodor.falcontrack.droid.ui.track.MapTrackFragment)
                    home.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
            // memberMarkers is a private map keyed by MemberDTO, read by reflection because the
            // fragment offers no accessor.
            Field markers = map.getClass().getDeclaredField("memberMarkers");
            markers.setAccessible(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) markers.get(map)).entrySet()) {
                // Keys are matched by member_uuid, since the map's DTO instance need not be the
                // one the test holds.
                if (((MemberDTO) entry.getKey()).member_uuid.equals(member.member_uuid)) {
                    Field marker = entry.getValue().getClass().getDeclaredField("marker");
                    marker.setAccessible(true);
                    // The fragment's own marker click handler is called with the marker object
                    // held in each entry's private marker field.
                    map.onMarkerClick((com.google.android.gms.maps.model.Marker) marker.get(entry.getValue()));
                    AppSession.idle();
                    // The quick info returned is the one inside the map fragment's view, not the
                    // home screen's panel.
                    return map.getView().findViewById(R.id.member_quick_info_layout);
                }
            }
            // Reached when no marker exists for the member, for example before their fix has
            // loaded.
            throw new AssertionError("no marker");
        } catch (ReflectiveOperationException e) {
            // Reflection failures are wrapped unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theShareSwitchStartsAndStopsPublishingMyLocationToMyFollower() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Sam Other");
        followEachOther(home, other);
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        TextView label = home.findViewById(R.id.home_start_tracking);
        // Before any tap the share button shows its idle label.
        assertEquals("START SHARING", label.getText().toString());

        // sharing starts from where the phone is: that fix reaches the follower on my followers topic
        AppSession.fix(12.9716, 77.5946, 10, System.currentTimeMillis());
        home.findViewById(R.id.home_button_bar_layout).performClick();
        await("sharing shown", () -> "DEFAULT SHARING - every 90s".equals(label.getText().toString()));
        // Passes once a message matching isMyLocation for 12.9716 reaches the follower's
        // subscribed topic.
        other.awaitReceived("my location", received -> isMyLocation(received, me, "12.9716"));

        // stopped, the follower is told so and a new fix is not sent
        home.findViewById(R.id.home_button_bar_layout).performClick();
        assertEquals("START SHARING", label.getText().toString());
        // Only after the follower sees a member-state API call with state 102 is the second fix
        // injected.
        other.awaitApi("sharing stopped", MemberStateDTO.CLASS_NAME, data -> data.optInt("member_state") == 102);
        AppSession.fix(12.9816, 77.6046, 10, System.currentTimeMillis());
        // Three seconds of real time, e.g. now plus 3000 ms, is the window a stray publish of the
        // new fix would have to arrive in.
        long until = System.currentTimeMillis() + 3000;
        await("a while", () -> System.currentTimeMillis() > until);
        // Everything the follower received so far is scanned, so no message may carry latitude
        // 12.9816 while sharing is off.
        for (OtherDevice.Received received : other.received()) {
            assertTrue(!isMyLocation(received, me, "12.9816"));
        }

        // started again, the new place goes out
        home.findViewById(R.id.home_button_bar_layout).performClick();
        // The fix injected while stopped, 12.9816, is the one that goes out when sharing restarts.
        other.awaitReceived("my new location", received -> isMyLocation(received, me, "12.9816"));
    }

    private static boolean isMyLocation(OtherDevice.Received received, String me, String latitude) {
        // The topic must start with this user's followers inbox prefix and message_type must be
        // 101; the latitude is matched as a substring of content, so "12.9716" also matches
        // "12.97163".
        return received.topic.startsWith("chat/room/" + me + "/inbox/followers/") && received.message.optInt("message_type") == 101
                && received.message.optString("content").contains(latitude);
    }

    @Test
    public void aRejectedInvitationAndABlockReachTheOtherMember() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Rita Other");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // The other device sends topic type 3, and the wait below checks that this same type 3 is
        // awaiting on receive.
        other.sendMemberAddRemove(me, 3, 2);
        awaitMember(other);
        await("the invitation", () -> memberModel().isAwaitingOnReceive(member(other), 3));

        openQuickInfo(home);
        // Before acting, the status row names the sender by first name, "Rita" from "Rita Other".
        assertEquals("Rita is sharing location", text(home, R.id.member_info_member_location_share_status));
        chooseAction(home, R.id.member_info_member_location_action_layout, "REJECT");
        // The rejection must reach the server as a MemberAddRemove call with state 8 whose member
        // object carries CRUDOperation "D".
        other.awaitApi("the rejection", MemberAddRemoveDTO.CLASS_NAME,
                data -> data.optInt("member_state") == 8 && "D".equals(data.optJSONObject("member").optString("CRUDOperation")));

        // asked again, the member is blocked from the quick info
        other.sendMemberAddRemove(me, 2, 2);
        awaitMember(other);
        await("the request", () -> memberModel().isAwaitingOnReceive(member(other), 2));
        openQuickInfo(home);
        // The block icon acts directly; unlike REJECT, no popup menu is opened.
        quickInfo(home).findViewById(R.id.home_member_block_icon).performClick();
        AppSession.idle();
        other.awaitApi("the block", MemberStateDTO.CLASS_NAME, data -> data.optInt("member_state") == 6);
        // Besides the server call with state 6, the local member model must also record the block.
        assertTrue(memberModel().isMemberBlocked(member(other)));
    }

    @Test
    public void aRequestForTheMembersLocationIsSentFromTheQuickInfo() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Ravi Other");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        other.sendMemberAddRemove(me, 2, 2);
        awaitMember(other);
        await("the request", () -> memberModel().isAwaitingOnReceive(member(other), 2));

        openQuickInfo(home);
        assertEquals("Request Ravi's location", text(home, R.id.member_info_member_location_share_status));
        // This action row sends the request on a plain click; no popup menu is involved.
        quickInfo(home).findViewById(R.id.member_info_member_location_action_layout).performClick();
        AppSession.idle();
        other.awaitApi("my request", MemberAddRemoveDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 2 && data.optInt("member_state") == 2);
        // After sending with topic type 2, the model must show topic type 3 as awaiting on the
        // sent side.
        await("awaiting the answer", () -> memberModel().isAwaitingOnSent(member(other), 3));
    }

    @Test
    public void pausingAndSharingAgainFromTheMarkersQuickInfoReachTheFollower() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Pia Other");
        MemberDTO pia = followEachOther(home, other);
        other.publishLocation(12.9716, 77.5946);
        await("Pia's location", () -> locationLoaded(pia));
        RecyclerView list = home.findViewById(R.id.recycler_view);
        layout(list);
        list.getChildAt(0).performClick();
        await("Pia's marker", () -> markerPosition(home, pia) != null);

        // The quick info comes from the map marker here, not from the home list panel.
        View quickInfo = openMarkerQuickInfo(home, pia);
        chooseAction(quickInfo, R.id.member_info_my_location_action_layout, "PAUSE");
        other.awaitApi("paused", MemberStateDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 3 && data.optInt("member_state") == 5);
        // Locally the pause must leave the member unsubscribed on topic type 2, while the server
        // saw type 3 with state 5.
        assertTrue(memberModel().isMemberUnsubscribed(member(other), 2));

        // The panel is fetched again from the marker rather than reusing the view from before the
        // first choice.
        quickInfo = openMarkerQuickInfo(home, pia);
        chooseAction(quickInfo, R.id.member_info_my_location_action_layout, "SHARE");
        other.awaitApi("shared again", MemberStateDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 3 && data.optInt("member_state") == 4);
        // After SHARE the same check must turn false, mirroring the pause.
        assertTrue(!memberModel().isMemberUnsubscribed(member(other), 2));
    }

    @Test
    public void sosContactsAreChosenFromTheMemberList() throws Exception {
        HomeActivity home = signInWithLocation();
        other = OtherDevice.signUp("Sue Other");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        other.sendMemberAddRemove(me, 3, 2);
        // Sue is the only member, so the first row of the member list opened below is hers.
        awaitMember(other);

        home.findViewById(R.id.home_sos_icon).performClick();
        com.velrodor.falcontrack.droid.ui.users.MemberListActivity members =
                AppSession.next(home, com.velrodor.falcontrack.droid.ui.users.MemberListActivity.class);
        RecyclerView rows = members.findViewById(R.id.tracker_recyclerview_for_more_member_list);
        layout(rows);
        rows.getChildAt(0).performClick();
        // The send action is clicked through the activity shadow's menu, with no toolbar view
        // tapped.
        shadowOf(members).clickMenuItem(R.id.action_send);
        AppSession.idle();
        // Sending must finish the member list, and the user model's SOS list must then hold
        // exactly Sue's uuid.
        assertTrue(members.isFinishing());
        com.tortalia.core.collection.IGenericList<String> sos = ((com.velrodor.falcontrack.domain.subscriptions.FTUserModel)
                MessengerFactory.getInstance().getUserModel()).getSosMemberList().mSOSMemberUuidList;
        assertEquals(1, sos.size());
        assertEquals(other.uuid, sos.get(0));
    }

    @Test
    public void theDrawerOpensItsScreens() throws Exception {
        // Plain sign-in with no location permissions, since the drawer needs no fix.
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A fake resolve entry is registered for both the mailto SENDTO intent and plain SEND, so
        // the email entry's intent resolves to an activity in the shadow package manager.
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_SEND), mail);
        android.support.design.widget.NavigationView drawer = home.findViewById(R.id.home_nav_view);

        // Pairs of drawer item id and the class name of the activity that item must start.
        Object[][] entries = {
                {R.id.nav_reload, com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity.class.getName()},
                {R.id.nav_users, com.velrodor.falcontrack.droid.ui.users.MemberListActivity.class.getName()},
                {R.id.nav_groups, com.velrodor.falcontrack.droid.ui.groups.GroupListActivity.class.getName()},
                {R.id.nav_places, com.velrodor.falcontrack.droid.ui.geofence.GeoListActivity.class.getName()},
                {R.id.nav_timeline, com.velrodor.falcontrack.droid.ui.timeline.TimelineActivity.class.getName()},
        };
        for (Object[] entry : entries) {
            drawer.getMenu().performIdentifierAction((Integer) entry[0], 0);
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // start caused by its own item.
            android.content.Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(entry[1], started.getComponent().getClassName());
        }
        drawer.getMenu().performIdentifierAction(R.id.nav_email, 0);
        android.content.Intent email = shadowOf(home).getNextStartedActivity();
        // The email entry sends ACTION_SEND with the support recipient as the first element of
        // EXTRA_EMAIL.
        assertEquals(android.content.Intent.ACTION_SEND, email.getAction());
        assertEquals("support@app-support.example", email.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        drawer.getMenu().performIdentifierAction(R.id.nav_rate_app, 0);
        // The rate entry opens the store details uri for the app's own package id.
        assertEquals("market://details?id=com.velrodor.falcontrack.droid", shadowOf(home).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/terms.html"));

        // The drawer header opens the profile screen.
        drawer.getHeaderView(0).performClick();
        assertEquals(com.velrodor.falcontrack.droid.ui.onboard.ProfileActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadFromTheDrawerSyncsMyDataAgainAndReturnsHome() throws Exception {
        // Firebase hands the device's push token to the app's token service, which stores it
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The service declared for the Firebase instance-id event in this package is resolved,
        // built and started with Robolectric before sign-in, so a push token exists when the
        // sign-up registers it.
        android.content.Intent refresh = new android.content.Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        org.robolectric.Robolectric.buildService(Class.forName(app.getPackageManager().resolveService(refresh, 0).serviceInfo.name)
                .asSubclass(android.app.Service.class), refresh).create().startCommand(0, 1);
        // The empty default makes the assertion below fail when the service stored no token.
        String pushToken = app.getSharedPreferences("FCMSharedPreferences", android.content.Context.MODE_PRIVATE).getString("registration_id", "");
        assertFalse(pushToken.isEmpty());

        // the sign-up registers it for the user; the server forgets it, and the reload registers it again
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber(), "Reena Reload");
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // The backend's record for this user must equal the device token, proving the sign-up
        // registered it.
        assertEquals(pushToken, LocalBackend.start().pushTokenOf(me));
        // The registration is deleted on the server, so a match after the reload can only come
        // from the reload registering the token again.
        com.velrodor.falcontrack.droid.BackendCalls.post("/gcmregistry", new JSONObject().put("CRUDOperation", "D"));
        android.support.design.widget.NavigationView drawer = home.findViewById(R.id.home_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_reload, 0);
        com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity sync =
                AppSession.next(home, com.velrodor.falcontrack.droid.ui.onboard.DataSyncActivity.class);
        // The sync screen must hand off to a new home screen, which the checks below inspect.
        HomeActivity again = AppSession.next(sync, HomeActivity.class);
        assertEquals(pushToken, LocalBackend.start().pushTokenOf(me));

        // the user was read again from the server
        assertEquals(me, MessengerFactory.getInstance().getUserModel().getUser().user_uuid);
        android.support.design.widget.NavigationView reloaded = again.findViewById(R.id.home_nav_view);
        // The reloaded header shows the full name given at sign-up, "Reena Reload".
        assertEquals("Reena Reload", ((TextView) reloaded.getHeaderView(0).findViewById(R.id.home_nav_header_name)).getText().toString());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) quickInfo(home).findViewById(id)).getText().toString();
    }

    // ---- two members who follow each other

    static void await(String what, java.util.function.BooleanSupplier condition) {
        // Every wait in these tests goes through here, labelled with what it awaits for the
        // failure message.
        AppSession.awaitInRealTime(what, condition);
    }

    public static HomeActivity signInWithLocation() {
        // Both location permissions are granted before sign-in, for the tests that share or show
        // locations.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        // Returns only once the app's pub/sub transceiver reports a connection, so the other
        // device's messages are not sent to an unconnected app.
        await("the broker connection", () -> MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getApplication().newOrGetPubSubTransceiver().isConnected());
        return home;
    }

    /**
     * The other member shares their location with this user, who accepts on the quick info, and asks
     * for this user's, which the user accepts too; the other phone answers as its app does.
     */
    public static MemberDTO followEachOther(HomeActivity home, OtherDevice other) throws Exception {
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // Both requests are sent before any accept: type 3 is accepted on the member-location row
        // and type 2 on the my-location row.
        other.sendMemberAddRemove(me, 3, 2);
        other.sendMemberAddRemove(me, 2, 2);
        awaitMember(other);
        await("the invitation and the request", () -> memberModel().isAwaitingOnReceive(member(other), 3)
                && memberModel().isAwaitingOnReceive(member(other), 2));

        openQuickInfo(home);
        // Accepting the invitation must reach the server with topic type 2 and state 3.
        chooseAction(home, R.id.member_info_member_location_action_layout, "ACCEPT");
        other.awaitApi("the invitation accepted", MemberAddRemoveDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 2 && data.optInt("member_state") == 3);
        // The second accept uses the same open panel, so the first choice must leave it shown.
        assertTrue(home.getMemberQuickInfoView().isShown());
        // Accepting the request must reach the server with topic type 3 and state 3.
        chooseAction(home, R.id.member_info_my_location_action_layout, "ACCEPT");
        other.awaitApi("the request accepted", MemberAddRemoveDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 3 && data.optInt("member_state") == 3);
        // The condition takes the first TopicListSync call whatever its content, and the first
        // topic path in its list is subscribed; isMyLocation later matches messages on that topic.
        JSONObject topics = other.awaitApi("my followers topic", TopicListSyncInDTO.CLASS_NAME, data -> true);
        other.subscribe(topics.getJSONArray("topic_list").getJSONObject(0).getString("topic_path"));

        // the other phone grants its followers topic and acknowledges mine, as its app does
        other.sendFollowersTopic(me);
        other.awaitApi("the reverse acknowledgement", MemberStateDTO.CLASS_NAME,
                data -> data.optInt("domain_topic_type") == 2 && data.optInt("member_state") == 3);
        other.sendMemberState(me, 2, 3, 2, 3);
        // Both topic types, 3 and 2, must be active for the member before the pair counts as
        // following each other.
        await("following each other", () -> memberModel().isMemberActiveInTopic(other.uuid, 3, daoFactory())
                && memberModel().isMemberActiveInTopic(other.uuid, 2, daoFactory()));
        return member(other);
    }

    static com.velrodor.messenger.sync.MessagingDAOFactory daoFactory() {
        return (com.velrodor.messenger.sync.MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    static MemberModel memberModel() {
        return MessengerFactory.getInstance().getMemberModel();
    }

    /** The member as the follow list holds it, with its states. */
    static MemberDTO member(OtherDevice other) {
        // The assertion fails the test instead of returning null to callers.
        MemberDTO member = MessengerFactory.getInstance().getFollowTypeModel().getExistingMemberByUuid(other.uuid);
        assertNotNull(member);
        return member;
    }

    static MemberDTO awaitMember(OtherDevice other) {
        // The label carries the device's name, e.g. "Olga Other in the follow list".
        await(other.name + " in the follow list",
                () -> MessengerFactory.getInstance().getFollowTypeModel().getExistingMemberByUuid(other.uuid) != null);
        return member(other);
    }

    /** Taps the first member of the home list; the quick info shows (it is closed first if open). */
    static void openQuickInfo(HomeActivity home) {
        // Pending UI work runs first, so the shown check sees the panel's current state.
        AppSession.idle();
        if (home.getMemberQuickInfoView().isShown()) {
            // An open panel is closed with Back first, so the final assertion proves this tap
            // opened it.
            home.onBackPressed();
            AppSession.idle();
        }
        RecyclerView list = home.findViewById(R.id.recycler_view);
        layout(list);
        list.getChildAt(0).performClick();
        AppSession.idle();
        assertTrue(home.getMemberQuickInfoView().isShown());
    }

    /** Taps an action row of the quick info, then the action so labelled in its menu. */
    static void chooseAction(HomeActivity home, int actionRow, String label) {
        chooseAction(quickInfo(home), actionRow, label);
    }

    /** As above, on the given quick info panel. */
    static void chooseAction(View quickInfo, int actionRow, String label) {
        quickInfo.findViewById(actionRow).performClick();
        AppSession.idle();
        // The popup is the latest one the application shadow recorded, which is the menu opened by
        // the tap above.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = AppSession.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their toString, e.g. "ACCEPT" or "PAUSE", and the first match
            // is clicked with a freshly built row view.
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                AppSession.idle();
                return;
            }
        }
        // Reached when the popup lists no item with the given label.
        throw new AssertionError("no action " + label);
    }

    /** The home screen's quick info panel (the map's marker window has one of the same layout). */
    static View quickInfo(HomeActivity home) {
        // getView gives the panel's root view, whose rows chooseAction and text look up by id.
        return ((MemberQuickInfoView) home.getMemberQuickInfoView()).getView();
    }

    static void layout(View view) {
        // The width is fixed at 1080 px and the height capped at 1920 px, so rows that fit in that
        // height become child views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** Where the home map's marker of this member stands, or null when it has none. */
    static VanilaLocation markerPosition(HomeActivity home, MemberDTO member) {
        try {
            Fragment map = home.getSupportFragmentManager().findFragmentById(R.id.home_fragment_container);
            // Reads the same private memberMarkers map as openMarkerQuickInfo but calls each
            // entry's private getPosition method instead of clicking.
            Field markers = map.getClass().getDeclaredField("memberMarkers");
            markers.setAccessible(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) markers.get(map)).entrySet()) {
                if (((MemberDTO) entry.getKey()).member_uuid.equals(member.member_uuid)) {
                    Method position = entry.getValue().getClass().getDeclaredMethod("getPosition");
                    position.setAccessible(true);
                    return (VanilaLocation) position.invoke(entry.getValue());
                }
            }
            // Null while the member has no marker, which lets the await calls repeat until one
            // appears.
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
