/*
 * Base presenter for screens that react to sync progress. When subscription starts, it registers
 * for authorization-failure, my-data sync and transaction sync events. It turns their result
 * states into progress indicator changes and calls loadModel when a sync finishes. Subclasses
 * override loadModel and the update-dialog hooks. subscribeToEvents and unsubscribeToEvents are
 * kept paired so the presenter does not stay registered after back or destroy.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.events.TxnSyncProgressEvent;
import com.velrodor.falcontrack.views.ISyncWatcherView;
import com.velrodor.messenger.services.AppUpdateInfoModel;
import com.velrodor.messenger.services.AppUpdateService;

public class SyncWatcherController<V extends ISyncWatcherView> extends Presenter<V> {

    public SyncWatcherController(V view) {
        super(view);
    }

    @Override
    protected void onStartSubscribe() {
        super.onStartSubscribe();
        this.subscribeToEvents();
    }

    protected void subscribeToEvents() {
        mEventBus.subscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.subscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        mEventBus.subscribe(TxnSyncProgressEvent.CLASS_NAME, this);
    }

    protected void unsubscribeToEvents() {
        mEventBus.unsubscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(TxnSyncProgressEvent.CLASS_NAME, this);
    }

    protected void onTriggerSync() {
        getView().showProgress(true);
        getView().showProgressMessage("Refreshing...");

        try {
            // A false result means a sync is already running, so the net request queue is nudged
            // instead.
            boolean syncTriggered = SyncService.getInstance().syncUpdates();
            if(!syncTriggered) {
                this.onSyncAlreadyInProgress();
            }
        } catch (VanilaException ve) {
            // When the service throws, it is recreated with onCreate then onStart while this
            // presenter is unsubscribed, and then it subscribes again.
            this.unsubscribeToEvents();

            SyncService.getInstance().onCreate();
            SyncService.getInstance().onStart();

            this.subscribeToEvents();
        }
    }

    /**
     * Default is empty and is called after a completed sync.
     */
    protected void loadModel(){
        //override to load data
    }

    protected  void onSyncAlreadyInProgress() {
        System.out.println("SyncWatcherController:onSyncAlreadyInProgress..");
        mMobilePlatformFactory.getSyncAdapter().getNetRequestQueue().processQueues();
    }

    @Override
    public void onEvent(IEvent event) {
        // Events are dropped once teardown has begun or the view is gone.
        if(mIsDestroying || getView() == null) {
            return;
        }
        super.onEvent(event);
        // Events of other types only reach the base handler.
        if(event.isInstanceOf(MyDataSyncProgressEvent.class)) {
            this.onMyDataSyncProcessEvent((MyDataSyncProgressEvent)event);
        } else if(event.isInstanceOf(TxnSyncProgressEvent.class)) {
            this.onTxnSyncProgressEvent((TxnSyncProgressEvent)event);
        } else if(event.isInstanceOf(AuthorizationFailureEvent.class)) {
            this.onLogoutEvent((AuthorizationFailureEvent)event);
        }
    }

    protected void onMyDataSyncProcessEvent(MyDataSyncProgressEvent evt) {
        // For my-data sync, state 0 shows loading and state 2 hides progress and reloads. Any
        // other state leaves the indicator unchanged.
        if(evt.resultState ==  0) {
            getView().showProgress(true);
            getView().showProgressMessage("Loading ...");
        } else if(evt.resultState ==  2) {
            getView().showProgress(false);
            this.loadModel();
        }
    }

    protected void onTxnSyncProgressEvent(TxnSyncProgressEvent evt) {
        System.out.println("SyncWatcherController : TxnSyncProgressEvent "+evt);
        // For transactions, state 0 shows loading and every other state hides progress, but only
        // state 1 reloads. For example, state 2 hides the spinner without calling loadModel.
        if(evt.resultState ==  0) {
            getView().showProgress(true);
            getView().showProgressMessage("Loading ...");
        } else {
            getView().showProgress(false);
            if(evt.resultState ==  1) {
                this.loadModel();
            }
        }

        // Checked on every transaction event whatever its state. The view must implement
        // IAppUpdateAvailableDialog.
        if(AppUpdateService.getAppUpgradeStatus() == 1) {
            AppUpdateInfoModel appUpdateInfoModel = new AppUpdateInfoModel();
            appUpdateInfoModel.showIn(getView());
        }
    }

    protected void onLogoutEvent(AuthorizationFailureEvent evt) {
        getView().showProgress(false);
        // With no message, the failure only hides the progress indicator.
        if(evt.message != null) {
            getView().showErrorMessage(evt.message);
        }
    }

    /**
     * Default does nothing, so declining the update leaves the screen as it is.
     */
    public void onAppUpdateDialogNoThanksButtonClick() {
        //override
    }

    public void onAppUpdateDialogUpdateButtonClick() {
        getView().showPlayStoreView();
    }

    @Override
    public void onBackPressed() {
        if(getView() == null) { //do not process if it has been destroyed or in transition.
            return;
        }

        // Unsubscribes before the base back handling, so no event is delivered during the
        // transition.
        this.unsubscribeToEvents();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown.
        this.unsubscribeToEvents();

        super.onDestroy();
    }
}
