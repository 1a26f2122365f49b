/*
 * Base class for gateways that turn network responses into queue and polling actions and keep
 * per-entity sync time windows in the stats DAO. Only SERVE_MODE_QUEUE requests are reported back
 * to the INetRequestQueue. onFailure parses the error JSON into a FailureResponseDTO and acts on
 * its type. It then lets subclasses adjust the DTO through onPreparedFailureDTO and publishes it
 * if the request subscribed to that type. onDataContractViolation feeds unusable responses into
 * that same path. updateSyncTimingsFromLocal copies stored stats onto entity DTOs, and
 * updateSyncTimingsFromRemote writes entity values back into stats records in one transaction.
 */
package com.tortalia.mobile.sync;

import java.util.Iterator;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.ISyncStatsDAO;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;
import com.tortalia.mobile.sync.events.NetRequestFailedForMaxTimesEvent;

public abstract class SyncGateway extends VanilaObject {
	
    /**
     * Must be non-null for any queued response and for any auth failure, since onSuccess and
     * onFailure call it without checks.
     */
    protected INetRequestQueue mNetRequestQueue;
    protected IPeriodicPollingPool mPeriodicPollingPool;

    public SyncGateway(INetRequestQueue asyncNetRequestQueue, IPeriodicPollingPool periodicPollingPool) {
        super();
        mNetRequestQueue = asyncNetRequestQueue;
        mPeriodicPollingPool = periodicPollingPool;
    }
    
    /**
     * Only async requests (SERVE_MODE_QUEUE) belong to the queue, so only those are completed on it.
     */
    public void onSuccess(NetResponseDTO inResponse) {
        // SERVE_MODE_QUEUE is an asynchronous request
        if(inResponse.NetRequest.ServeMode == NetRequestDTO.SERVE_MODE_QUEUE) {
            mNetRequestQueue.onRequestComplete(inResponse.NetRequest);
        }
    }
    
    public void onFailure(NetResponseDTO inResponse) {
        // Headers are dropped first, so everything that follows, onPreparedFailureDTO included,
        // sees a null header list.
        inResponse.ResponseHttpHeaderList = null;
        FailureResponseDTO failureResponseDTO = null;
        NetRequestDTO requestDTO = inResponse.NetRequest;
        try {
            // Error must hold a FailureResponseDTO as JSON. If parsing fails, the fallback below
            // treats the failure as ERROR_TYPE_BUSINESS_EXCEPTION.
            failureResponseDTO = (FailureResponseDTO)JSONUtils.toDataObject(inResponse.Error, FailureResponseDTO.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both when parsing throws and when it returns null.
        if(failureResponseDTO == null) {
            failureResponseDTO = new FailureResponseDTO();
            failureResponseDTO.type = FailureResponseDTO.ERROR_TYPE_BUSINESS_EXCEPTION;
            failureResponseDTO.message = "Failed to construct failure dto";
        }
        if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("Error code = " + failureResponseDTO.type + " message = " + failureResponseDTO.message
                    + " coming for request type = " + requestDTO.RequestType + " having id = "
                    + requestDTO.ContainedObjectUniqueId);
        }
        // Requests that are not queued never touch the queue in this method. For them only the
        // retry event and the final publish apply.
        boolean isAsyncRequest = requestDTO.ServeMode == NetRequestDTO.SERVE_MODE_QUEUE;
        // Auth failure halts polling and the queues, then falls through into default. Business and
        // server exceptions skip the default handling, and any other type gets only the default.
        switch(failureResponseDTO.type) {
        case FailureResponseDTO.ERROR_TYPE_AUTH_FAILURE :
            mPeriodicPollingPool.stopPolling();
            // If the request is queued and has TreatAnyKindOfResponseAsSuccess set, the default
            // branch below calls resumeSyncQ right after this pause.
            mNetRequestQueue.pauseQueues();
            mNetRequestQueue.clearAsyncQ();
            mNetRequestQueue.clearOutgoingRequests();
            mNetRequestQueue.removeNetRequestsByCRUDOperation(NetRequestDTO.CRUD_OPERATION_READ);
            // falls through to the default handling
        default :
            // The failure is handled as a success here. A queued request resumes the sync queue
            // and completes, and a synchronous one gets no queue call.
            if(inResponse.NetRequest.TreatAnyKindOfResponseAsSuccess == 1) {
                if(isAsyncRequest) {
                	mNetRequestQueue.resumeSyncQ();
                	mNetRequestQueue.onRequestComplete(inResponse.NetRequest);
                }
            } else if (failureResponseDTO.message != null && failureResponseDTO.message.startsWith("4")) {
                if(inResponse.NetRequest.IsSynchronousRequest == 1 || requestDTO.IsPersistable) {
                    // Forcing the count to the limit makes the strict check in
                    // triggerIfMaxRetryLimitReached fire only if the count is already past it when
                    // that check runs. With a limit of 3, a count of 3 publishes nothing and a
                    // count of 4 publishes the event.
                    requestDTO.FailureCount = requestDTO.RetryLimitOnFailure;
                    if (isAsyncRequest) {
                        mNetRequestQueue.onRequestFailure(inResponse.NetRequest);
                    }
                    triggerIfMaxRetryLimitReached(inResponse.NetRequest);
                } else {
                    if(isAsyncRequest) {
                        mNetRequestQueue.onRequestComplete(inResponse.NetRequest);
                    }
                }
            } else if(isAsyncRequest) {
                mNetRequestQueue.onRequestInComplete(inResponse.NetRequest);
            }
            break;
        case FailureResponseDTO.ERROR_TYPE_BUSINESS_EXCEPTION :
        case FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION :
            // These types count as failures only for synchronous, persistable or retry-limited
            // requests. All others are dropped as complete.
            if(inResponse.NetRequest.IsSynchronousRequest == 1 || inResponse.NetRequest.IsPersistable
                    || inResponse.NetRequest.RetryLimitOnFailure > 0) {
                // For example, a queued request that is not persistable with RetryLimitOnFailure 2
                // goes to onRequestFailure. The same request with limit 0 goes to
                // onRequestComplete.
                if (isAsyncRequest) {
                    mNetRequestQueue.onRequestFailure(inResponse.NetRequest);
                }
                triggerIfMaxRetryLimitReached(inResponse.NetRequest);
            } else {
                if(isAsyncRequest) {
                    mNetRequestQueue.onRequestComplete(inResponse.NetRequest);
                }
            }
            break;
        }
        // The hook sees the final type and message. RequestType, ContainedObjectUniqueId and
        // failureCount are overwritten after it returns, so changes it makes to those do not
        // persist.
        onPreparedFailureDTO(inResponse, failureResponseDTO);
        failureResponseDTO.RequestType = inResponse.NetRequest.RequestType;
        failureResponseDTO.ContainedObjectUniqueId = inResponse.NetRequest.ContainedObjectUniqueId;
        failureResponseDTO.failureCount = requestDTO.FailureCount;
        Integer failureTypeInt = Integer.valueOf(failureResponseDTO.type);
        // SubscribedFailureTypeNotifyingList must not be null. Only failure types listed there are
        // published, and processingStats is attached only then.
        if (requestDTO.SubscribedFailureTypeNotifyingList.contains(failureTypeInt)) {
            failureResponseDTO.processingStats = requestDTO.Stats;
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(failureResponseDTO);
        }
    }

    private void triggerIfMaxRetryLimitReached(NetRequestDTO netRequest) {
        // The event carries the request itself, and fires only once FailureCount strictly exceeds
        // RetryLimitOnFailure.
        if(netRequest.FailureCount > netRequest.RetryLimitOnFailure) {
            NetRequestFailedForMaxTimesEvent maxRetryEvent = new NetRequestFailedForMaxTimesEvent();
            maxRetryEvent.mNetRequest = netRequest;
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(maxRetryEvent);
        }
    }
    
    protected void onPreparedFailureDTO(NetResponseDTO inResponse, FailureResponseDTO prepared) {
        
    }

    /**
     * Recasts an unusable response as a server exception. Response must be non-null when this runs.
     * It is decoded with the platform default charset, then cleared before onFailure runs.
     */
    protected void onDataContractViolation(NetResponseDTO inResponse) {
        FailureResponseDTO failureResponseDTO = new FailureResponseDTO();
        failureResponseDTO.type = FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION;
        failureResponseDTO.message = PlatformFactoryLocator.getPlatformFactory().getStringUtils().formatString(
                "DataContractViolationException from %s and data %s", inResponse.NetRequest.Url,
                new String(inResponse.Response));
        inResponse.Response = null;
        // Stored as JSON so that onFailure parses it back into a server exception and takes the
        // business/server branch.
        String errorMessage = JSONUtils.toJson(failureResponseDTO);
        inResponse.Error = PlatformFactoryLocator.getPlatformFactory().getStringUtils().toBytes(errorMessage);
        onFailure(inResponse);
    }
    
    public static String generateEndPoint(String relativeURL) {
    	if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
    		System.out.println("SyncGateway : generateEndPoint for relative url " + relativeURL);
    	}
    	MobileBuildInfo buildInfo  = (MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo();
        // serverApiBaseUrl comes from the platform's MobileBuildInfo.
        return generateEndPoint(buildInfo.serverApiBaseUrl, relativeURL);
    }
    
    public static String generateEndPoint(String serverBaseUrl, String relativeURL) {
    	if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
    		System.out.println("SyncGateway : generateEndPoint with base " + serverBaseUrl + " and relative " + relativeURL);
    	}
        // Plain concatenation with no slash handling: api/ plus users gives api/users, but api
        // plus users gives apiusers.
        return serverBaseUrl + relativeURL;    
    }
    
    protected void updateSyncTimingsFromLocal(SyncEntitiesDTO inEntities, String endPoint) {
        final IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        final ISyncStatsDAO statsDAO = platformFactory.getDAOFactory().getSyncStatsDAO();
        SyncEntityDTO entityDTO;
        SyncStatsDTO statDTO;
        if(inEntities.entity_list == null  || inEntities.entity_list.size() == 0 || statsDAO == null) {
            return;
        }
        for(Iterator<SyncEntityDTO> iter = inEntities.entity_list.iterator(); iter.hasNext();) {
            entityDTO = iter.next();
            statDTO = statsDAO.getRecordByEntityUuid(entityDTO.entity_uuid, endPoint);
            // With no stored record, the entity only gets last_synced_datetime 0, and its from/to
            // values stay as they arrived.
            if(statDTO == null) {
                entityDTO.last_synced_datetime = 0L;
                continue;
            }
            switch(entityDTO.sync_mode) {
            case SyncEntityDTO.SYNC_MODE_IN_BOUND :
                entityDTO.sync_from_datetime = statDTO.syncFromDateTime;
                break;
            case SyncEntityDTO.SYNC_MODE_OUT_BOUND :
                entityDTO.sync_to_datetime = statDTO.syncToDateTime;
                break;
            case SyncEntityDTO.SYNC_MODE_BOUNDED :
                // A stored syncFromDateTime of 0 means the window ends now. Otherwise it ends
                // where the previous window began.
                if(statDTO.syncFromDateTime == 0L) {
                    entityDTO.sync_to_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
                } else {
                    entityDTO.sync_to_datetime = statDTO.syncFromDateTime;
                }
                // With a stored syncFromDateTime of 10000 and bound_interval 3000, the window is
                // 7000 to 10000. If updateSyncTimingsFromRemote stores it, the next call gives
                // 4000 to 7000.
                entityDTO.sync_from_datetime = entityDTO.sync_to_datetime - entityDTO.bound_interval;
                break;
            default :
                // Only modes not handled above carry lastSyncDateTime. The other modes leave
                // last_synced_datetime as it was.
                entityDTO.last_synced_datetime = statDTO.lastSyncDateTime;
            }
        }

    }
    
    protected void updateSyncTimingsFromRemote(SyncEntitiesDTO inEntities, String endPoint, long remoteTimeStamp) {
        final ISyncStatsDAO statsDAO = MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory().getSyncStatsDAO();
        SyncEntityDTO entityDTO;
        SyncStatsDTO statDTO;
        if(inEntities.entity_list == null  || inEntities.entity_list.size() == 0 || statsDAO == null) {
            return;
        }
        // One transaction covers all records. The early return above opens none for empty input.
        statsDAO.startTransaction();
        for(Iterator<SyncEntityDTO> iter = inEntities.entity_list.iterator(); iter.hasNext();) {
            entityDTO = iter.next();
            entityDTO.last_synced_datetime = remoteTimeStamp;
            statDTO = statsDAO.getRecordByEntityUuid(entityDTO.entity_uuid, endPoint);
            
            // A missing record is created with a random UUID, the endpoint and the entity UUID,
            // and is then filled like an existing one.
            if(statDTO == null) {
                statDTO = new SyncStatsDTO();
                statDTO.endPoint = endPoint;
                statDTO.statUuid = MobilePlatformFactoryLocator.getMobilePlatformFactory().getUUIDGenerator().getRandomUUID();
                statDTO.entityUuid = entityDTO.entity_uuid;
            }
            statDTO.lastSyncDateTime = entityDTO.last_synced_datetime;
            statDTO.syncFromDateTime = entityDTO.sync_from_datetime;
            // A stored value of 0 takes remoteTimeStamp. Any other value takes the entity's
            // sync_to_datetime, which for BOUNDED entities is the window end set by
            // updateSyncTimingsFromLocal.
            if(statDTO.syncToDateTime == 0L) {
                statDTO.syncToDateTime = remoteTimeStamp;
            } else {
                statDTO.syncToDateTime = entityDTO.sync_to_datetime;
            }
            statDTO.lastSyncedItemUuid = entityDTO.last_synced_item_uuid;
            statsDAO.updateRecord(statDTO);
        }
        statsDAO.commitTransaction();
    }
    /**
     * Written as a literal rather than derived from the class, so a rename or move must update it.
     */
    public static final String CLASS_NAME = "com.tortalia.mobile.sync.SyncGateway";
}
