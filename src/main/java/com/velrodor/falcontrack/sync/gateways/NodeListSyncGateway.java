/*
 * Sends geo node list create, update and read requests through the shared network request queue,
 * and applies read results to the local group and geo tables. Every request is built and queued on
 * the calling thread; the read first refreshes sync timings from local data. Replies arrive at
 * onSuccess, and write replies publish a completion event rebuilt from the body that was sent. A
 * read reply is parsed, split into groups and geos by CustomNodeListResponseProcessor, and written
 * through the shared DAO factory. It is then recorded in the sync timings and announced on the
 * platform event bus.
 */
package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.geofence.CustomNodeListResponseProcessor;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoNodeDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.NodeListSyncInDTO;

import java.util.UUID;

public class NodeListSyncGateway extends FTSyncGateway {


    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.gateways.NodeListSyncGateway";

    /**
     * Set once in the constructor. The cast requires the platform DAO factory to be a
     * FalconTrackDAOFactory.
     */
    private FalconTrackDAOFactory mDataAccessObjectFactory;

    public static final String READ_NODE_LIST_URL = generateEndPoint("/geonodelist");
    public static final String CREATE_NODE_LIST_URL = generateEndPoint("/geonodelist/create");
    public static final String UPDATE_NODE_LIST_URL = generateEndPoint("/geonodelist/update");
    public static final String DELETE_NODE_LIST_URL = generateEndPoint("/geonodelist/delete");

    public NodeListSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool periodicPollingPool) {
        super(netRequestQueue, periodicPollingPool);
        mDataAccessObjectFactory= (FalconTrackDAOFactory)
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    /**
     * Queues a persisted write request for the whole node list, retried up to 5 times. The list
     * must be non-null and hold at least one node; that first node's node_uuid becomes
     * ContainedObjectUniqueId and is later copied into the completion event.
     */
    public void fireCreateNodeListRequest(NodeListSyncInDTO nodeListSyncInDTO){

        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        request.RequestString = JSONUtils.toJson(nodeListSyncInDTO);
        request.IsPersistable = true; /** this is quite an important transaction, so persist it */
        request.IsSynchronousRequest = 1; // true
        request.Priority = 0; // default priority
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0; // false
        request.RequestType = GeoNodeDTO.CLASS_NAME ;
        request.ContainedObjectUniqueId = nodeListSyncInDTO.geo_node_list.get(0).node_uuid;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = UPDATE_NODE_LIST_URL;
        mNetRequestQueue.addNetRequest(request);

    }

    /**
     * Differs from the create request only in CRUDType, and both replies take the same branch in
     * onSuccess.
     */
    public void fireUpdateNodeListRequest(NodeListSyncInDTO nodeListSyncInDTO){
        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        request.RequestString = JSONUtils.toJson(nodeListSyncInDTO);
        request.IsPersistable = true; /** this is quite an important transaction, so persist it */
        request.IsSynchronousRequest = 1; // true
        request.Priority = 0; // default priority
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0; // false
        request.RequestType = GeoNodeDTO.CLASS_NAME ;
        request.ContainedObjectUniqueId = nodeListSyncInDTO.geo_node_list.get(0).node_uuid;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = UPDATE_NODE_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Runs on the caller's thread, unlike the group read, which defers to a job. The timing update
     * happens before dto is serialized, so any values it sets on dto go into the body.
     */
    public void fireReadNodeListSyncRequest(final SyncEntitiesDTO dto) {

        updateSyncTimingsFromLocal(dto, READ_NODE_LIST_URL);

        NetRequestDTO request = new NetRequestDTO();

        // The id comes from the platform UUID generator, whereas the write requests use
        // java.util.UUID.
        request.UniqueId = PlatformFactoryLocator.getPlatformFactory()
                .getUUIDGenerator().getRandomUUID();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;


        request.RequestString = JSONUtils.toJson(dto);
        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        // Reads are queued with priority 1, while writes use 0.
        request.Priority = 1;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;

        request.RequestType =  SyncEntitiesDTO.CLASS_NAME ;
        // Holds a class name rather than a uuid, and this is what the read completion event
        // carries to listeners.
        request.ContainedObjectUniqueId = SyncEntitiesDTO.CLASS_NAME ;
        request.ResponseType = NodeListSyncInDTO.CLASS_NAME;

        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

        request.Url = READ_NODE_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Create, delete and update replies all call the base handler and then publish an event built
     * from the request. Read replies defer the base handler until their body parses. Other CRUD
     * types are ignored.
     */
    @Override
    public void onSuccess(NetResponseDTO response) {

        final char crudType = response.NetRequest.CRUDType;
        switch (crudType) {
            case NetRequestDTO.CRUD_OPERATION_CREATE:
                /** fall through */
            case NetRequestDTO.CRUD_OPERATION_DELETE:
                /** fall through */
            case NetRequestDTO.CRUD_OPERATION_UPDATE:
                super.onSuccess(response);
                onCreateGeoNodeListSuccess(response);

                break;

            case NetRequestDTO.CRUD_OPERATION_READ:
                onReadNodeListSuccess(response);
                break;
        }


    }

    /**
     * The event's result is the sent NodeListSyncInDTO, parsed back from RequestString. If that
     * parse fails, the stack trace is printed and the event goes out with no result set.
     */
    private void onCreateGeoNodeListSuccess(NetResponseDTO response) {

        NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        netResponseProcessingCompletedEvent.mRequestType = response.NetRequest.RequestType;
        netResponseProcessingCompletedEvent.mContainedObjectUniqueId =response.NetRequest.ContainedObjectUniqueId;


        try{
            netResponseProcessingCompletedEvent.mProcessedResultDTO =
                    JSONUtils.toDataObject(response.NetRequest.RequestString.getBytes(), NodeListSyncInDTO.class.getName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResponseProcessingCompletedEvent);

    }

    /**
     * Parses the read response; a response that cannot be parsed is reported as a data contract violation.
     * @param response
     */
    private void onReadNodeListSuccess(NetResponseDTO response) {
        try{
            String szResponse = new String(response.Response);

            // Parsing comes before super.onSuccess, so a body that does not parse skips the base
            // success handling. onDataContractSatisfied also runs inside this try, so an exception
            // during its database writes is reported as a contract violation too, after
            // super.onSuccess has already run.
            NodeListSyncInDTO dto = (NodeListSyncInDTO)JSONUtils.toDataObject(
                    response.Response, NodeListSyncInDTO.class.getName());

            super.onSuccess(response);
            onDataContractSatisfied(response, dto);


        } catch (Exception e) {
            e.printStackTrace();
            this.onDataContractViolation(response);
        }
    }

    /**
     * Splits the incoming node list into groups and geos, applies their C/U/D operations to the
     * local database and publishes the processed result.
     */
    private void onDataContractSatisfied(NetResponseDTO response, NodeListSyncInDTO dto) {

        // With a null node list nothing is written, not even the sync flags, but the timing update
        // and the event below still go ahead.
        if(dto.geo_node_list != null) {
            CustomNodeListResponseProcessor nodeListResponseProcessor = new CustomNodeListResponseProcessor();
            // process returns a list whose index 0 holds the groups and index 1 the geos, as the
            // casts below require.
            IGenericList<Object> groupAndGeoList =
                    nodeListResponseProcessor.process(dto.geo_node_list,null);
            // Cleared so that the dto published in the completion event no longer carries the raw
            // node list.
            dto.geo_node_list = null;
            IGenericList<GroupDTO> groupList = (IGenericList<GroupDTO>) groupAndGeoList.get(0);
            IGenericList<GeoDTO> geoList = (IGenericList<GeoDTO>) groupAndGeoList.get(1);


            // Both tables receive the server's timestamp before any record is applied.
            mDataAccessObjectFactory.getGroupDAO()
                    .writeFlag_last_synced_datetime(dto.last_synced_datetime);
            mDataAccessObjectFactory.getGeoDAO()
                    .writeFlag_last_synced_datetime(dto.last_synced_datetime);

            // Geos are applied before groups. Only the first letter of CRUDOperation is read:
            // letters other than C, U, D and N are skipped, and a null or empty value throws.
            if (geoList != null){
                for (GeoDTO geoDTO : geoList) {

                    switch (geoDTO.CRUDOperation.charAt(0)) {
                        case 'C':

                            mDataAccessObjectFactory.getGeoDAO().createRecord(geoDTO);
                            break;
                        case 'U':

                            mDataAccessObjectFactory.getGeoDAO().updateRecord(geoDTO);
                            break;
                        case 'D':

                            mDataAccessObjectFactory.getGeoDAO()
                                    .deleteRecordById(geoDTO.geo_uuid);
                            break;
                        case 'N':
                            // do nothing for performance
                            break;
                    }
                }
            }


            if (groupList != null){
                for (GroupDTO groupDTO : groupList) {

                    switch (groupDTO.CRUDOperation.charAt(0)) {
                        case 'C':

                            mDataAccessObjectFactory.getGroupDAO().createRecord(groupDTO);
                            break;
                        case 'U':

                            mDataAccessObjectFactory.getGroupDAO().updateRecord(groupDTO);
                            break;
                        case 'D':

                            mDataAccessObjectFactory.getGroupDAO()
                                    .deleteRecordById(groupDTO.group_uuid);
                            break;
                        case 'N':
                            // do nothing for performance
                            break;
                    }
                }
            }
        }

        // The request body is parsed back into the sent SyncEntitiesDTO so the server's
        // last_synced_datetime can be recorded against the read endpoint. If that parse fails, the
        // timing update is skipped but the event is still published. Unlike the group read, a
        // timestamp of 0 causes no pruning here.
        try {

            SyncEntitiesDTO syncDTO = (SyncEntitiesDTO)
                    JSONUtils.toDataObject(response.NetRequest.RequestString.getBytes(),
                            SyncEntitiesDTO.CLASS_NAME);

            updateSyncTimingsFromRemote(syncDTO, READ_NODE_LIST_URL, dto.last_synced_datetime);

        } catch (Exception e) {
            e.printStackTrace();

        }

        NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        netResponseProcessingCompletedEvent.mRequestType = response.NetRequest.RequestType;
        netResponseProcessingCompletedEvent.mContainedObjectUniqueId = response.NetRequest.ContainedObjectUniqueId;

        netResponseProcessingCompletedEvent.mProcessedResultDTO = dto;

        PlatformFactoryLocator.getPlatformFactory().getEventBus()
                .publish(netResponseProcessingCompletedEvent);

    }

}
