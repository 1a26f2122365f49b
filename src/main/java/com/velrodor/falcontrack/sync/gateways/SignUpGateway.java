/*
 * Sends sign-up and logout requests through the network request queue and handles their responses.
 * fireSignUpRequest sends the LoginDTO as JSON tagged CRUD_OPERATION_READ, and fireLogoutRequest
 * sends a bodiless request tagged CRUD_OPERATION_DELETE. onSuccess uses that tag to pick a
 * handler. A sign-up response is parsed into a LoginSyncInDTO; it yields the stored auth token,
 * the saved user and the SetupApis setup. Logout pauses the request queues. Both paths end by
 * publishing a NetResponseProcessingCompletedEvent keyed on the request's RequestType and
 * ContainedObjectUniqueId.
 */
package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.droid.SetupApis;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.LoginDTO;
import com.velrodor.falcontrack.sync.dtos.LoginSyncInDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

import java.util.UUID;

public class SignUpGateway extends SyncGateway
{
    public static final String CLASS_NAME = SignUpGateway.class.getName();
    /**
     * The cast requires the platform's DAO factory to be a FalconTrackDAOFactory, or construction
     * throws ClassCastException.
     */
    private FalconTrackDAOFactory mDataAccessObjectFactory;
    public static final String SIGNUP_URL = generateEndPoint("/signup");
    /**
     * Used as both the RequestType and the ContainedObjectUniqueId of logout requests, so
     * listeners can recognise the logout event by it.
     */
    public static final String LOG_OUT = "Logout";
    public static final String LOGOUT_URL = generateEndPoint("/logout");

    public SignUpGateway(INetRequestQueue iNetRequestQueue, IPeriodicPollingPool iPeriodicPollingPool) {
        super(iNetRequestQueue, iPeriodicPollingPool);
        mDataAccessObjectFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    public void fireSignUpRequest(LoginDTO loginDTO)
    {
        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = getClass().getName();

        // Sign-up is sent as CRUD_OPERATION_READ so that onSuccess routes it to
        // onLoginAuthenticationSuccess. Changing it changes that routing.
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;

        // Of this gateway's requests, only sign-up is sent with CLEAR_CACHE_REQUIRED.
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_REQUIRED;

        request.NetworkOperationType = 1;

        // The login details are sent as the JSON body; they are printed only in debug builds.
        final String json = JSONUtils.toJson(loginDTO);
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            System.out.println("SignUp JSON : " + json);

        request.RequestString = json;

        request.IsPersistable = true;
        // Sign-up uses 0 for the synchronous flag, priority and retry limit and 1 for
        // TreatAnyKindOfResponseAsSuccess, where logout uses 1, 1, 5 and 0.
        request.IsSynchronousRequest = 0;
        request.Priority = 0;
        request.RetryLimitOnFailure = 0;
        request.TreatAnyKindOfResponseAsSuccess = 1;
        request.RequestType = LoginDTO.CLASS_NAME;
        // The id is the class name constant rather than a user id, so every sign-up event carries
        // the same RequestType and id.
        request.ContainedObjectUniqueId = LoginDTO.CLASS_NAME;
        request.ResponseType = LoginSyncInDTO.CLASS_NAME;

        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

        request.Url = SIGNUP_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    public void fireLogoutRequest(){
        // No RequestString is set, so the request body keeps NetRequestDTO's default.
        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = getClass().getName();
        // CRUD_OPERATION_DELETE routes the response to onLogoutSuccess.
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_DELETE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;

        request.NetworkOperationType = 1;

        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 1;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType = LOG_OUT;
        request.ContainedObjectUniqueId = LOG_OUT;
        request.ResponseType = "";

        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

        request.Url = LOGOUT_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    @Override
    public void onSuccess(NetResponseDTO rawResultDTO)
    {
        // Responses with any other CRUD type are ignored, and super.onSuccess is not called for
        // them.
        switch(rawResultDTO.NetRequest.CRUDType)
        {
            case NetRequestDTO.CRUD_OPERATION_READ:
                onLoginAuthenticationSuccess(rawResultDTO);
                break;
            case NetRequestDTO.CRUD_OPERATION_DELETE:
                onLogoutSuccess(rawResultDTO);
                break;
            default:
                break;
        }
    }

    public void onLoginAuthenticationSuccess(NetResponseDTO rawResultDTO)
    {
        LoginSyncInDTO mProcessedResultDTO = null;

        try
        {
            // The string is used only for the debug print; parsing works on the raw response.
            final String response = new String(rawResultDTO.Response);
            mProcessedResultDTO = (LoginSyncInDTO) JSONUtils.toDataObject(rawResultDTO.Response, LoginSyncInDTO.class.getName());
            // Runs only if parsing succeeded; an exception in parsing, here or in
            // onDataContractSatisfied sends the response to onDataContractViolation.
            super.onSuccess(rawResultDTO);
            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
                System.out.println("SignUpGateway response : " + response);
            onDataContractSatisfied(rawResultDTO, mProcessedResultDTO);
        } catch (Exception e) {
            e.printStackTrace();
            onDataContractViolation(rawResultDTO);
        }
    }

    private void onDataContractSatisfied(final NetResponseDTO rawResultDTO, final LoginSyncInDTO mProcessedResultDTO)
    {
        // The token is stored only when present, so a response without one leaves any previously
        // stored token unchanged.
        if (mProcessedResultDTO.auth_token != null){
            KeyValueStore.getInstance().putString("flag_AUTH_TOKEN",  mProcessedResultDTO.auth_token);
        }


        // Without user_info, only the token is stored before the event is published.
        if(mProcessedResultDTO.user_info != null) {
            final UserDTO userDTO = mProcessedResultDTO.user_info;
            CalendarResolver.getInstance().resolveTo(CalendarResolver.RESOLVE_TO_SYSTEM);
            // Set before the write, so a user saved at sign-up has 3, while a profile read stores
            // 1.
            userDTO.app_feature_list    = 3;

            if(userDTO.image_attachment != null)
            {
                // SYNC_TYPE_DOWNLOAD is the value PersistableStaticMapGateway's job requires before
                // it downloads an attachment.
                userDTO.image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
                // An attachment without a URL cannot be downloaded, so it is dropped
                if(userDTO.image_attachment.attachment_url == null)
                    userDTO.image_attachment = null;
            }

            // Writes the same object as userDTO after the attachment cleanup, so the stored user
            // has either a downloadable attachment or none.
            mDataAccessObjectFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).write(mProcessedResultDTO.user_info, null);

            System.out.println("SignUp Gateway - onDataContractSatisfied");
            // A new SetupApis is built on each sign-up from the platform's application, and it
            // receives the saved user.
            SetupApis setupApis = new SetupApis(MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication());
            setupApis.setupOnUserAvailable(userDTO);
        }

        final NetResponseProcessingCompletedEvent completedEvent = new NetResponseProcessingCompletedEvent();
        completedEvent.mRequestType = rawResultDTO.NetRequest.RequestType;
        completedEvent.mContainedObjectUniqueId = rawResultDTO.NetRequest.ContainedObjectUniqueId;
        // Published whether or not user_info was present, carrying the parsed LoginSyncInDTO.
        completedEvent.mProcessedResultDTO = mProcessedResultDTO;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(completedEvent);
    }

    private void onLogoutSuccess(final NetResponseDTO rawResultDTO)
    {
        // The queues are paused first, before the base success handling and the event.
        mNetRequestQueue.pauseQueues();
        super.onSuccess(rawResultDTO);
        final NetResponseProcessingCompletedEvent completedEvent = new NetResponseProcessingCompletedEvent();
        completedEvent.mRequestType = rawResultDTO.NetRequest.RequestType;
        completedEvent.mContainedObjectUniqueId = rawResultDTO.NetRequest.ContainedObjectUniqueId;
        // The raw response is the payload, since a logout request names no response type to parse.
        completedEvent.mProcessedResultDTO = rawResultDTO;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(completedEvent);
    }

}
