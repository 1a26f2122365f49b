/*
 * Sends geo interest group create, update and read requests through the shared network request
 * queue, and applies read results to the local group table. Write requests serialize a
 * GeoGroupListDTO and are queued at once. A read is posted as a background job that refreshes sync
 * timings and then queues a SyncEntitiesDTO. The queue calls back onSuccess: create and update
 * replies publish an event built from the body that was sent. A read reply is parsed, handed to a
 * second background job for the database sync, and announced with a completion event on the
 * platform event bus. The DAO factory is fetched once in the constructor and used by every
 * database step.
 */
package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoGroupListDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

import java.util.UUID;

public class GeoGroupSyncGateway extends FTSyncGateway{



    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.gateways.GeoGroupSyncGateway";

    /**
     * Passed to both sync-timing calls, so the local and remote timing updates for reads refer to
     * the same endpoint.
     */
    public static final String READ_GEO_INTEREST_GROUP_LIST_URL =  generateEndPoint("/geo_interest_group");
    private static final String CREATE_GEO_INTEREST_GROUP_LIST_URL = generateEndPoint("/geo_interest_group/create");
    private static final String UPDATE_ENTITY_INTERESTS_LIST_URL = generateEndPoint("/geo_interest_group/update");

    /**
     * Set once in the constructor from the mobile platform factory. The cast requires that
     * factory's DAO factory to be a FalconTrackDAOFactory, or construction throws
     * ClassCastException.
     */
    private FalconTrackDAOFactory mDataAccessObjectFactory;

    public GeoGroupSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool periodicPollingPool) {

        super(netRequestQueue, periodicPollingPool);
        mDataAccessObjectFactory= (FalconTrackDAOFactory)
                                        MobilePlatformFactoryLocator.getMobilePlatformFactory()
                                                .getDAOFactory();

    }

    private boolean isDebugBuild() {
        return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
    }

    /**
     * Queues a persisted create request that carries the whole list as JSON and is retried up to 5
     * times. The list must be non-null and hold at least one group: the first group's group_uuid
     * becomes ContainedObjectUniqueId, which is later copied into the completion event so
     * listeners can match it.
     */
    public void fireCreateEntityInterestsRequest(GeoGroupListDTO geoGroupListDTO) {


        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        String json = JSONUtils.toJson(geoGroupListDTO);

        // The JSON payload is printed only in debug builds.
        if(isDebugBuild()) {
            System.out.println("EntityInterestsList : EntityInterestsListSyncGateway : json " + json);
        }

        request.RequestString = json;
        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 0;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType =  GroupDTO.CLASS_NAME;
        request.ContainedObjectUniqueId = geoGroupListDTO.geo_group_list.get(0).group_uuid;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = CREATE_GEO_INTEREST_GROUP_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Built like the create request except for the update CRUDType and the update endpoint;
     * onSuccess handles both replies on the same branch.
     */
    public void fireUpdateEntityInterestsRequest(GeoGroupListDTO geoGroupListDTO) {


        NetRequestDTO request = new NetRequestDTO();
        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        String json = JSONUtils.toJson(geoGroupListDTO);

        if(isDebugBuild()) {
            System.out.println("EntityInterestsList : EntityInterestsListSyncGateway : json " + json);
        }

        request.RequestString = json;
        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 0;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType =  GroupDTO.CLASS_NAME;
        request.ContainedObjectUniqueId = geoGroupListDTO.geo_group_list.get(0).group_uuid;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = UPDATE_ENTITY_INTERESTS_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Built exactly like the update request, with the update CRUDType and the update endpoint, so
     * its reply also takes the create/update branch of onSuccess.
     */
    public void fireDeleteEntityInterestsRequest(final GeoGroupListDTO dto) {

        NetRequestDTO request = new NetRequestDTO();

        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        String json = JSONUtils.toJson(dto);

        if(isDebugBuild()) {
            System.out.println("EntityInterestsList : EntityInterestsListSyncGateway : json " + json);
        }

        request.RequestString = json;
        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        request.Priority = 0;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType =  GroupDTO.CLASS_NAME;
        request.ContainedObjectUniqueId = dto.geo_group_list.get(0).group_uuid;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = UPDATE_ENTITY_INTERESTS_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Returns at once; the read request is built and queued only when the posted
     * ReadEntityInterestsListJob executes.
     */
    public void fireReadEntityInterestsListRequest(final SyncEntitiesDTO dto) {
        new ReadEntityInterestsListJob(this, dto).post();
    }

    private void fireReadEntityInterestsListRequestInternal(final SyncEntitiesDTO dto) {

        // Runs before dto is serialized, so any timing values this call sets on dto end up in the
        // request body.
        updateSyncTimingsFromLocal(dto, READ_GEO_INTEREST_GROUP_LIST_URL);

        NetRequestDTO request = new NetRequestDTO();


        request.UniqueId = UUID.randomUUID().toString();
        request.CreatedDateTime = System.currentTimeMillis();
        request.DelegateClassName = this.getClass().getName();
        request.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
        request.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        request.NetworkOperationType = 1;
        String json = JSONUtils.toJson(dto);


        if(isDebugBuild()) {
            System.out.println("EntityInterestsList : EntityInterestsListSyncGateway : json " + json);
        }


        request.RequestString = json;
        request.IsPersistable = true;
        request.IsSynchronousRequest = 1;
        // Reads are queued with priority 1, while the create and update requests use 0.
        request.Priority = 1;
        request.RetryLimitOnFailure = 5;
        request.TreatAnyKindOfResponseAsSuccess = 0;
        request.RequestType =  SyncEntitiesDTO.CLASS_NAME ;
        // Holds the group class name rather than a uuid; this value is what the read completion
        // event carries to listeners.
        request.ContainedObjectUniqueId = GroupDTO.CLASS_NAME ;
        request.ResponseType = GeoGroupListDTO.CLASS_NAME;
        request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        request.Url = READ_GEO_INTEREST_GROUP_LIST_URL;
        mNetRequestQueue.addNetRequest(request);
    }

    /**
     * Create and update replies call the base handler first and then publish. Read replies defer
     * the base handler until their body parses. Any other CRUD type is ignored here.
     */
    @Override
    public void onSuccess(NetResponseDTO response) {
        final char crudType = response.NetRequest.CRUDType;
        switch (crudType) {
            case NetRequestDTO.CRUD_OPERATION_CREATE:
                /** fall through */
            case NetRequestDTO.CRUD_OPERATION_UPDATE:
                super.onSuccess(response);
                onCreateEntityInterestsListSuccess(response);
                break;
            case NetRequestDTO.CRUD_OPERATION_READ:
                onReadEntityInterestsListSuccess(response);
                break;
        }



    }

    @Override
    public void onFailure(NetResponseDTO response) {
        super.onFailure(response);
    }

    /**
     * Builds the completion event from the request that was sent, not from the server reply, by
     * parsing the stored RequestString back into a GeoGroupListDTO. If that parse throws, the
     * stack trace is printed and the event is still published with mProcessedResultDTO left unset.
     */
    private void onCreateEntityInterestsListSuccess(NetResponseDTO response) {
        NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        netResponseProcessingCompletedEvent.mRequestType = response.NetRequest.RequestType;
        netResponseProcessingCompletedEvent.mContainedObjectUniqueId =response.NetRequest.ContainedObjectUniqueId;


        try{
            netResponseProcessingCompletedEvent.mProcessedResultDTO =
                    JSONUtils.toDataObject(response.NetRequest.RequestString.getBytes(), GeoGroupListDTO.class.getName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResponseProcessingCompletedEvent);


    }

    /**
     * Parses the read response; a response that cannot be parsed is reported as a data contract violation.
     * @param response
     */
    private void onReadEntityInterestsListSuccess(NetResponseDTO response) {
        try{
            String szResponse = new String(response.Response);

            if(isDebugBuild()) {
                System.out.println("EntityInterestsList : (success)" + szResponse);
            }


            // The parse and cast come before super.onSuccess, so a body that does not parse skips
            // the base success handling altogether.
            GeoGroupListDTO dto = (GeoGroupListDTO)JSONUtils.toDataObject(response.Response, GeoGroupListDTO.class.getName());
            super.onSuccess(response);
            onDataContractSatisfied(response, dto);
        } catch(Exception e) {
            e.printStackTrace();
            this.onDataContractViolation(response);
        }
    }

    /**
     * Hands the parsed list to ContractSatisfiedJob, so the database writes and the event
     * publication happen when that job executes.
     */
    protected void onDataContractSatisfied(final NetResponseDTO response, final GeoGroupListDTO responseDTO) {
        new ContractSatisfiedJob(this, response, responseDTO).post();
    }

    /**
     * Parses the original request body again to recover the last_synced_datetime the client sent.
     * If that parse fails, the value stays 0 and syncEntitiesDTO stays null. syncChangesToDB then
     * treats the reply as a full snapshot and prunes local groups, the remote timing update is
     * skipped, and the event is still published.
     */
    private void onDataContractSatisfiedInternal(NetResponseDTO response, GeoGroupListDTO mProcessedResultDTO) {
        SyncEntitiesDTO syncEntitiesDTO = null;
        long last_synced_datetime = 0;

        try{

            syncEntitiesDTO = (SyncEntitiesDTO) JSONUtils.toDataObject(response.NetRequest.RequestString.getBytes(),
                    SyncEntitiesDTO.CLASS_NAME);

            last_synced_datetime =syncEntitiesDTO.last_synced_datetime;

        } catch (Exception e) {
            e.printStackTrace();

        }

        syncChangesToDB(mProcessedResultDTO, last_synced_datetime);// we pass last_synced_date_time from incoming syncDTO or 0




        if (syncEntitiesDTO != null) {
            // Records the server's last_synced_datetime taken from the reply, not the value sent
            // in the request.
            updateSyncTimingsFromRemote(syncEntitiesDTO, GeoGroupSyncGateway.READ_GEO_INTEREST_GROUP_LIST_URL, mProcessedResultDTO.last_synced_datetime);
        }

        // raise an event for UI component to be informed regarding it
        NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        netResponseProcessingCompletedEvent.mRequestType = response.NetRequest.RequestType;
        netResponseProcessingCompletedEvent.mContainedObjectUniqueId = response.NetRequest.ContainedObjectUniqueId;

        netResponseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;

        PlatformFactoryLocator.getPlatformFactory().getEventBus()
                .publish(netResponseProcessingCompletedEvent);


    }

    /**
     * Applies the C/U/D operations of the incoming groups to the local database.
     */
    public void syncChangesToDB(GeoGroupListDTO mProcessedResultDTO, long last_synced_datetime) {
        // The server's timestamp is stored before any record is applied. The last_synced_datetime
        // parameter is the value the client sent, and it only decides the pruning step below.
        mDataAccessObjectFactory.getGroupDAO()
                .writeFlag_last_synced_datetime(mProcessedResultDTO.last_synced_datetime);

        if (mProcessedResultDTO.geo_group_list != null) {
            for (GroupDTO dto : mProcessedResultDTO.geo_group_list) {
                // Only the first letter of CRUDOperation counts, so "Update" acts as 'U'. Any
                // letter other than C, U, D or N is skipped, and a null or empty value throws.
                switch (dto.CRUDOperation.charAt(0)) {
                    case 'C':
                        mDataAccessObjectFactory.getGroupDAO().createRecord(dto);
                        break;
                    case 'U':
                        mDataAccessObjectFactory.getGroupDAO().updateRecord(dto);
                        break;
                    case 'D':
                        mDataAccessObjectFactory.getGroupDAO().deleteRecordById(dto.group_uuid);
                        break;
                    case 'N':
                        // do nothing for performance
                        break;
                }
            }
        }

        // A sent timestamp of 0 means the reply is taken as the complete server list, so local
        // groups missing from it are deleted.
        if (last_synced_datetime == 0) {
            removeDeletedInterestsOnLastSyncedDateTimeIsZero(mProcessedResultDTO);
        }

    }

    /**
     * Collects the local records that are missing from the incoming list and deletes them.
     */
    private void removeDeletedInterestsOnLastSyncedDateTimeIsZero(final GeoGroupListDTO dto) {


        IGenericList rowsToBeRemovedFromLocalDB = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        IGenericList<GroupDTO> databaseInstances = mDataAccessObjectFactory.getGroupDAO().getAllRecords();


        IGenericList<GroupDTO> serverSideLatestSnapshot = dto.geo_group_list;

        // With no local records nothing happens. With a null geo_group_list no record is
        // collected, so nothing is deleted.
        if (databaseInstances != null) {
            for (GroupDTO localDBRecord : databaseInstances) {

                // Membership is decided by the snapshot list's contains on whole GroupDTO objects,
                // not by a group_uuid comparison made here.
                if (serverSideLatestSnapshot != null && !serverSideLatestSnapshot.contains(localDBRecord)) {
                    rowsToBeRemovedFromLocalDB.add(localDBRecord);
                }
            }

            // Deletion runs in a second pass, after the scan over the fetched records has
            // finished; each record is deleted by its group_uuid.
            for (Object localDBRecord : rowsToBeRemovedFromLocalDB) {
                mDataAccessObjectFactory.getGroupDAO().deleteRecordById(((GroupDTO) localDBRecord).group_uuid);
            }
        }

    }

    /**
     * Sends the read request for the group list in the background.
     */
    private final class ReadEntityInterestsListJob extends BgAsyncJob {

        private GeoGroupSyncGateway gateway;

        private SyncEntitiesDTO syncDTO;

        ReadEntityInterestsListJob(GeoGroupSyncGateway gateway, SyncEntitiesDTO syncDTO) {
            this.gateway = gateway;
            this.syncDTO = syncDTO;
        }

        @Override
        public final void execute() {
            // Performs the deferred work: the local sync-timing update and the queuing of the read
            // request.
            gateway.fireReadEntityInterestsListRequestInternal(syncDTO);
        }
    }

    /**
     * Carries a parsed read reply and its response into onDataContractSatisfiedInternal when the
     * job executes.
     */
    private final class ContractSatisfiedJob extends BgAsyncJob {

        private NetResponseDTO responseDTO;

        private GeoGroupListDTO groupListDTO;

        private GeoGroupSyncGateway gateway;

        ContractSatisfiedJob(GeoGroupSyncGateway gateway, NetResponseDTO response, GeoGroupListDTO groupListDTO) {
            this.gateway = gateway;
            this.responseDTO = response;
            this.groupListDTO = groupListDTO;
        }

        @Override
        public final void execute() {
            // Exceptions from the database sync or the event publication are printed and stop
            // here. If one is raised before publishing, no completion event goes out for that
            // reply.
            try {
                gateway.onDataContractSatisfiedInternal(responseDTO, groupListDTO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
