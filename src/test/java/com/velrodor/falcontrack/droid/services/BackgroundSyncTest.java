/*
 * Drives the signed-in app's background work under Robolectric against the local backend. Each
 * test changes server state directly (another user's group, a geo event, a revoked token) or feeds
 * the app a lifecycle broadcast, then checks what the app stored, where it navigated, or which
 * wake locks it still holds. pushed and push form the shared path. pushed resolves the service the
 * manifest declares for a Firebase messaging intent, starts it, and returns the sync-service
 * intent it queued. push then runs StickySyncService with that intent until the service stops
 * itself. Tests in this package also call push.
 */
package com.velrodor.falcontrack.droid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.droid.AppSession;
import com.velrodor.falcontrack.droid.BackendCalls;
import com.velrodor.falcontrack.droid.LocalBackend;
import com.velrodor.falcontrack.droid.OtherDevice;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.ui.home.HomeActivity;
import com.velrodor.falcontrack.droid.ui.home.HomeScreenTest;
import com.velrodor.falcontrack.droid.ui.onboard.SignUpActivity;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.gateways.GeoEventSyncGateway;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The background work a signed-in user's app does by itself: syncs on a push, the sign-out when
 * the server no longer knows the token, and sharing resumed after a boot.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    @BeforeClass
    public static void startBackend() {
        // Runs once before the class's tests so that every sign-in and backend call has a server
        // to reach.
        LocalBackend.start();
    }

    @Test
    public void aMyDataPushBringsTheMembersTheServerNowRelates() throws Exception {
        // A number from newPhoneNumber gives the test an account of its own, so records another
        // test's users created do not match here.
        AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // another user puts the user in a group of theirs, on their own device
        JSONObject ravi = BackendCalls.signUp("+91" + AppSession.newPhoneNumber(), "Ravi");
        String token = ravi.getString("auth_token");
        String raviUuid = ravi.getJSONObject("user_info").getString("user_uuid");
        // The other user's node-list update creates a "followers" group (CRUDOperation "C") whose
        // member association points at this user. The server now relates the two users without the
        // app being told.
        BackendCalls.postAs(token, "/geonodelist/update", new JSONObject().put("geo_node_list", new JSONArray().put(new JSONObject()
                .put("node_uuid", UUID.randomUUID().toString()).put("node_type", "followers").put("node_name", "Family")
                .put("owner_uuid", raviUuid).put("owner_type", "member").put("CRUDOperation", "C")
                .put("member_association_list", new JSONArray().put(new JSONObject().put("associated_to_uuid", me))))));
        // This is the precondition: no local member record exists before the push. The non-null
        // read after it therefore shows that the push's sync brought the member.
        assertNull(member(raviUuid));

        // push returns only after the sync service stopped itself and the looper idled, so the
        // member read right after it sees what that sync stored.
        push(6, "Ravi added you to Family");
        MemberDTO member = member(raviUuid);
        assertNotNull(member);
        assertEquals("Ravi", member.member_display_name);
    }

    @Test
    public void anotherPushBringsTheEventsOfAFollowedMember() throws Exception {
        HomeActivity home = HomeScreenTest.signInWithLocation();
        try (OtherDevice olga = OtherDevice.signUp("Olga Other")) {
            MemberDTO member = HomeScreenTest.followEachOther(home, olga);
            olga.publishLocation(12.9716, 77.5946);
            // Waiting until the follower's location has loaded confirms the follow is live on this
            // device before the event is reported.
            AppSession.awaitInRealTime("Olga's location", () -> HomeScreenTest.locationLoaded(member));
            // Olga's phone reports she entered a place
            GeoEventDTO event = new GeoEventDTO();
            event.event_uuid = UUID.randomUUID().toString();
            event.geo_uuid = UUID.randomUUID().toString();
            event.group_uuid = UUID.randomUUID().toString();
            event.geo_label = "Office";
            event.observed_by_entity_uuid = olga.uuid;
            event.observed_by_entity_type = "member";
            // Observation 1 with the default "in" observation uuid reports an arrival.
            event.observation = 1;
            event.geo_observation_uuid = GeoObservationModel.DEFAULT_OBSERVATION_IN_UUID;
            event.observation_time = System.currentTimeMillis();
            // her phone names the group of her followers as interested in it
            JSONObject reported = new JSONObject(JSONUtils.toJson(event)).put("interested_by_entity_list", new JSONArray()
                    .put(new JSONObject().put("entity_type", "group").put("entity_uuid", event.group_uuid)));
            BackendCalls.postAs(olga.token, "/geoevent/update", new JSONObject().put("geo_event_list", new JSONArray().put(reported)));
            // The event must be absent locally before the push, so that finding it afterwards
            // proves the push's sync fetched it.
            assertNull(daoFactory().getGeoEventDAO().getRecord(event.event_uuid));

            push(2, "Olga reached Office");
            GeoEventDTO stored = daoFactory().getGeoEventDAO().getRecord(event.event_uuid);
            assertNotNull(stored);
            assertEquals("Office", stored.geo_label);
            assertEquals(olga.uuid, stored.observed_by_entity_uuid);
        }
    }

    @Test
    public void anExpiredTokenTakesTheAppBackToSignUp() throws Exception {
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        // Revoking the token the app keeps under flag_AUTH_TOKEN makes the server refuse the next
        // sync's requests.
        LocalBackend.start().revokeToken(KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null));

        push(6, "Ravi added you to Family");
        // The push's sync meets the refused token. The app must open SignUpActivity, finish the
        // home screen and clear the stored token.
        AppSession.next(home, SignUpActivity.class);
        assertTrue(home.isFinishing());
        assertNull(KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null));
    }

    @Test
    public void sharingLeftOnStartsAgainAfterBoot() {
        Application app = RuntimeEnvironment.getApplication();
        // The location permission is granted before sign-in so that the sharing toggle can start
        // tracking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = AppSession.signIn(AppSession.newPhoneNumber());
        home.findViewById(R.id.home_button_bar_layout).performClick();
        AppSession.await("sharing on", () -> LocationTracker.getInstance().isListeningUpdates());

        // the device shuts down: the process and its tracking end, the setting stays
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // stop() ends tracking as the end of the process would, and it leaves the stored sharing
        // setting untouched.
        LocationTracker.getInstance().stop();
        AppSession.idle();
        assertFalse(LocationTracker.getInstance().isListeningUpdates());

        // Boot completion alone has to restart tracking from the setting that was kept.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppSession.await("sharing on again", () -> LocationTracker.getInstance().isListeningUpdates());
    }

    @Test
    public void aPushToTheSyncServiceTheSystemRestartedReleasesItsWakeLock() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber());
        // the system restarts the sticky sync service with no intent, and the sync it runs ends
        StickySyncService service = Robolectric.buildService(StickySyncService.class).create().get();
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        // The intent-less start's sync must finish first, so the push's start command (id 2)
        // reaches the same instance afterwards.
        AppSession.await("the restarted sync done", () -> shadowOf(service).isStoppedBySelf());

        Intent sync = pushed(6, "Ravi added you to Family");
        // This is the wake lock acquired for the push while pushed ran. It stays held until the
        // service releases it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        service.onStartCommand(sync, 0, 2);
        AppSession.await("the push's wake lock released", () -> !wakeLock.isHeld());
    }

    @Test
    public void aSecondPushQueuedDuringASyncHasItsWakeLockReleasedWhenTheSyncEnds() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber());
        Intent first = pushed(6, "Ravi added you to Family");
        Intent second = pushed(6, "Ravi added you to Friends");
        // Read right after the second push, so this is the second push's lock, not the first's.
        PowerManager.WakeLock secondLock = ShadowPowerManager.getLatestWakeLock();
        StickySyncService service = Robolectric.buildService(StickySyncService.class, first).create().startCommand(0, 1).get();
        // The second command reaches the service while the first sync may still be running. Its
        // lock must still be released when the service stops.
        service.onStartCommand(second, 0, 2);
        AppSession.await("the sync done", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(secondLock.isHeld());
    }

    @Test
    public void aGeoEventListThatCannotBeStoredIsReportedAndKeepsTheEarlierSyncTime() throws Exception {
        AppSession.signIn(AppSession.newPhoneNumber());
        String me = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
        // A CopyOnWriteArrayList lets the awaits read the list while the bus subscriber may be
        // adding to it.
        List<IEvent> failures = new CopyOnWriteArrayList<>();
        class Recorder extends VanilaObject implements IEventSubscriber {
            @Override public void onEvent(IEvent event) { failures.add(event); }
        }
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().subscribe(FailureResponseDTO.CLASS_NAME, new Recorder());
        List<NetRequestDTO> queued = new CopyOnWriteArrayList<>();
        // The proxy queue records each addNetRequest argument and returns null for every method,
        // so no request is ever sent. The test answers the recorded request itself.
        GeoEventSyncGateway gateway = new GeoEventSyncGateway((INetRequestQueue) Proxy.newProxyInstance(INetRequestQueue.class.getClassLoader(),
                new Class<?>[]{INetRequestQueue.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addNetRequest")) queued.add((NetRequestDTO) args[0]);
                    return null;
                }), null);
        gateway.fireReadGeoEventListRequest(new SyncEntitiesDTO(), "");
        AppSession.await("the read queued", () -> !queued.isEmpty());

        // the server's answer: an event the user observed, then one that carries no operation
        long answeredAt = System.currentTimeMillis() + 86400000L;
        String stored = UUID.randomUUID().toString();
        NetResponseDTO response = new NetResponseDTO();
        response.NetRequest = queued.get(0);
        // The first entry has CRUDOperation "C". The second has an empty CRUDOperation, and that
        // is the entry the gateway cannot store.
        response.Response = ("{\"last_synced_datetime\":" + answeredAt + ",\"geo_event_list\":[{\"CRUDOperation\":\"C\",\"event_uuid\":\""
                + stored + "\",\"observed_by_entity_uuid\":\"" + me + "\"},{\"CRUDOperation\":\"\",\"event_uuid\":\""
                + UUID.randomUUID() + "\",\"observed_by_entity_uuid\":\"" + me + "\"}]}").getBytes();
        // The response is delivered straight to the gateway, paired with the request it queued.
        gateway.onSuccess(response);
        AppSession.await("the first event stored", () -> daoFactory().getGeoEventDAO().getRecord(stored) != null);
        // The first event was stored, yet the list failed partway, so the stored sync time must
        // not advance to answeredAt.
        assertNotEquals(answeredAt, daoFactory().getGeoEventDAO().readFlag_last_synced_datetime());
        AppSession.await("the failure reported", () -> !failures.isEmpty());
    }

    /**
     * A push as Firebase delivers it: the messaging service the manifest declares gets the data,
     * and the sync service it starts (through the wakeful receiver) runs until it stops itself.
     */
    static void push(int command, String text) throws Exception {
        // startCommand(0, 1) runs the sync. Stopping itself marks its end, and the idle that
        // follows runs main-looper work the sync posted, such as dialogs.
        StickySyncService service = Robolectric.buildService(StickySyncService.class, pushed(command, text)).create().startCommand(0, 1).get();
        AppSession.await("the sync done", () -> shadowOf(service).isStoppedBySelf());
        AppSession.idle();
    }

    /** The intent that a push starts the sync service with, through the wakeful receiver. */
    private static Intent pushed(int command, String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The push data travels in the extra named by EXTRA_FALCON_PUSH_MESSAGE as JSON holding
        // "command" and "message".
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra(FcmMessageListenerService.EXTRA_FALCON_PUSH_MESSAGE,
                        new JSONObject().put("command", command).put("message", text).toString());
        // The service comes from manifest resolution of the messaging action, so the test
        // exercises the same declaration the platform would use.
        ResolveInfo listener = app.getPackageManager().resolveService(message, 0);
        Robolectric.buildService(Class.forName(listener.serviceInfo.name).asSubclass(Service.class), message).create().startCommand(0, 1);
        AppSession.idle();
        // Started services are drained until the StickySyncService intent turns up. If none was
        // started, the queue yields null and the loop throws instead of spinning.
        Intent sync = shadowOf(app).getNextStartedService();
        while (!StickySyncService.class.getName().equals(sync.getComponent().getClassName())) {
            sync = shadowOf(app).getNextStartedService();
        }
        return sync;
    }

    private static MemberDTO member(String uuid) {
        // Linear scan of all stored members; null when none has that uuid.
        for (MemberDTO member : daoFactory().getMemberDAO().getAllRecords()) {
            if (uuid.equals(member.member_uuid)) return member;
        }
        return null;
    }

    private static FalconTrackDAOFactory daoFactory() {
        // The cast assumes the platform factory's DAO factory is the app's FalconTrackDAOFactory.
        return (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }
}
