package com.velrodor.messenger.domain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.droid.job.JobRouter;
import com.tortalia.droid.storage.SqliteConnector;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.velrodor.falcontrack.droid.TestFalconTrackApplication;
import com.velrodor.messenger.droid.util.ObjectCache;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.gateways.MqttSyncGateway;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Sets up what the messenger runs on, as the application does: the platform factory, the job
 * router, the messaging database from the app's schema scripts and the loader's message cache,
 * once per JVM (the domain singletons keep the first factory). The network edge is a sync adapter
 * that keeps the requests it is given.
 */
public final class MessengerTestWorld {

    public static final List<NetRequestDTO> firedRequests = new CopyOnWriteArrayList<>();
    private static MessagingDAOFactory daoFactory;
    private static IMobilePlatformFactory worldFactory;

    private MessengerTestWorld() {}

    public static MessagingDAOFactory open(MessengerTestApp app) {
        IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        if (platformFactory == null || platformFactory != worldFactory) {
            // first here, or another application ran since: the world is made again, as in a new process
            platformFactory = worldFactory = new MobilePlatformFactory();
            MobilePlatformFactoryLocator.setMobilePlatformFactory(platformFactory);
            platformFactory.setApplication(app);
            TestFalconTrackApplication.renewSingletons();
            daoFactory = null;
        }
        platformFactory.setApplication(app);
        if (JobManager.getJobHandler() == null) {
            JobManager.setJobHandler(new JobRouter());
            // the job threads make their dispatchers once their loopers run, as after an app start
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (daoFactory == null) {
            daoFactory = new MessagingDAOFactory();
            platformFactory.setDAOFactory(daoFactory);
            TestFalconTrackApplication.renewRemainingSingletons();
            platformFactory.setSyncAdapter(recordingSyncAdapter());
            SqliteConnector connector = new SqliteConnector(app);
            IGenericList<String> schema = platformFactory.newList();
            schema.add("create_jv_ext_schema.sql");
            schema.add("create_messaging_schema.sql");
            connector.initSqliteAccessorWith("messenger_test.db", 1, schema, platformFactory.<String>newList(), daoFactory);
            platformFactory.setSqliteAccessor(connector);
            connector.openSqliteDatabaseSynchronously();
            MessageLoader.getInstance().setupCache(
                    new ObjectCache<IGenericList<MessageDTO>, MessageDTO>(app, new TypeToken<IGenericList<MessageDTO>>() {}.getType(), "messages", 1024 * 1024, 4 * 1024 * 1024, 1),
                    new ObjectCache<IGenericList<MessageCacheKey>, MessageCacheKey>(app, new TypeToken<IGenericList<MessageCacheKey>>() {}.getType(), "messages_cache_keys", 1024 * 1024, 4 * 1024 * 1024, 1));
        }
        firedRequests.clear();
        return daoFactory;
    }

    /**
     * Signs the given user in, in a fresh conversation context.
     */
    public static void signIn(MemberDTO user) {
        ActiveSessionManager.getInstance().setCurrentContext(new ConversationContext(null).withUser(user));
    }

    /**
     * The MQTT messages published through the recorded requests.
     */
    public static List<MqttMessageDTO> publishedMqttMessages() {
        List<MqttMessageDTO> messages = new CopyOnWriteArrayList<>();
        for (NetRequestDTO request : firedRequests) {
            if (request.EnclosedDto instanceof MqttRequestDTO && ((MqttRequestDTO) request.EnclosedDto).mqtt_message_list != null) {
                for (MqttMessageDTO message : ((MqttRequestDTO) request.EnclosedDto).mqtt_message_list) messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Runs the main looper until the condition holds, while the job threads work.
     */
    public static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static ISyncAdapter recordingSyncAdapter() {
        final MqttSyncGateway mqttGateway = new MqttSyncGateway(null, null);
        return (ISyncAdapter) Proxy.newProxyInstance(ISyncAdapter.class.getClassLoader(), new Class<?>[]{ISyncAdapter.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSyncGateway":
                            return MqttSyncGateway.CLASS_NAME.equals(args[0]) ? mqttGateway : null;
                        case "fireNetRequest":
                            firedRequests.add((NetRequestDTO) args[0]);
                            return null;
                        case "isNetworkAvailable":
                            return true;
                        case "getConnectedNetworkType":
                            return 1;
                        default:
                            return null;
                    }
                });
    }
}
