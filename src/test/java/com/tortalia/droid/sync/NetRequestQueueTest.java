/*
 * Runs the sync adapter thread under Robolectric against a local BackendServer to show that
 * requests outlive the adapter. Each test registers one recorder for failure and completion
 * events, and awaitEvent drains that shared list while idling the main looper, where the bus
 * delivers them. The first test signs up over plain HTTP for a token and fires a push-registration
 * request while Robolectric reports no internet. It then checks the failure and the stored
 * NetRequest row, quits the adapter, grants internet, and starts a second adapter, which sends the
 * stored row on its own. The second test reads the pending create request from the queue after the
 * offline failure.
 */
package com.tortalia.droid.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.core.INativePushRegistryCallback;
import com.tortalia.mobile.core.VanilaNotification;
import com.tortalia.mobile.mvp.ApplicationController;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.GcmRegistrySyncOutDTO;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.gateways.GcmRegistrySyncGateway;
import com.velrodor.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync adapter's queue keeps a request it could not send in its SQLite database, and sends it
 * when the adapter starts again with a network, as the app does after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NetRequestQueueTest.QuietApplication.class)
public class NetRequestQueueTest {

    /** The factory needs an application that is a Context; the queue calls none of its hooks. */
    public static class QuietApplication extends Application implements IApplication {
        @Override public void loadSQLAccessor() { }
        @Override public void loadSQLAccessorSynchronously(ISqliteOpenListener listener) { }
        @Override public void loadSyncAdapter(HttpHeaderBuilder builder, IPubSubTransceiver transceiver) { }
        @Override public void loadSyncAdapterSynchronously(ISyncAdapterLoadCallback callback, HttpHeaderBuilder builder, IPubSubTransceiver transceiver) { }
        @Override public boolean init() { return true; }
        @Override public void onLaunchTimeDependenciesResolved() { }
        @Override public boolean isApplicationRunningInForeground() { return false; }
        @Override public void removeNotificationsIfAny() { }
        @Override public void notifySyncAdapterLoadingComplete(ISyncAdapter syncAdapter) { }
        @Override public void relaunch(boolean clearCache) { }
        @Override public void setIsInInitialization(boolean isInInitialization) { }
        @Override public boolean isInInitialization() { return false; }
        @Override public IPubSubTransceiver newOrGetPubSubTransceiver() { return null; }
        @Override public ApplicationController<?> getController() { return null; }
        @Override public void postNotification(String message, String viewName, IGenericMap<String, Object> params) { }
        @Override public void postNotification(VanilaNotification notification) { }
        @Override public void doNativePushRegister(INativePushRegistryCallback callback) { }
        @Override public void doNativePushUnregister() { }
        @Override public void showToast(String toast) { }
        @Override public String getClassName() { return getClass().getName(); }
        @Override public String stringify() { return toString(); }
    }

    /**
     * Filled by the recorder as the bus delivers events; awaitEvent removes each event it returns.
     */
    private final List<IEvent> events = new ArrayList<>();
    private BackendServer server;
    private MobilePlatformFactory factory;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Every request URL is built from getHttpPort, so the tests never assume a fixed port.
        server = BackendServer.start(0, 0);
        context = RuntimeEnvironment.getApplication();
        factory = new MobilePlatformFactory();
        MobilePlatformFactoryLocator.setMobilePlatformFactory(factory);
        // The cast holds because @Config makes QuietApplication the running application.
        factory.setApplication((IApplication) context);
        IEventSubscriber recorder = new IEventSubscriber() {
            @Override public void onEvent(IEvent event) { events.add(event); }
            @Override public String getClassName() { return getClass().getName(); }
            @Override public String stringify() { return "recorder"; }
        };
        // One recorder listens for both event classes, so awaitEvent must filter by type.
        factory.getEventBus().subscribe(FailureResponseDTO.CLASS_NAME, recorder);
        factory.getEventBus().subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, recorder);
    }

    @After
    public void tearDown() {
        // The server is stopped after each test so the next test starts its own.
        server.stop();
    }

    @Test
    public void aRequestFiredOfflineIsKeptInSqliteAndSentWhenTheAdapterStartsAgainOnline() throws Exception {
        // Sign-up is sent directly to the server, not through the queue, and its JSON reply
        // carries the auth_token.
        final String token = new JSONObject(post("/api/signup",
                "{\"e164PhoneNumber\":\"+919800000002\",\"countryIsoCode\":\"IN\"}")).getString("auth_token");
        // the app's header builder adds the signed-up user's token the same way
        HttpHeaderBuilder headers = new HttpHeaderBuilder() {
            @Override
            public void prepareAppSpecificHeaders(NetRequestDTO request) {
                HttpHeaderDTO authorization = new HttpHeaderDTO();
                authorization.HeaderKey = "AUTHORIZATION";
                authorization.HeaderValue = "Bearer " + token;
                // The header is added only when no equal header is already in the list, so
                // preparing the same request again does not add it twice.
                if (!request.RequestHttpHeaderList.contains(authorization)) {
                    request.RequestHttpHeaderList.add(authorization);
                }
            }
        };

        // Robolectric's network reports no internet access: the request cannot be sent
        SyncAdapterHandlerThread first = startSyncAdapter(headers);
        GcmRegistrySyncOutDTO registration = new GcmRegistrySyncOutDTO();
        registration.registration_id = "push-token-1";
        registration.url = "http://localhost:" + server.getHttpPort() + "/api/gcmregistry";
        GcmRegistrySyncGateway gateway = first.getSyncGateway(GcmRegistrySyncGateway.class.getName());
        // With no internet capability the send fails, and the request is kept in the queue's
        // database.
        gateway.fireDeviceRegistrationIdRequest(registration);

        FailureResponseDTO offline = awaitEvent(FailureResponseDTO.class);
        // Type 4 is the offline failure, and by this point exactly one request row is stored.
        assertEquals(4, offline.type);
        assertEquals(1, storedRequestCount());
        // The first adapter is quit before a second one is started; startSyncAdapter then waits
        // until the factory reports the new thread.
        first.quit();

        // Capabilities holding NET_CAPABILITY_INTERNET are attached to the active network, so the
        // next adapter sees a connection.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        // No request is fired again: loading the queues on start is what sends the stored row.
        SyncAdapterHandlerThread second = startSyncAdapter(headers);
        NetResponseProcessingCompletedEvent sent = awaitEvent(NetResponseProcessingCompletedEvent.class);
        // The completion event names the push-registry object, and the NetRequest table is empty
        // afterwards.
        assertEquals(GcmRegistrySyncGateway.GCM_REGISTRY_OBJ, sent.mContainedObjectUniqueId);
        assertEquals(0, storedRequestCount());
        second.quit();
    }

    @Test
    public void aCreateRequestKeptOfflineIsAmongThePendingChangesAnAppUpdateCarriesOver() throws Exception {
        // A plain header builder is enough because this test stops at the offline failure and
        // never reaches the server.
        SyncAdapterHandlerThread adapter = startSyncAdapter(new HttpHeaderBuilder());
        GcmRegistrySyncOutDTO registration = new GcmRegistrySyncOutDTO();
        registration.registration_id = "push-token-2";
        registration.url = "http://localhost:" + server.getHttpPort() + "/api/gcmregistry";
        GcmRegistrySyncGateway gateway = adapter.getSyncGateway(GcmRegistrySyncGateway.class.getName());
        gateway.fireDeviceRegistrationIdRequest(registration);
        // Waiting for the failure ensures the request has been queued before the pending list is
        // read.
        awaitEvent(FailureResponseDTO.class);

        // the app update reads these before it drops the tables, and queues them again after
        IGenericList<NetRequestDTO> pending = adapter.getNetRequestQueue().getCUDNetRequestList();
        // A null list counts as zero, so an empty queue fails this assertion instead of throwing
        // on size.
        assertEquals(1, pending == null ? 0 : pending.size());
        // The stored registration is a create request, marked 'C'.
        assertEquals('C', pending.get(0).CRUDType);
        adapter.quit();
    }

    /** Starts the adapter as the app's service does: the queues load once the adapter is up. */
    private SyncAdapterHandlerThread startSyncAdapter(HttpHeaderBuilder headers) throws InterruptedException {
        // The load callback loads the queues once the adapter is up; the last argument is left
        // null.
        SyncAdapterHandlerThread thread = new SyncAdapterHandlerThread(context, headers,
                adapter -> adapter.getNetRequestQueue().loadQueues(), null);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms, idling the main looper each time, until the factory's adapter is this
        // thread and its queues are loaded; it gives up after 10 seconds.
        while (factory.getSyncAdapter() != thread || !thread.getNetRequestQueue().areQueuesLoaded()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("sync adapter did not load its queues");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return thread;
    }

    private <T extends IEvent> T awaitEvent(Class<T> type) throws InterruptedException {
        // Each pass idles the main looper so bus events posted from the adapter thread reach the
        // recorder, and the wait gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (IEvent event : events) {
                if (type.isInstance(event)) {
                    // Removing the match and returning at once ends the iteration, so the list is
                    // not modified while the loop goes on.
                    events.remove(event);
                    return type.cast(event);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private int storedRequestCount() {
        // The adapter's database file is opened read-only through its own connection just to count
        // rows.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                context.getDatabasePath("tortalia.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The cursor is closed by try-with-resources and the database in finally, even if the
        // query fails.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM NetRequest", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            database.close();
        }
    }

    /**
     * Sends a raw POST to the backend, asserts status 200, and returns the body decoded as UTF-8.
     */
    private String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://localhost:" + server.getHttpPort() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
