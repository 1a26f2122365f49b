/*
 * Runs a background download in up to two steps, my-data updates and then transaction updates, for
 * StickySyncService, which attaches it on each start. onAttach builds a SyncDependenciesResolver
 * with this object as its callback. Once the resolver is done, onDependenciesResolved waits for an
 * app update that is in progress or starts one, then reports onAttached, and the owner calls
 * sync(). sync() picks the first step, and progress events on the event bus move through the steps
 * via downloadFromStep until SYNC_DONE runs onDetach. mSyncState records the current step, so an
 * attach made while a sync is running is ignored.
 */
package com.velrodor.falcontrack.droid.services;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.falcontrack.droid.FalconTrackApplication;
import com.velrodor.falcontrack.services.AppUpdateAssistant;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GcmMessageDTO;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.events.TxnSyncProgressEvent;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.ISyncWatcher;
import com.velrodor.messenger.services.AppUpdateService;

public class ServiceSyncWatcher extends VanilaObject implements IEventSubscriber,
        SyncDependenciesResolver.Callback,ISyncWatcher{
    /**
     * onAttached comes after the dependencies are resolved, and onDetached comes at the end of
     * every detach.
     */
    public interface ISyncWatcherCallback {
        void onAttached ();

        void onDetached ();
    }

    /**
     * Step values for downloadFromStep; when mSyncState is above SYNC_NONE, a sync was started and
     * has not yet been detached.
     */
    public static final int SYNC_NONE = 0;
    public static final int SYNC_MYDATA_UPDATES = 1;
    public static final int SYNC_TXN_DATA_UPDATES = 2;
    public static final int SYNC_DONE = 3;

    private SyncDependenciesResolver dependenciesResolver;
    private Context context;
    private int mSyncState;
    /**
     * JSON text of the push that caused the attach, or null; sync() reads it to choose the first
     * step.
     */
    private String pushMessage;
    private ISyncWatcherCallback callback;

    public ServiceSyncWatcher (Context context,ISyncWatcherCallback callback) {
        this.context = context;
        this.callback= callback;
    }

    public void onAttach (String pushMessage) throws VanilaException {
        // A step is still recorded from an earlier attach. If both services are idle the state is
        // stale and is cleared; otherwise the sync is still running and this attach, its push
        // message included, is ignored.
        if(mSyncState > SYNC_NONE) {
            if(MyDataSyncService.getInstance().isIdle() &&
                    SyncService.getInstance().isIdle()) {
                System.out.println("ServiceSyncWatcher#onAttach case mSyncState > SYNC_NONE case 1 " + mSyncState);
                mSyncState = SYNC_NONE;
            } else {
                System.out.println("ServiceSyncWatcher#onAttach case mSyncState > SYNC_NONE case 2 " + mSyncState);
                return;
            }
        }

        this.pushMessage = pushMessage;

        if(dependenciesResolver != null) {
            dependenciesResolver.release ();
        }
        dependenciesResolver = new SyncDependenciesResolver (this);

        // The check comes before resolve(), so a failed attach throws without starting anything.
        if(!dependenciesResolver.isAppInitSuccessful ()) {
            throw new VanilaException ("Attach failed due to app doesn't have required permissions!");
        }

        dependenciesResolver.resolve ();
    }

    public void onDetach () {
        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        IEventBus eventBus = mobilePlatformFactory.getEventBus();
        eventBus.unsubscribe(MyDataSyncProgressEvent.CLASS_NAME,this);
        eventBus.unsubscribe(TxnSyncProgressEvent.CLASS_NAME,this);

        FalconTrackApplication app = (FalconTrackApplication) mobilePlatformFactory.getApplication();
        mSyncState = SYNC_NONE;

        if(dependenciesResolver != null) {
            dependenciesResolver.release ();
            dependenciesResolver = null;
        }

        MyDataSyncService mdSyncService = MyDataSyncService.getInstance();
        mdSyncService.abort();
        // keep SyncService alive while the app is in the foreground
        if(app.isApplicationRunningInForeground()) {
            callback.onDetached();
            return;
        }

        SyncService.getInstance().onDestroy();

        // Reported on both paths, after the resolver has been released and the my-data service
        // aborted.
        callback.onDetached();
    }

    @Override
    public void onDependenciesResolved () {
        /** if an app update is already in progress wait for it to finish, else start one in background */
        try{
            // execute() loops until the update flag clears, and only then does finish() report
            // onAttached. An exception is sent to Crashlytics, and in that case onAttached is not
            // called.
            if(AppUpdateService.isAppUpdateInProgress()) {
                new AsyncJob(){

                    @Override
                    public void execute(){
                        while(AppUpdateService.isAppUpdateInProgress()) {
                           System.out.println("ServiceSyncWatcher#waiting to complete previous app update call");
                        }
                    }

                    @Override
                    public void finish(){
                        System.out.println("ServiceSyncWatcher#previous app update call completed");
                        callback.onAttached();
                    }
                }.post();
            } else {
                // let us do app update if required
                AppUpdateAssistant.doAppUpdateInBackground(this);
                callback.onAttached();
            } }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Empty, so progress and messages asked for through this watcher during an app update show
     * nothing.
     */
    @Override
    public void showProgress (boolean active) {
    }

    @Override
    public void showProgressMessage (String message) {
    }

    @Override
    public void showErrorMessage (String message) {
    }

    public void sync () {
        IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();

        // While the request queues are paused no download is tried, and SYNC_DONE detaches at
        // once, before any subscription is made.
        if(mobilePlatformFactory.getSyncAdapter().getNetRequestQueue().areQueuesPaused()) {
            downloadFromStep(ServiceSyncWatcher.SYNC_DONE);
            return;
        }

        long lastSyncedAt = ((FalconTrackDAOFactory)mobilePlatformFactory.getDAOFactory()).
                getGroupDAO().readFlag_last_synced_datetime ();

        IEventBus eventBus = mobilePlatformFactory.getEventBus();
        // Subscribing comes before any step starts, so progress events from the first step are not
        // published before this watcher listens.
        eventBus.subscribe(MyDataSyncProgressEvent.CLASS_NAME,this);
        eventBus.subscribe(TxnSyncProgressEvent.CLASS_NAME,this);

        // if not synced before or not synced today
        if(lastSyncedAt == 0 || !isToday(lastSyncedAt)) {
            // If SyncService is already fetching updates, the my-data step is skipped and the
            // watcher joins the transaction step.
            if(SyncService.getInstance().isSyncingUpdates()) {
                downloadFromStep(ServiceSyncWatcher.SYNC_TXN_DATA_UPDATES);
            } else {
                downloadFromStep(ServiceSyncWatcher.SYNC_MYDATA_UPDATES);
            }
            return;
        }

        /**
         a push message with command COMMAND_MY_DATA syncs mydata updates first,
         anything else syncs txn data updates
         */
        try {
            GcmMessageDTO pushMessageDTO;
            if(pushMessage != null) {
                // Malformed JSON or a failed cast drops into the catch below, which still syncs
                // transaction updates.
                pushMessageDTO = (GcmMessageDTO) JSONUtils.toDataObject (pushMessage.getBytes(), GcmMessageDTO.class.getName());
                if(pushMessageDTO.command == GcmMessageDTO.COMMAND_MY_DATA) {
                    downloadFromStep(ServiceSyncWatcher.SYNC_MYDATA_UPDATES);
                }else {
                    downloadFromStep(ServiceSyncWatcher.SYNC_TXN_DATA_UPDATES);
                }
            } else {
                downloadFromStep(ServiceSyncWatcher.SYNC_TXN_DATA_UPDATES);
            }

        } catch (Exception e) {
            e.printStackTrace();
            downloadFromStep(ServiceSyncWatcher.SYNC_TXN_DATA_UPDATES);
        }
    }

    public boolean isToday (long lastSyncedAt) {

        // Both times become day labels that are compared as text, so 23:59 and 00:01 of the next
        // day count as different days.
        String savedUserLastSyncedAt = CalendarResolver.getInstance().newCalendar(lastSyncedAt)
                .getDateTimeLabel("dd MMM yyyy");

        String presentDatetime = CalendarResolver.getInstance().newCalendar().getDateTimeLabel("dd MMM yyyy");

        if(savedUserLastSyncedAt.equals(presentDatetime)) {
            return true;
        }

        return false;
    }

    public void downloadFromStep (int step) {
        // Set before the work starts, so a later onAttach sees a sync in progress; SYNC_NONE or an
        // unknown value only records the state.
        mSyncState = step;

        switch(step) {
            case SYNC_MYDATA_UPDATES: {
                MyDataSyncService mdSyncService = MyDataSyncService.getInstance();
                mdSyncService.syncUpdates (this);
            } break;

            case SYNC_TXN_DATA_UPDATES: {
                try {
                    SyncService.getInstance().syncUpdates();
                } catch(VanilaException e) {
                    // fall back to creating and starting the service
                    SyncService.getInstance().onCreate();
                    SyncService.getInstance().onStart();
                }
            } break;

            case SYNC_DONE: {
                // onDetach sets mSyncState back to SYNC_NONE and reports onDetached.
                onDetach();
            } break;
        }
    }

    @Override
    public void onEvent (IEvent event) {
        /**
         STEP 1: MyDataSyncProgressEvent, sync state DOWNLOAD_STEP_DONE moves on to txn data updates,
         a non-success result ends the sync

         STEP 2: TxnSyncProgressEvent, sync state STATE_SYNC_DONE or a non-success result ends the sync
         */
        if(event.isInstanceOf (MyDataSyncProgressEvent.class)) {
            MyDataSyncProgressEvent mdSyncEvent = (MyDataSyncProgressEvent) event;
            // Only DOWNLOAD_STEP_DONE moves the sync on; a resultState of 0 with any other state
            // is progress and is ignored.
            if(mdSyncEvent.syncState == MyDataSyncService.DOWNLOAD_STEP_DONE) {

                downloadFromStep (SYNC_TXN_DATA_UPDATES);
                return;

            }
            // if mydata sync ! success then end this current service
            if(mdSyncEvent.resultState != 0) {
                downloadFromStep (SYNC_DONE);
            }
        } else if(event.isInstanceOf(TxnSyncProgressEvent.class)) {
            TxnSyncProgressEvent txnSyncEvent = (TxnSyncProgressEvent) event;
            // Transactions follow the same rule, except that completion ends the sync instead of
            // moving on.
            if(txnSyncEvent.syncState == SyncService.STATE_SYNC_DONE) {
                downloadFromStep(SYNC_DONE);
                return;
            }

            if(txnSyncEvent.resultState != 0) {
                downloadFromStep (SYNC_DONE);
            }
        }
    }

    @Override
    public void showAppUpdateAvailableDialog(ISpannableStringBuilder title, ISpannableStringBuilder message, IGenericList<String> buttons) {

    }

    @Override
    public void showPlayStoreView() {

    }
}
