/*
 * Runs the phone-verification step of onboarding. It pauses the network request queue, reads the
 * saved country and phone number, and starts SMS or call verification through the view's OTP API.
 * When verification succeeds it submits a sign-up request. Server replies arrive as event-bus
 * events in onEvent: a completed login leads to an optional profile image download and then a full
 * data sync, and the end of the sync leads to the app-update prompt or the agreement screen.
 * onCreate must run before onDependenciesResolved, which uses the OTP API it obtains and
 * subscribes to the four event types that unsubscribeFromEvents later removes.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.LoginDTO;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.gateways.SignUpGateway;
import com.velrodor.falcontrack.views.IOtpVerificationView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.IOtpCallback;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.services.AppUpdateInfoModel;
import com.velrodor.messenger.services.AppUpdateService;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.util.NetRequestQueueUtils;

/**
 * Passes itself as the IOtpCallback to every OTP API call, so verification results come back
 * through onInitiated, onInitiationFailed, onVerified and onVerificationFailed.
 */
public class OtpVerificationController extends Presenter<IOtpVerificationView> implements IOtpCallback {
    /**
     * Request type matched in onEvent to recognize a response that carries an OTP; the bytes of
     * its payload become otpCode.
     */
    public static final String REQUEST_TYPE_RECEIVED_OTP = "RECEIVED_OTP";
    /**
     * Taken from the view in onCreate and set to null in onDestroy, so it is usable only between
     * those two calls.
     */
    private IOtpApi otpApi;
    private String countryDialCode;
    private String countryIsoCode;
    private String phoneNumber;
    /**
     * Filled either by the user's input (onOtpInputCompleted) or by a RECEIVED_OTP response; while
     * it is null, onNextButtonClick does not call verify.
     */
    private String otpCode;
    /**
     * Together with dataLossWarningShown, decides whether a back press shows a warning first or
     * exits right away.
     */
    private boolean hasUnsyncedData;
    /**
     * Keeps the data-loss warning to a single showing; the next back press exits.
     */
    private boolean dataLossWarningShown;
    /**
     * Set by the update button; the next onDependenciesResolved skips all setup and goes straight
     * to the agreement view.
     */
    private boolean appUpdateRequested;
    /**
     * Set just before the app exits, so onEvent ignores any events that arrive late.
     */
    private boolean exiting;
    /**
     * Raw response from onVerified, forwarded unchanged in the LoginDTO.
     */
    private String otpConfirmationResponse;

    /**
     * Dereferenced by downloadImageOrSyncAll and the attachment handling, so it must be non-null
     * whenever those run; it is re-read after a login response.
     */
    private UserDTO user;

    public OtpVerificationController(IOtpVerificationView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The queue is paused from creation, and stays paused until unpauseNetRequestQueue or the
        // sync path releases it.
        mApplication.getController().setForcePauseNetRequestQueue(true);
        otpApi = getView().getOtpApi();
    }

    /**
     * Clears both pause mechanisms: the controller flag and the force pause set through
     * NetRequestQueueUtils in onDependenciesResolved.
     */
    private void unpauseNetRequestQueue() {
        mApplication.getController().setForcePauseNetRequestQueue(false);
        NetRequestQueueUtils.removeForcePauseOnNetRequestQueue();
    }

    /**
     * Does nothing when the sync adapter or its queue is not available yet.
     */
    private void resumeSyncQueue() {
        if (mSyncAdapter != null && mSyncAdapter.getNetRequestQueue() != null) {
            mSyncAdapter.getNetRequestQueue().resumeSyncQ();
        }
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Reached after returning from the store following the update button; no events are
        // re-subscribed and no verification is restarted.
        if (appUpdateRequested) {
            proceedToAgreement();
            return;
        }
        // Stops any running data sync and the sync service, and force-pauses the queue, before
        // verification begins.
        mApplication.getController().setForcePauseNetRequestQueue(true);
        MyDataSyncService.getInstance().abort();
        SyncService.getInstance().onDestroy();
        NetRequestQueueUtils.forcePauseNetRequestQueue();
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.subscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.subscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        // Input and Next stay disabled until one of the permission paths below decides how to
        // continue.
        getView().enableInputField(false);
        getView().enableNextButton(false);

        KeyValueStore keyValueStore = KeyValueStore.getInstance();
        countryDialCode = keyValueStore.getString("Flag_USER_COUNTRY_DIAL_CODE", null);
        countryIsoCode = keyValueStore.getString("Flag_USER_COUNTRY_ISO_CODE", null);
        phoneNumber = keyValueStore.getString("Flag_USER_PHONE_NUMBER", null);
        // submitSignUp writes step 1; the value defaults to 0 when it was never stored.
        int onboardStep = keyValueStore.getInt("Flag_ONBOARD_STEP", 0);
        String message = "Please type the verification code sent to " + otpApi.getE164Number(countryIsoCode, phoneNumber);
        getView().setVerificationInfoLabel(message);


        user = MessengerFactory.getInstance().getUserModel().getUser();
        // sign-up was already submitted: continue with the profile image and the data sync
        if (user != null && onboardStep == 1) {
            // With a stored user at step 1, there is no sign-up response to wait for, so the queue
            // is released here and the flow moves straight to the image download or sync.
            unpauseNetRequestQueue();
            resumeSyncQueue();
            downloadImageOrSyncAll();
        } else if (getView().isSmsPermissionGranted()) {
            onSmsPermissionGranted();
        } else {
            getView().checkForSmsPermission();
        }
    }

    public void onSmsPermissionGranted() {
        // A code that is already present, for example from a RECEIVED_OTP response, only needs the
        // Next click.
        if (otpCode != null) {
            getView().enableInputField(false);
            getView().enableNextButton(true);
            getView().showProgressMessage("Click on Next> to verify");
        } else {
            getView().enableInputField(true);
            // Debug builds skip the OTP check and submit sign-up at once, even when otpCode is
            // still null.
            if (isDebugBuild()) {
                getView().showErrorMessage("Debug mode doesn't require pin click on Next to proceed");
                getView().showProgress(true);
                getView().enableInputField(false);
                getView().enableNextButton(false);
                submitSignUp();
            } else {
                this.otpApi.verifyViaSms(this.countryDialCode, this.phoneNumber, this);
            }
        }
    }

    /**
     * Takes the same path as a granted permission, except that it does not check for an existing
     * code first.
     */
    public void onSmsPermissionDenied() {
        getView().enableInputField(true);
        if (isDebugBuild()) {
            getView().showErrorMessage("Debug mode doesn't require pin click on Next to proceed");
            getView().showProgress(true);
            getView().enableInputField(false);
            getView().enableNextButton(false);
            submitSignUp();
        } else {
            otpApi.verifyViaSms(countryDialCode, phoneNumber, this);
        }
    }

    /**
     * Starts verification by phone call; the outcome reaches the same callback methods as SMS
     * verification.
     */
    public void onResendViaCallButtonClick () {
        otpApi.verifyViaCall(countryDialCode, phoneNumber, this);
    }

    private void submitSignUp() {
        // Step 1 is stored before the request is sent, so a later onDependenciesResolved that
        // finds a stored user resumes at the image download or sync instead of verifying again.
        KeyValueStore.getInstance().putInt("Flag_ONBOARD_STEP", 1);

        ISyncAdapter syncAdapter = mMobilePlatformFactory.getSyncAdapter();
        NetRequestQueueUtils.removeReadRequests(syncAdapter);
        SignUpGateway gateway = (SignUpGateway) syncAdapter.getSyncGateway(SignUpGateway.CLASS_NAME);

        String e164PhoneNumber = otpApi.getE164Number(countryIsoCode, phoneNumber);

        LoginDTO dto = new LoginDTO();
        dto.countryIsoCode = countryIsoCode;
        // The stored dial code gets a leading plus sign; for example, "44" is sent as "+44".
        dto.countryDialCode = "+" + countryDialCode;
        dto.e164PhoneNumber = e164PhoneNumber;
        dto.otpCode = otpCode;
        dto.otpConfirmationResponse = this.otpConfirmationResponse;

        // Success comes back as a NetResponseProcessingCompletedEvent whose contained id is the
        // LoginDTO class name; failure comes back as a FailureResponseDTO with that request type.
        gateway.fireSignUpRequest(dto);
    }

    private void downloadImageOrSyncAll() {
        // Only an attachment that has a uuid is downloaded; otherwise the flow goes straight to
        // the data sync.
        AttachmentDTO attachment = user.image_attachment;
        if (attachment != null && attachment.attachment_uuid != null) {
            // Links the attachment to the user and saves it with sync_type 1 before the download
            // is requested.
            attachment.entity_uuid = user.user_uuid;
            attachment.attachmentOfEntity = user;
            attachment.sync_type = 1;
            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
            daoFactory.getAttachmentDAO().updateRecord(attachment);
            ensureStoragePermission();
        } else{
            syncAllData();
        }
    }

    private void ensureStoragePermission() {
        // Progress is hidden while the permission dialog is shown; the view answers through
        // onStoragePermissionGranted or onStoragePermissionDenied.
        if (!getView().isStoragePermissionGranted()) {
            getView().showProgress(false);
            getView().checkForStoragePermission();
        } else {
            onStoragePermissionGranted();
        }
    }

    public void onStoragePermissionGranted() {
        getView().showProgress(true);
        AttachmentDTO attachment = user.image_attachment;
        // Completion arrives as a NetResponseProcessingCompletedEvent with the AttachmentDTO
        // request type; failure arrives as a FailureResponseDTO. Both end in syncAllData.
        S3FileSyncGateway gateway = (S3FileSyncGateway) mSyncAdapter.getSyncGateway(S3FileSyncGateway.CLASS_NAME);
        gateway.fireDownloadAttachment(attachment);

    }

    /**
     * Without storage permission, the image download is skipped and the sync continues.
     */
    public void onStoragePermissionDenied() {
        getView().showProgress(true);
        syncAllData();
    }

    @Override
    public void onInitiated(String response) {
        mLogger.log("OTPController", "Initialized!" + response);
    }

    @Override
    public void onInitiationFailed(Exception exception) {
        mLogger.log("OTPController", "Verification initialization failed: ");
        exception.printStackTrace();
        getView().showProgress(false);
        getView().showErrorMessage("Failed");
    }

    @Override
    public void onVerified(String response) {
        // Stored before submitSignUp so that it is included in the LoginDTO.
        otpConfirmationResponse = response;
        mLogger.log("OTPController", "Verified!\n" + response);
        submitSignUp();
    }

    @Override
    public void onVerificationFailed(Exception exception) {
        mLogger.log("OTPController", "Verification failed: ");
        exception.printStackTrace();
        getView().showProgress(false);
        getView().showErrorMessage("Failed");
        // Input is re-enabled so the user can type another code.
        getView().enableInputField(true);
        getView().showIncorrectCodeTextView();
    }


    private void syncAllData() {
        // Progress and completion are reported back as MyDataSyncProgressEvent.
        MyDataSyncService.getInstance().syncAll(getView());
    }

    @Override
    public void onEvent(IEvent event) {
        // Stops handling once the screen is being destroyed, exiting or has no view.
        if (mIsDestroying || exiting || getView() == null) {
            return;
        }
        super.onEvent(event);

        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = (NetResponseProcessingCompletedEvent) event;
            // Login completion is matched on the contained object id, while the other two cases
            // are matched on the request type.
            if (mStringUtils.areXAndYEqual(netResponseProcessingCompletedEvent.mContainedObjectUniqueId, LoginDTO.CLASS_NAME)) {
                mLogger.log("OTPController", "onServerAuthorizationComplete");
                resumeSyncQueue();

                user = MessengerFactory.getInstance().getUserModel().getUser();
                downloadImageOrSyncAll();

            } else if (mStringUtils.areXAndYEqual(netResponseProcessingCompletedEvent.mRequestType, REQUEST_TYPE_RECEIVED_OTP)) {
                NetResponseDTO resultDto = (NetResponseDTO) netResponseProcessingCompletedEvent.mProcessedResultDTO;
                // The code is only filled in and shown; verification still waits for the Next
                // click.
                otpCode = mStringUtils.fromBytes(resultDto.Response);
                getView().setOtpCode(otpCode);
                getView().stopTimer();
                getView().showProgressMessage("Click on Next> to verify");

            } else if (mStringUtils.areXAndYEqual(netResponseProcessingCompletedEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
                AttachmentDTO attachment = (AttachmentDTO) netResponseProcessingCompletedEvent.mProcessedResultDTO;
                // Only an attachment that belongs to the current user marks the user as updated
                // ("U"), saves it and starts the sync; any other attachment is ignored.
                if (mStringUtils.areXAndYEqual(user.user_uuid, attachment.entity_uuid)) {
                    user.image_attachment = attachment;
                    user.CRUDOperation = "U";
                    MessengerFactory.getInstance().getUserModel().saveUser();
                    syncAllData();
                }

            }
        } else if (event.isInstanceOf(MyDataSyncProgressEvent.class)) {
            MyDataSyncProgressEvent progressEvent = (MyDataSyncProgressEvent) event;
            // A resultState of 2 is handled as a failure, and it is checked before the step state,
            // so a failure takes precedence.
            if (progressEvent.resultState == 2) {
                handleSyncFailure(progressEvent.resultMessage);
            } else if (progressEvent.syncState == MyDataSyncService.DOWNLOAD_STEP_DONE) {
                if (isDebugBuild()) {
                    System.out.println("LoginController#onSyncCompleted");
                }
                // Unsubscribing when the download step is done means later events cannot run this
                // completion twice.
                unsubscribeFromEvents();
                hasUnsyncedData = false;
                getView().enableNextButton(true);

                boolean showing = false;
                // Only when the upgrade status is 1 may the update dialog be shown; if showIn
                // returns false, or the status is anything else, the flow continues to the
                // agreement view.
                if (AppUpdateService.getAppUpgradeStatus() == 1) {
                    AppUpdateInfoModel appUpdateInfo = new AppUpdateInfoModel();
                    showing = appUpdateInfo.showIn(getView());
                }
                if (!showing) {
                    proceedToAgreement();
                }
            }
        } else if (event.isInstanceOf(AuthorizationFailureEvent.class)) {
            AuthorizationFailureEvent failureEvent = (AuthorizationFailureEvent) event;
            handleSyncFailure(failureEvent.message);
        } else if (event.isInstanceOf(FailureResponseDTO.class)) {
            FailureResponseDTO fail = (FailureResponseDTO) event;
            // Only login failures re-enable the inputs. Types 3 and other unlisted types show the
            // same text; for example, type 7 shows "code : 7 : Server not reachable, please
            // retry."
            if (mStringUtils.areXAndYEqual(LoginDTO.CLASS_NAME, fail.RequestType)) {
                hasUnsyncedData = false;
                getView().enableInputField(true);
                getView().enableNextButton(true);
                switch (fail.type) {
                    case 3: {
                        if (isDebugBuild()) {
                            System.out.println("LoginController#onServerNotReachable");
                        }
                        getView().showProgress(false);
                        IStringBuilder strBuilder = mMobilePlatformFactory.newStringBuilder();
                        strBuilder.appendString("code : ").appendInt(fail.type).appendString(" : ")
                                .appendString("Server not reachable, please retry.");

                        getView().showErrorMessage(strBuilder.stringify());
                        break;
                    }

                    case 4: {
                        getView().showProgress(false);
                        getView().showErrorMessage(getString("global_error_no_network_label"));

                        break;
                    }

                    case 1: {
                        // Type 1 goes through handleSyncFailure, which also wipes local data,
                        // unlike types 3 and 4.
                        handleSyncFailure(fail.message);
                        break;
                    }

                    default: {
                        if (isDebugBuild()) {
                            System.out.println("LoginController#failure type switch default");
                        }
                        getView().showProgress(false);
                        IStringBuilder strBuilder = mMobilePlatformFactory.newStringBuilder();
                        strBuilder.appendString("code : ").appendInt(fail.type).appendString(" : ")
                                .appendString("Server not reachable, please retry.");

                        getView().showErrorMessage(strBuilder.stringify());
                    }
                }
            } else if (mStringUtils.areXAndYEqual(AttachmentDTO.CLASS_NAME, fail.RequestType)) {
                // A failed image download does not stop onboarding; the data sync runs anyway.
                syncAllData();
            } else if (mStringUtils.areXAndYEqual(MemberCheckListDTO.CLASS_NAME, fail.RequestType)) {
                handleSyncFailure(fail.message);
            }
        }
    }

    private void proceedToAgreement() {
        // The flag is set and the subscription manager is started before the agreement view is
        // shown.
        KeyValueStore.getInstance().putBoolean("flag_FIRE_ONBOARDED_EVENT", true);
        MessengerFactory.getInstance().getUserSubscriptionManager().subscribeToEvents();
        getView().showAgreementView();
    }

    private boolean isDebugBuild() {
        return mMobilePlatformFactory.getBuildInfo().isDebugBuild();
    }

    private void handleSyncFailure(String message) {

        if (isDebugBuild()) {
            System.out.println("LoginController#onSyncProgressFailure " + message);
        }

        // Local data is cleaned before the error is shown, for every caller of this method.
        DataCleaner.cleanDataOnAuthorizationFailure();

        getView().showProgress(false);
        getView().showErrorMessage(message);
    }

    public void onAppUpdateDialogNoThanksButtonClick(){
        // Only records the choice; no navigation happens here.
        KeyValueStore.getInstance().putBoolean("Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED", true);
    }
    public void onAppUpdateDialogUpdateButtonClick(){
        // Set before leaving for the store, so the next onDependenciesResolved goes straight to
        // the agreement view.
        appUpdateRequested = true;
        getView().showPlayStoreView();
    }
    private void unsubscribeFromEvents() {
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
    }

    public void disableIncorrectCodeText() {
        getView().hideIncorrectCodeTextView();
    }

    @Override
    public void onBackPressed() {

        if (getView() == null) {
            return;
        }
        super.onBackPressed();
        // These run before the check, so they also apply when only the warning is shown.
        unsubscribeFromEvents();
        unpauseNetRequestQueue();
        // The first back press with unsynced data shows the warning; any later press cleans the
        // data and exits.
        if (!dataLossWarningShown && hasUnsyncedData) {
            dataLossWarningShown = true;
            getView().showErrorMessage(getString("login_warning_DATA_LOSS"));
        } else {
            exiting = true;
            DataCleaner.cleanDataOnAuthorizationFailure();
            getView().exitApplication();
        }
    }

    @Override
    public void onDestroy() {
        // Clears these fields before the base teardown; any later OTP call would find otpApi null.
        otpApi = null;
        countryDialCode = null;
        phoneNumber = null;
        otpCode = null;
        super.onDestroy();
    }

    public void onOtpInputCompleted(String otpCode) {
        // Stores the typed code and enables Next; verification starts only on the click.
        this.otpCode = otpCode;
        getView().enableNextButton(true);
    }

    public void onNextButtonClick() {
        getView().showProgressMessage("Verification in progress...");
        getView().showProgress(true);
        getView().enableInputField(false);
        getView().enableNextButton(false);
        getView().stopTimer();
        if (otpCode != null) {
            // The result arrives through onVerified or onVerificationFailed.
            otpApi.verify(this.otpCode);
        } else {
            getView().showProgressMessage("Please try again.");
            getView().showProgress(false);
        }

    }
}
