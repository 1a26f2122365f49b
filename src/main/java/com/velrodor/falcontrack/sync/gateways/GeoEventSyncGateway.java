/*
 * Sends geo-event lists to the server and pulls changed geo events back, through the network
 * request queue inherited from FTSyncGateway. Create and update calls serialize a
 * GeoEventListSyncInDTO to JSON and queue it at once, while a read is handed to a background job
 * that builds and queues the request. Replies arrive at onSuccess, which branches on the request's
 * CRUD type: writes publish a completion event carrying the list that was sent, and a read parses
 * the reply and posts a second background job. That job stores the accepted events, records the
 * last-synced time and per-entity sync windows, then publishes the completion event.
 */
package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.ISyncStatsDAO;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventListSyncInDTO;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

import java.util.UUID;

public class GeoEventSyncGateway extends FTSyncGateway {
	public static final String CLASS_NAME = GeoEventSyncGateway.class.getName();
	/**
	 * The create and update constants are built from the same path, so both kinds of write reach
	 * one endpoint and differ in the queued request only by CRUDType.
	 */
	private static final String READ_GEO_EVENT_LIST_URL = generateEndPoint("/geoevent");
    private static final String CREATE_GEOEVENT_LIST_URL = generateEndPoint("/geoevent/update");
    private static final String UPDATE_GEOEVENT_LIST_URL = generateEndPoint("/geoevent/update");
	/**
	 * Resolved once per gateway instance; the cast requires the platform's DAO factory to be a
	 * FalconTrackDAOFactory, otherwise constructing the gateway throws ClassCastException.
	 * Supplies both the geo-event DAO and the sync-stats DAO used when storing read results.
	 */
	private FalconTrackDAOFactory mDataAccessObjectFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

	public GeoEventSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool periodicPollingPool) {
		super(netRequestQueue, periodicPollingPool);
	}

    /**
     * Queues a persistable create request whose body is the whole list as JSON, with up to five
     * retries on failure left to the queue; the reply is handled in onSuccess below.
     */
    public void fireCreateGeoEventRequest(GeoEventListSyncInDTO geoEventListSyncInDto) {
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        // getClass().getName() gives the runtime class, so a subclass of this gateway records its
        // own name rather than CLASS_NAME.
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        netRequest.RequestString = JSONUtils.toJson(geoEventListSyncInDto);
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 0;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = GeoEventDTO.CLASS_NAME;
        // The list must be non-null and hold at least one event; only the first event's uuid
        // identifies the request, and it is copied into the completion event published after
        // success.
        netRequest.ContainedObjectUniqueId = geoEventListSyncInDto.geo_event_list.get(0).event_uuid;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = CREATE_GEOEVENT_LIST_URL;
        mNetRequestQueue.addNetRequest(netRequest);
    }


    /**
     * Built field for field like fireCreateGeoEventRequest except for CRUDType;
     * UPDATE_GEOEVENT_LIST_URL comes from the same path as the create URL.
     */
    public void fireUpdateGeoEventRequest(GeoEventListSyncInDTO geoEventListSyncInDto) {
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        netRequest.RequestString = JSONUtils.toJson(geoEventListSyncInDto);
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 0;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = GeoEventDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = geoEventListSyncInDto.geo_event_list.get(0).event_uuid;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = UPDATE_GEOEVENT_LIST_URL;
        mNetRequestQueue.addNetRequest(netRequest);
    }

    /**
     * Returns after posting a ReadGeoEventListJob; the request is built and queued only when that
     * job's execute() runs.
     */
    public void fireReadGeoEventListRequest(SyncEntitiesDTO entitiesDTO, String entityFilter) {
        new ReadGeoEventListJob(this, entitiesDTO, entityFilter).post();
    }

    private void fireReadGeoEventListRequestInternal(SyncEntitiesDTO entitiesDTO, String entityFilter) {
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        netRequest.RequestString = JSONUtils.toJson(entitiesDTO);
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 1;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = SyncEntitiesDTO.CLASS_NAME;
        // Names what was read, and its slash is what step 2 of onDataContractSatisfiedInternal
        // looks for. A filter of "a1,b2" gives CLASS_NAME + "/a1,b2"; an empty filter gives
        // CLASS_NAME alone, and a one-character filter is appended with no slash. entityFilter
        // must be non-null because length() is called on it.
        netRequest.ContainedObjectUniqueId = GeoEventDTO.CLASS_NAME + (entityFilter.length() > 1 ? "/" + entityFilter : entityFilter);
        // Set only on reads; it names the type the reply is expected to hold, which
        // onReadGeoEventListSuccess parses.
        netRequest.ResponseType = GeoEventListSyncInDTO.CLASS_NAME;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = READ_GEO_EVENT_LIST_URL;
        mNetRequestQueue.addNetRequest(netRequest);
    }
	
	/**
	 * Dispatches on the CRUD type of the request behind this response. Writes run the base success
	 * handling first and then publish; a read runs it only after the reply has parsed, so a
	 * malformed reply reaches onDataContractViolation without it. Any other CRUD type does nothing
	 * here.
	 */
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		char crudType = netResponse.NetRequest.CRUDType;
		switch (crudType) {
            case NetRequestDTO.CRUD_OPERATION_READ:
                onReadGeoEventListSuccess(netResponse);
                break;
            case NetRequestDTO.CRUD_OPERATION_CREATE:
            case NetRequestDTO.CRUD_OPERATION_UPDATE:
            case NetRequestDTO.CRUD_OPERATION_DELETE:
                super.onSuccess(netResponse);
                onCreateGeoEventListSuccess(netResponse);
                break;
        }
	}

    /**
     * Publishes completion for a write. The processed result is decoded from the JSON this gateway
     * sent, not from the server reply, so listeners receive the list they submitted.
     */
    private void onCreateGeoEventListSuccess(NetResponseDTO netResponse) {
        //fire event
        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        event.mRequestType = netResponse.NetRequest.RequestType;
        event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
        // If decoding fails the stack trace is printed and the event is still published, with
        // mProcessedResultDTO not assigned here.
        try {
            event.mProcessedResultDTO = JSONUtils.toDataObject(netResponse.NetRequest.RequestString.getBytes(), GeoEventListSyncInDTO.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
    }


    /**
     * Any exception from parsing the reply bytes, from super.onSuccess or from posting the storage
     * job is printed and routed to onDataContractViolation.
     */
    private void onReadGeoEventListSuccess(NetResponseDTO netResponse) {
        try {
            new String(netResponse.Response);
            GeoEventListSyncInDTO geoEventListSyncInDto = (GeoEventListSyncInDTO)JSONUtils.toDataObject(netResponse.Response, GeoEventListSyncInDTO.class.getName());
            super.onSuccess(netResponse);
            onDataContractSatisfied(netResponse, geoEventListSyncInDto);
        } catch (Exception e) {
            e.printStackTrace();
            onDataContractViolation(netResponse);
        }
    }

    /**
     * Holds the read arguments until the background job runs; execute() only forwards them to
     * fireReadGeoEventListRequestInternal.
     */
    private final class ReadGeoEventListJob extends BgAsyncJob {
        private GeoEventSyncGateway gateway;
        private SyncEntitiesDTO entitiesDto;
        private String entityFilter;

        ReadGeoEventListJob(GeoEventSyncGateway gateway, SyncEntitiesDTO entitiesDto, String entityFilter) {
            this.gateway = gateway;
            this.entitiesDto = entitiesDto;
            this.entityFilter = entityFilter;
        }

        @Override
        public final void execute() {
            gateway.fireReadGeoEventListRequestInternal(entitiesDto, entityFilter);
        }
    }


    protected void onDataContractSatisfied(NetResponseDTO netResponse, GeoEventListSyncInDTO geoEventListSyncInDto) {
        // Persisting runs on a background job. An exception there goes to onDataContractViolation,
        // which publishes the failure in place of the completion event.
        new DataContractSatisfiedJob(this, netResponse, geoEventListSyncInDto).post();
    }

    /**
     * Carries the parsed reply into the background job; execute() must catch here because
     * onDataContractSatisfiedInternal declares ClassNotFoundException and may throw unchecked
     * exceptions as well.
     */
    private final class DataContractSatisfiedJob extends BgAsyncJob {
        private GeoEventSyncGateway gateway;
        private NetResponseDTO netResponse;
        private GeoEventListSyncInDTO geoEventListSyncInDto;

        DataContractSatisfiedJob(GeoEventSyncGateway gateway, NetResponseDTO netResponse, GeoEventListSyncInDTO geoEventListSyncInDto) {
            this.gateway = gateway;
            this.netResponse = netResponse;
            this.geoEventListSyncInDto = geoEventListSyncInDto;
        }

        @Override
        public final void execute() {
            try {
                gateway.onDataContractSatisfiedInternal(netResponse, geoEventListSyncInDto);
            } catch (Exception e) {
                e.printStackTrace();
                gateway.onDataContractViolation(netResponse);
            }
        }
    }

    /**
     * The three steps run in this order, so the completion event goes out only after events, the
     * last-synced time and sync stats have all been written.
     */
    private void onDataContractSatisfiedInternal(NetResponseDTO netResponse, GeoEventListSyncInDTO geoEventListSyncInDto) throws ClassNotFoundException {
        /****************************
         * 1. persist entities
         *****************************/
        // A null list skips persisting, but the last-synced time below is still written, and
        // steps 2 and 3 still run.
        if (geoEventListSyncInDto.geo_event_list != null) {
            // The interested-entity list and the current user's uuid are fetched once and reused
            // for every event's isValidEvent check; events failing that check are skipped without
            // error.
            GeoConfigCache geoConfigCache = GeoConfigCache.getInstance();
            IGenericList<EntityIdentityDTO> aggregatedInterestedByEntityList = geoConfigCache.getAggregatedInterestedByEntityList();
            String currentUserUuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;
            for (GeoEventDTO geoEvent : geoEventListSyncInDto.geo_event_list) {
                if(geoConfigCache.isValidEvent(geoEvent, aggregatedInterestedByEntityList, currentUserUuid)) {
                    // Only the first character of CRUDOperation decides the action: 'C' creates,
                    // 'U' updates, 'D' deletes by event_uuid, and any other character is ignored.
                    // A null or empty CRUDOperation throws, which the job turns into
                    // onDataContractViolation after earlier events have already been processed.
                    char crudOperationType = geoEvent.CRUDOperation.charAt(0);
                    switch (crudOperationType) {
                        case 'C':
                            mDataAccessObjectFactory.getGeoEventDAO().createRecord(geoEvent);
                            break;
                        case 'U':
                            mDataAccessObjectFactory.getGeoEventDAO().updateRecord(geoEvent);
                            break;
                        case 'D':
                            mDataAccessObjectFactory.getGeoEventDAO().deleteRecordById(geoEvent.event_uuid);
                            break;
                    }
                }
            }
        }
        // Written only once every event is stored, so a failure above leaves the next sync asking
        // from the earlier time again.
        mDataAccessObjectFactory.getGeoEventDAO().writeFlag_last_synced_datetime(geoEventListSyncInDto.last_synced_datetime);

        /****************************
         * 2. Update syncstats entities
         *****************************/
        String containerObjectId = netResponse.NetRequest.ContainedObjectUniqueId;
        // Sync stats apply only when the read named entities: for CLASS_NAME + "/a1,b2" the text
        // after the first slash, "a1,b2", splits into "a1" and "b2". The request body is decoded
        // again to recover each entity's requested sync window.
        int i = containerObjectId.indexOf('/');
        if(i >= 0) {
            SyncEntitiesDTO entitiesDTO = (SyncEntitiesDTO)JSONUtils.toDataObject(netResponse.NetRequest.RequestString.getBytes(), SyncEntitiesDTO.CLASS_NAME);
            String entityUuidCSV = containerObjectId.substring(i + 1);
            IGenericList<String> entityUuids = PlatformFactoryLocator.getPlatformFactory().getStringUtils().splitXWithY(entityUuidCSV, ",");
            ISyncStatsDAO syncStatsDAO = mDataAccessObjectFactory.getSyncStatsDAO();
            for(String entityUuid : entityUuids) {
                // If getSyncEntityDTO gives null for a uuid from the filter, reading its datetimes
                // below throws and the whole result is reported as a violation.
                SyncEntityDTO syncEntityDTO = entitiesDTO.getSyncEntityDTO(entityUuid);
                SyncStatsDTO syncStatsDTO = syncStatsDAO.getRecordByEntityUuid(entityUuid, GeoEventDTO.CLASS_NAME);
                // With no stored record for this uuid and endpoint a new one is made with a fresh
                // statUuid; updateRecord is then used for new and existing records alike.
                if(syncStatsDTO == null) {
                    syncStatsDTO = new SyncStatsDTO();
                    syncStatsDTO.statUuid = UUID.randomUUID().toString();
                    syncStatsDTO.entityUuid = entityUuid;
                    syncStatsDTO.endPoint = GeoEventDTO.CLASS_NAME;
                }

                // The stored window is overwritten with the one sent in the request, not taken
                // from the server reply.
                syncStatsDTO.syncFromDateTime = syncEntityDTO.sync_from_datetime;
                syncStatsDTO.syncToDateTime = syncEntityDTO.sync_to_datetime;
                syncStatsDAO.updateRecord(syncStatsDTO);
            }
        }

        /****************************
         * 3. fire event
         *****************************/
        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        event.mRequestType = netResponse.NetRequest.RequestType;
        event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
        // Carries the parsed reply, whereas the write path carries the request body it sent.
        event.mProcessedResultDTO = geoEventListSyncInDto;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
    }
}
