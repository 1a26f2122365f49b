/*
 * Runs the data sync that follows phone sign-up. It pauses background network traffic, clears old
 * data and re-sends the sign-up request built from the saved phone details, then drives the rest
 * from event-bus callbacks. A completed login fetches the user's picture if there is one, asking
 * the view for storage permission first, and then starts the full data sync. The sync's download
 * step or a member check list response ends in completeSignIn, unless an app update dialog is
 * shown first, in which case its buttons decide. Failures either clear data and return to sign-up
 * or show a retry message, and the syncInProgress, exiting and currentUser fields carry state
 * between these callbacks.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.services.MessengerAccess;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.LoginDTO;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.gateways.SignUpGateway;
import com.velrodor.falcontrack.views.IDataSyncView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.services.AppUpdateInfoModel;
import com.velrodor.messenger.services.AppUpdateService;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.util.NetRequestQueueUtils;

public class DataSyncController
        extends Presenter<IDataSyncView> {
    /**
     * Set when the login response completes. It is used to bind and fetch the profile picture and
     * to tell which downloaded attachment belongs to this user. It stays null until then, so
     * onStoragePermissionGranted can only run after login has completed.
     */
    private UserDTO currentUser;
    private IOtpApi otpApi;
    /**
     * Set only by onBackPressed when leaving. Once it is true, onEvent ignores every event, so
     * late responses do nothing on a closing screen.
     */
    private boolean exiting;
    /**
     * True from the moment the sign-up request is fired until sign-in completes, the data sync's
     * download step finishes, or the login request fails. It stops onDependenciesResolved from
     * aborting and restarting a sync that is already running, and it decides whether back shows
     * the data loss warning.
     */
    private boolean syncInProgress;
    /**
     * Makes the data loss warning a one-time prompt: the first back press during a sync shows it,
     * and the next press exits.
     */
    private boolean dataLossWarningShown;

    public DataSyncController(IDataSyncView aViewHandler) {
        super(aViewHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Queued network requests are held from the moment the presenter is created, before
        // dependencies resolve and the fresh sign-up request is issued.
        this.mApplication.getController().setForcePauseNetRequestQueue(true);
        this.otpApi = this.getView().getOtpApi();
    }

    /**
     * Clears the pause in both places it is recorded: the application controller flag and the
     * shared queue utility. It is called before the sign-up request is fired and again when the
     * user exits with back.
     */
    private void resumeNetRequestQueue() {
        this.mApplication.getController().setForcePauseNetRequestQueue(false);
        NetRequestQueueUtils.removeForcePauseOnNetRequestQueue();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Only on a first start: any running data sync and sync service are stopped and the queue
        // is paused, so no earlier sync work runs while data is cleared below.
        if (!this.syncInProgress) {
            this.mApplication.getController().setForcePauseNetRequestQueue(true);
            MyDataSyncService.getInstance().abort();
            SyncService.getInstance().onDestroy();
            NetRequestQueueUtils.forcePauseNetRequestQueue();
        }
        // The four subscriptions are made on every call, including when a sync is already running,
        // and unsubscribeEvents removes the same four.
        this.mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        this.mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        this.mEventBus.subscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        this.mEventBus.subscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        if (!this.syncInProgress) {
            this.getView().showProgress(true);
            this.syncInProgress = true;
            // Signed-in and app-update data are cleared before the queue is resumed and the
            // sign-up request goes out.
            DataCleaner.cleanDataOnAuthorizationFailure();
            DataCleaner.cleanDataOnAppUpdated();
            this.resumeNetRequestQueue();
            KeyValueStore store = KeyValueStore.getInstance();
            // The phone details saved during sign-up are read back. The dial code is stored
            // without its plus sign, which is added when the LoginDTO is built; for example, a
            // stored 44 becomes +44.
            String countryDialCode = store.getString("Flag_USER_COUNTRY_DIAL_CODE", null);
            String countryISOCode = store.getString("Flag_USER_COUNTRY_ISO_CODE", null);
            String phoneNumber = store.getString("Flag_USER_PHONE_NUMBER", null);
            this.getView().setMessage("Please wait data is syncing for " + this.otpApi.getE164Number(countryISOCode, phoneNumber));
            LoginDTO loginDTO = new LoginDTO();
            loginDTO.countryIsoCode = countryISOCode;
            loginDTO.countryDialCode = "+" + countryDialCode;
            loginDTO.e164PhoneNumber = this.otpApi.getE164Number(countryISOCode, phoneNumber);
            // Both OTP fields are left null, so the request carries only the country codes and the
            // E.164 number.
            loginDTO.otpCode = null;
            loginDTO.otpConfirmationResponse = null;
            ISyncAdapter syncAdapter = this.mMobilePlatformFactory.getSyncAdapter();
            // Pending read requests are dropped from the queue before the sign-up request is
            // fired.
            NetRequestQueueUtils.removeReadRequests(syncAdapter);
            SignUpGateway signUpGateway = (SignUpGateway) syncAdapter.getSyncGateway(SignUpGateway.CLASS_NAME);
            // The answer arrives through onEvent. Success comes as a
            // NetResponseProcessingCompletedEvent whose contained id is LoginDTO.CLASS_NAME, and
            // failure comes as a FailureResponseDTO whose request type is LoginDTO.CLASS_NAME.
            signUpGateway.fireSignUpRequest(loginDTO);
        }

    }

    /**
     * Hands the view to the data sync service, whose progress comes back as
     * MyDataSyncProgressEvent. It is reached in four cases: a login with no picture, a picture
     * downloaded, a picture download failure, or storage permission denied.
     */
    private void syncAllData() {
        MyDataSyncService.getInstance().syncAll(this.getView());
    }

    @Override
    public void onEvent(IEvent anEvent) {
        // Events are dropped while the presenter is being destroyed, after the user has chosen to
        // exit, or when no view is attached, because the branches below use the view.
        if (!this.mIsDestroying && !this.exiting && this.getView() != null) {
            super.onEvent(anEvent);
            if (anEvent.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
                NetResponseProcessingCompletedEvent event = (NetResponseProcessingCompletedEvent) anEvent;
                // Matched on the contained object id rather than the request type, so the
                // request-type checks further down still run on the same event.
                if (this.mStringUtils.areXAndYEqual(event.mContainedObjectUniqueId, LoginDTO.CLASS_NAME)) {
                    this.mLogger.log(DataSyncController.class.getSimpleName(), "onServerAuthorizationComplete");
                    System.out.println("DataSyncController - onServerAuthorizationComplete");
                    // Now that login has completed, the sync queue is resumed; this step is
                    // skipped when the adapter or its queue is absent.
                    if (this.mSyncAdapter != null && this.mSyncAdapter.getNetRequestQueue() != null) {
                        this.mSyncAdapter.getNetRequestQueue().resumeSyncQ();
                    }

                    // If the user has an image attachment, it is bound to the user and downloaded
                    // first. The full sync starts only after that download succeeds or fails, or
                    // once storage permission is refused for good. Without an attachment the sync
                    // starts at once.
                    this.currentUser = getUserModel().getUser();
                    AttachmentDTO imageAttachment = this.currentUser.image_attachment;
                    if (imageAttachment != null && imageAttachment.attachment_uuid != null) {
                        // Ties the attachment to the user's uuid so that the download's completion
                        // event can be matched back to this user. The record is saved with sync
                        // type 1 before any download starts.
                        imageAttachment.entity_uuid = this.currentUser.user_uuid;
                        imageAttachment.sync_type = 1;
                        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) this.mMobilePlatformFactory.getDAOFactory();
                        daoFactory.getAttachmentDAO().updateRecord(imageAttachment);
                        if (this.getView().isStoragePermissionGranted()) {
                            this.onStoragePermissionGranted();
                        } else {
                            this.getView().checkForStoragePermission();
                        }
                    } else {
                        this.syncAllData();
                    }
                }

                // A finished attachment download counts only if its entity uuid matches the user
                // bound at login. Any other attachment falls through with no effect.
                if (this.mStringUtils.areXAndYEqual(event.mRequestType, AttachmentDTO.CLASS_NAME)) {
                    AttachmentDTO downloadedImageDTO = (AttachmentDTO) event.mProcessedResultDTO;
                    if (this.currentUser != null && this.mStringUtils.areXAndYEqual(this.currentUser.user_uuid, downloadedImageDTO.entity_uuid)) {
                        this.currentUser.image_attachment = downloadedImageDTO;
                        // The user is marked as an update ("U") and saved with the downloaded
                        // picture, then the full sync starts.
                        this.currentUser.CRUDOperation = "U";
                        MessengerFactory.getInstance().getUserModel().saveUser();
                        this.syncAllData();
                    }
                } else {
                    // A member check list response ends sign-in directly, unless the app update
                    // dialog takes over.
                    if (this.mStringUtils.areXAndYEqual(event.mRequestType, MemberCheckListDTO.CLASS_NAME)) {
                        if (!this.shouldShowAppUpdate()) {
                            this.completeSignIn();
                        }

                        return;
                    }
                }

            } else if (anEvent.isInstanceOf(MyDataSyncProgressEvent.class)) {
                MyDataSyncProgressEvent event = (MyDataSyncProgressEvent) anEvent;
                // A result state of 2 is treated as a failure whatever the sync state. Otherwise
                // only the download step being done matters, and other progress events are
                // ignored.
                if (event.resultState == 2) {
                    this.handleSyncFailure(event.resultMessage);
                } else if (event.syncState == MyDataSyncService.DOWNLOAD_STEP_DONE) {
                    if (this.mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                        System.out.println("LoginController#onSyncCompleted");
                    }

                    // Events are released and the flag is cleared before choosing between the
                    // update dialog and finishing, so a later back press exits at once instead of
                    // warning.
                    this.unsubscribeEvents();
                    this.syncInProgress = false;
                    if (!this.shouldShowAppUpdate()) {
                        this.completeSignIn();
                    }
                }

            } else if (anEvent.isInstanceOf(AuthorizationFailureEvent.class)) {
                this.handleSyncFailure(((AuthorizationFailureEvent) anEvent).message);
            } else {
                if (anEvent.isInstanceOf(FailureResponseDTO.class)) {
                    FailureResponseDTO failureResponseDTO = (FailureResponseDTO) anEvent;
                    // Only failures of the sign-up request end the sync here, and the failure type
                    // picks the outcome.
                    if (this.mStringUtils.areXAndYEqual(LoginDTO.CLASS_NAME, failureResponseDTO.RequestType)) {
                        this.syncInProgress = false;
                        // Type 1 sends the user back to sign-up. Types 2 and 3, and any unknown
                        // type, show a retry message built with the type; for example, type 3
                        // gives "code : 3 : Server not reachable, please retry.". Type 4 shows the
                        // no-network text. In cases 2, 3 and 4 the user stays on this screen.
                        switch (failureResponseDTO.type) {
                            case 1:
                                this.handleSyncFailure(failureResponseDTO.message);
                                break;
                            case 2:
                            default: {
                                if (this.mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                                    System.out.println("LoginController#failure type switch default");
                                }

                                this.getView().showProgress(false);
                                IStringBuilder sb = this.mMobilePlatformFactory.newStringBuilder();
                                sb.appendString("code : ").appendInt(failureResponseDTO.type).appendString(" : ").appendString("Server not reachable, please retry.");
                                this.getView().showErrorMessage(sb.stringify());
                                break;
                            }
                            case 3: {
                                if (this.mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
                                    System.out.println("LoginController#onServerNotReachable");
                                }

                                this.getView().showProgress(false);
                                IStringBuilder sb = this.mMobilePlatformFactory.newStringBuilder();
                                sb.appendString("code : ").appendInt(failureResponseDTO.type).appendString(" : ").appendString("Server not reachable, please retry.");
                                this.getView().showErrorMessage(sb.stringify());
                                break;
                            }
                            case 4:
                                this.getView().showProgress(false);
                                this.getView().showErrorMessage(this.getString("global_error_no_network_label"));
                        }
                    } else if (this.mStringUtils.areXAndYEqual(AttachmentDTO.CLASS_NAME, failureResponseDTO.RequestType)) {
                        // A failed picture download does not stop sign-in; the full sync runs
                        // without the picture.
                        this.syncAllData();
                    } else if (this.mStringUtils.areXAndYEqual(MemberCheckListDTO.CLASS_NAME, failureResponseDTO.RequestType)) {
                        this.handleSyncFailure(failureResponseDTO.message);
                    }
                }

            }
        }
    }

    /**
     * Marks onboarding as finished (step 4) and flags that the onboarded event should be fired. It
     * then gives the messenger the signed-in user, updates its member record and starts the user
     * subscription manager, before dropping this presenter's subscriptions and opening the home
     * view. It is reached from a member check list response, the data sync's download step, or the
     * update dialog's "no thanks" button.
     */
    private void completeSignIn() {
        KeyValueStore.getInstance().putInt("Flag_ONBOARD_STEP", 4);
        KeyValueStore.getInstance().putBoolean("flag_FIRE_ONBOARDED_EVENT", true);
        MessengerAccess.getInstance().setMessengerContext(getUserModel().getUser());
        MessengerAccess.getInstance().updateUserMemberRecord(getUserModel().getUser(), true);
        MessengerFactory.getInstance().getUserSubscriptionManager().subscribeToEvents();
        this.unsubscribeEvents();
        this.syncInProgress = false;
        this.getView().showHomeView();
    }

    /**
     * True only when the upgrade status is 1 and the dialog model reports it was shown in this
     * view. Because of the short-circuit, showIn is never called for other statuses. When the
     * result is true, sign-in waits for one of the two dialog button handlers.
     */
    private boolean shouldShowAppUpdate() {
        return AppUpdateService.getAppUpgradeStatus() == 1 && (new AppUpdateInfoModel()).showIn(this.getView());
    }

    public void onAppUpdateDialogNoThanksButtonClick() {
        KeyValueStore.getInstance().putBoolean("Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED", true);
        this.completeSignIn();
    }

    /**
     * Only opens the store page; sign-in is not completed on this path.
     */
    public void onAppUpdateDialogUpdateButtonClick() {
        this.getView().showPlayStoreView();
    }

    /**
     * Handles authorization, data sync and member check list failures, and login failures of type
     * 1. It clears the signed-in data, stops the progress indicator, shows the message and returns
     * to the sign-up view.
     */
    private void handleSyncFailure(String errorMessage) {
        if (this.mMobilePlatformFactory.getBuildInfo().isDebugBuild()) {
            System.out.println("LoginController#onSyncProgressFailure " + errorMessage);
        }

        DataCleaner.cleanDataOnAuthorizationFailure();
        this.getView().showProgress(false);
        this.getView().showErrorMessage(errorMessage);
        this.getView().showSignUpView();
    }

    /**
     * Mirrors the four subscriptions made in onDependenciesResolved, so an event type added there
     * also needs removing here.
     */
    private void unsubscribeEvents() {
        this.mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        this.mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        this.mEventBus.unsubscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        this.mEventBus.unsubscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
    }

    /**
     * Casts to the app's own user model, so the messenger factory must hold an FTUserModel or this
     * throws ClassCastException.
     */
    private static FTUserModel getUserModel() {
        return (FTUserModel) MessengerFactory.getInstance().getUserModel();
    }

    @Override
    public void onBackPressed() {
        if (this.getView() != null) {
            super.onBackPressed();
            // While a sync runs, the first back press only warns that data will be lost. A second
            // press, or any press when no sync is running, exits.
            if (!this.dataLossWarningShown && this.syncInProgress) {
                this.dataLossWarningShown = true;
                this.getView().showErrorMessage(this.getString("login_warning_DATA_LOSS"));
            } else {
                // The exiting flag is set before unsubscribing so that events already dispatched
                // are ignored. The queue is resumed and signed-in data is cleared before the app
                // closes.
                this.exiting = true;
                this.unsubscribeEvents();
                this.resumeNetRequestQueue();
                DataCleaner.cleanDataOnAuthorizationFailure();
                this.getView().exitApplication();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the OTP helper taken from the view in onCreate before the base class tears down.
        this.otpApi = null;
        super.onDestroy();
    }

    /**
     * Requires a completed login, which sets currentUser. The download's result is handled in
     * onEvent, either as an AttachmentDTO completion that saves the picture or as an AttachmentDTO
     * failure; both paths start the full sync.
     */
    public void onStoragePermissionGranted() {
        AttachmentDTO imageAttachment = this.currentUser.image_attachment;
        S3FileSyncGateway syncGateway = (S3FileSyncGateway) this.mSyncAdapter.getSyncGateway(S3FileSyncGateway.CLASS_NAME);
        syncGateway.fireDownloadAttachment(imageAttachment);
    }

    /**
     * The view calls this when storage permission is refused for good. As after a failed picture
     * download, the full sync starts without the picture.
     */
    public void onStoragePermissionDenied() {
        this.syncAllData();
    }
}
