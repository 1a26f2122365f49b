/*
 * Tests how Presenter waits for the SQLite database and the sync adapter before calling
 * onDependenciesResolved. fake builds interface proxies whose answers come from a lambda keyed by
 * method name. The platform-factory proxy reads the application, syncAdapter and sqliteAccessor
 * fields at call time, so a test changes what the presenter finds just by reassigning them between
 * calls. Events travel over one real EventBus that the factory proxy returns, and the controller
 * subclass counts resolutions and events. The first test drives the lifecycle with load and ready
 * events, and the second covers teardown.
 */
package com.tortalia.mobile.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.tortalia.core.BuildInfo;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.eventbus.EventBus;
import com.tortalia.droid.logger.Logger;
import com.tortalia.droid.util.StringUtils;
import com.tortalia.droid.wrappers.WeakReferenceWrapper;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.storage.IDAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteLoadedEvent;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.events.SyncAdapterReadyToUseEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

/**
 * A screen's presenter waits for the database and the sync adapter through the application
 * controller. The platform factory, the application and the sync layer are answered by proxies
 * here (the real factory needs the maps library); the collections, bus and wrappers are the real
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PresenterTest {

    /**
     * Receives the invoked method's name and its arguments, which are null for a call without
     * arguments.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            // equals and hashCode use identity, so each proxy is distinct when stored in lists or
            // compared.
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            Object value = answer.answer(name, args);
            // A proxy handler returning null for a primitive boolean result would throw when
            // unboxed, so null becomes false.
            if (value == null && method.getReturnType() == boolean.class) return false;
            return value;
        });
    }

    /** A controller as the app writes them: it fills its view once the dependencies are there. */
    static class ScreenController extends Presenter<IView> {
        /**
         * resolvedCount counts onDependenciesResolved calls and events counts delivered events.
         */
        int resolvedCount;
        int events;

        ScreenController(IView view) {
            super(view);
        }

        @Override
        public void onDependenciesResolved() {
            // The base class runs first, then the count is raised and the controller subscribes to
            // completion events, which is how the second test receives them.
            super.onDependenciesResolved();
            resolvedCount++;
            mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        }

        @Override
        public void onEvent(IEvent event) {
            // The base class sees every event first; the count rises afterwards.
            super.onEvent(event);
            events++;
        }
    }

    /**
     * This one real bus is handed out by the factory proxy, so presenter and test publish on the
     * same bus.
     */
    private final EventBus bus = new EventBus();
    private final BuildInfo buildInfo = new BuildInfo();
    private ApplicationController<IApplication> appController;
    private IApplication application;
    private ISyncAdapter syncAdapter;
    private ISqliteAccessor sqliteAccessor;
    private final IView view = fake(IView.class, (m, a) -> null);

    @Before
    public void setUp() {
        // The DAO integrity check reports true; every other DAO factory method answers null, or
        // false for boolean results.
        final IDAOFactory daoFactory = fake(IDAOFactory.class, (m, a) -> m.equals("isDAOIntegrityOK") ? Boolean.TRUE : null);
        final INetRequestQueue queue = fake(INetRequestQueue.class, (m, a) -> null);
        // A header builder whose isValid is always true, handed out by the sync adapter proxy.
        final HttpHeaderBuilder validHeaders = new HttpHeaderBuilder() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        // Fields are read inside the lambda when each call happens, not captured once, so
        // reassigning them later changes the answers.
        MobilePlatformFactoryLocator.setMobilePlatformFactory(fake(IMobilePlatformFactory.class, (m, a) -> {
            switch (m) {
                case "newList": return new GenericList<Object>();
                case "newWeakReference": return new WeakReferenceWrapper<Object>(a[0]);
                case "getStringUtils": return new StringUtils();
                case "getEventBus": return bus;
                case "getBuildInfo": return buildInfo;
                case "getLogger": return new Logger();
                case "getApplication": return application;
                case "getDAOFactory": return daoFactory;
                case "getSyncAdapter": return syncAdapter;
                case "getSqliteAccessor": return sqliteAccessor;
                // The object-type check answers whether the first argument is an instance of the
                // class given as the second.
                case "isObjectOfType": return ((Class<?>) a[1]).isInstance(a[0]);
                default: return null;
            }
        }));
        // appController is assigned on the next line; the proxy reads it only when getController
        // is called, so the order works.
        application = fake(IApplication.class, (m, a) -> m.equals("getController") ? appController : null);
        appController = new ApplicationController<IApplication>(application);
        syncAdapter = fake(ISyncAdapter.class, (m, a) -> {
            switch (m) {
                case "getNetRequestQueue": return queue;
                case "getHttpHeaderBuilder": return validHeaders;
                default: return null;
            }
        });
    }

    @Test
    public void dependenciesResolveOnceBothAreUpAndAgainOnEachStart() {
        ISyncAdapter loadedAdapter = syncAdapter;
        // With syncAdapter null the factory reports no adapter yet, so only the database can
        // arrive first.
        syncAdapter = null;
        ScreenController controller = new ScreenController(view);
        controller.onCreate();
        controller.onStart();

        // The database alone is not enough: nothing resolves and no adapter is held.
        bus.publish(new SqliteLoadedEvent("app.db", SqliteLoadedEvent.SUCCESS));
        assertEquals(0, controller.resolvedCount);
        assertNull(controller.mSyncAdapter);

        syncAdapter = loadedAdapter;
        // Now both are up, so the ready event resolves the controller once and it keeps the
        // adapter the factory returns.
        bus.publish(new SyncAdapterReadyToUseEvent());
        assertEquals(1, controller.resolvedCount);
        assertSame(loadedAdapter, controller.mSyncAdapter);

        // back to the front with both still up: resolved again at once, so subscriptions dropped
        // on stop come back
        sqliteAccessor = fake(ISqliteAccessor.class, (m, a) -> m.equals("isSqliteDatabaseOpen") ? Boolean.TRUE : null);
        // sqliteAccessor was null until the line above; the fake now reports the database open,
        // which lets onStart resolve at once and raise the count to 2.
        controller.onStop();
        controller.onStart();
        assertEquals(2, controller.resolvedCount);
    }

    @Test
    public void destroyedPresenterReleasesItsViewAndHearsNoMoreEvents() {
        ScreenController controller = new ScreenController(view);
        assertSame(view, controller.getView());
        // Called directly without onCreate or onStart, it only subscribes the controller to
        // completion events.
        controller.onDependenciesResolved();
        bus.publish(new NetResponseProcessingCompletedEvent());
        assertEquals(1, controller.events);

        controller.onDestroy();
        // A second onDestroy is tolerated, and afterwards the view is released and published
        // events no longer reach the controller.
        controller.onDestroy();
        bus.publish(new NetResponseProcessingCompletedEvent());
        assertEquals(1, controller.events);
        assertNull(controller.getView());
    }
}
