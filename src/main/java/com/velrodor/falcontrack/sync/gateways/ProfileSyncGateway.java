/*
 * Reads and updates the signed-in user's profile through the shared network request queue and
 * handles the responses. fireReadUserRequest and fireUpdateUserRequest each build a NetRequestDTO
 * carrying a JSON body, tag it with a CRUD type and add it to mNetRequestQueue. When a request
 * succeeds, onSuccess switches on that tag. A read response is parsed into a UserDTO, stored,
 * passed to Crashlytics and published as a NetResponseProcessingCompletedEvent. An update response
 * is published with the raw response as its payload.
 */
package com.velrodor.falcontrack.sync.gateways;

import com.crashlytics.android.Crashlytics;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.UserDTO;

import java.util.UUID;

public class ProfileSyncGateway extends FTSyncGateway
{
    public static final String CLASS_NAME = ProfileSyncGateway.class.getName();
    /**
     * Both endpoints are built once, when the class loads.
     */
    private static final String READ_USER_URL = generateEndPoint("/profile/read");
    private static final String UPDATE_USER_URL = generateEndPoint("/profile/update");
    private MessagingDAOFactory mDataAccessObjectFactory;

    public ProfileSyncGateway(INetRequestQueue iNetRequestQueue, IPeriodicPollingPool iPeriodicPollingPool) {
        super(iNetRequestQueue, iPeriodicPollingPool);
        mDataAccessObjectFactory =(MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    public void fireUpdateUserRequest(UserDTO user)
    {
        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        // getClass() records the runtime class, so a subclass records its own name rather than
        // ProfileSyncGateway.
        request.DelegateClassName = getClass().getName();

        // This CRUD type is what onSuccess later switches on to choose the update handler.
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;

        request.NetworkOperationType = 1;

        final String json = JSONUtils.toJson(user);
        // The request JSON is printed only in debug builds.
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            System.out.println("ProfileSyncGateway : json " + json);

        request.RequestString = json;

        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 1;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType = UserDTO.CLASS_NAME;
        // RequestType and ContainedObjectUniqueId are copied into the completed event, so
        // listeners can match it to this user's uuid.
        request.ContainedObjectUniqueId = user.user_uuid;
        // Empty for an update, since the handler publishes the raw response without parsing it;
        // the read request sets UserDTO.CLASS_NAME instead.
        request.ResponseType = "";

        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

        request.Url = UPDATE_USER_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    public void fireReadUserRequest(SyncEntityDTO syncEntityDTO)
    {
        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = getClass().getName();

        request.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;

        request.NetworkOperationType = 1;

        final String json = JSONUtils.toJson(syncEntityDTO);
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            System.out.println("ProfileSyncGateway : json " + json);

        request.RequestString = json;

        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 1;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        // For a read, the type and id come from the sync entity rather than from a user object.
        request.RequestType = syncEntityDTO.entity_type;
        request.ContainedObjectUniqueId = syncEntityDTO.entity_uuid;
        request.ResponseType = UserDTO.CLASS_NAME;

        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

        request.Url = READ_USER_URL;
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
                onReadUserSuccess(rawResultDTO);
                break;
            case NetRequestDTO.CRUD_OPERATION_UPDATE:
                // For updates the base handler always runs first; for reads it runs only after the
                // response has parsed.
                super.onSuccess(rawResultDTO);
                onUserUpdateSuccess(rawResultDTO);
                break;
            default:
                break;
        }
    }

    private void onUserUpdateSuccess(NetResponseDTO rawResultDTO)
    {
        NetResponseProcessingCompletedEvent completedEvent = new NetResponseProcessingCompletedEvent();

        completedEvent.mRequestType = rawResultDTO.NetRequest.RequestType;
        completedEvent.mContainedObjectUniqueId = rawResultDTO.NetRequest.ContainedObjectUniqueId;
        completedEvent.mProcessedResultDTO = rawResultDTO;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(completedEvent);
    }

    public void onReadUserSuccess(NetResponseDTO rawResultDTO)
    {
        UserDTO mProcessedResultDTO = null;
        try
        {
            // The string is used only for the debug print; parsing works on the raw response.
            final String response = new String(rawResultDTO.Response);
            // Any exception here, in super.onSuccess or in onDataContractSatisfied is routed to
            // onDataContractViolation. A null parse result also ends there, because it fails at
            // the first field write.
            mProcessedResultDTO = (UserDTO) JSONUtils.toDataObject(rawResultDTO.Response, UserDTO.class.getName());
            if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
                System.out.println("User : " + response);
            super.onSuccess(rawResultDTO);
            onDataContractSatisfied(rawResultDTO, mProcessedResultDTO);

        } catch (Exception e) {
            e.printStackTrace();
            onDataContractViolation(rawResultDTO);
        }
    }

    /**
     * Protected, so subclasses may replace how a read user is stored and announced.
     */
    protected void onDataContractSatisfied(final NetResponseDTO rawResultDTO, final UserDTO mProcessedResultDTO)
    {
        // Set before the write, so the stored user always has 1 after a profile read; sign-up
        // stores 3 instead.
        mProcessedResultDTO.app_feature_list = 1;
        mDataAccessObjectFactory.getLookUpDAO(UserDTO.CLASS_NAME, null).write(mProcessedResultDTO, null);

        // Tags crash reports with the user's email, uuid and first name.
        Crashlytics.setUserEmail(mProcessedResultDTO.email);
        Crashlytics.setUserIdentifier(mProcessedResultDTO.user_uuid);
        Crashlytics.setUserName(mProcessedResultDTO.first_name);

        final NetResponseProcessingCompletedEvent completedEvent = new NetResponseProcessingCompletedEvent();
        completedEvent.mRequestType = rawResultDTO.NetRequest.RequestType;
        completedEvent.mContainedObjectUniqueId = rawResultDTO.NetRequest.ContainedObjectUniqueId;
        // Unlike the update path, the event carries the parsed UserDTO rather than the raw
        // response.
        completedEvent.mProcessedResultDTO = mProcessedResultDTO;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(completedEvent);
    }
}
