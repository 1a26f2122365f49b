/*
 * Sends topic create, update and read requests through the shared network request queue and
 * applies the server's topic list to the local database. Create and update serialise a
 * TopicListSyncInDTO into a persistable NetRequestDTO keyed by the first topic's uuid, while a
 * read is deferred to a posted job that records local sync timings before queuing. Responses come
 * back through onSuccess and onPreparedFailureDTO, which branch on the request's CRUD type. A
 * parsed read result is handed to a second posted job that writes the changes through the topic
 * DAO, updates remote sync timings and publishes a NetResponseProcessingCompletedEvent; create and
 * update publish the same event type carrying the topics they sent.
 */
package com.velrodor.messenger.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;

import java.util.UUID;

public class TopicSyncGateway extends SyncGateway {

    public static final String CLASS_NAME = TopicSyncGateway.class.getName();
    /**
     * Also serves as the key for local and remote sync timings, so reads and their responses must
     * use this same value.
     */
    public static final String READ_TOPIC_LIST_URL = generateEndPoint("/topics");
    private static final String CREATE_TOPIC_LIST_URL = generateEndPoint("/topics/create");
    private static final String UPDATE_TOPIC_LIST_URL = generateEndPoint("/topics/update");

    /**
     * Looked up once in the constructor and cast to MessagingDAOFactory; every database write in
     * this class goes through it.
     */
    private MessagingDAOFactory mDataAccessObjectFactory;

    public TopicSyncGateway(INetRequestQueue pNetRequestQueue, IPeriodicPollingPool pPeriodicPollingPool) {
        super(pNetRequestQueue, pPeriodicPollingPool);
        mDataAccessObjectFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory()
                .getDAOFactory();
    }

     private boolean isDebugBuild() {
        return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
    }

    /**
     * Requires a non-null, non-empty topic_list, because the first topic's uuid becomes
     * ContainedObjectUniqueId, the id echoed back in the completion event and in failure DTOs.
     */
    public void fireCreateTopicRequest(TopicListSyncInDTO pTopicListSyncInDTO) {
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        String jsonData = JSONUtils.toJson(pTopicListSyncInDTO);
        if (isDebugBuild()) {
            System.out.println("TopicList : TopicSyncGateway : json " + jsonData);
        }
        netRequest.RequestString = jsonData;
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 0;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = TopicDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = pTopicListSyncInDTO.topic_list.get(0).topic_uuid;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = CREATE_TOPIC_LIST_URL;

        mNetRequestQueue.addNetRequest(netRequest);
    }

    /**
     * Identical to the create request apart from CRUD type and URL; onSuccess handles both types
     * on the same path.
     */
    public void fireUpdateTopicRequest(TopicListSyncInDTO pTopicListSyncInDTO) {
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        String jsonData = JSONUtils.toJson(pTopicListSyncInDTO);
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("TopicList : TopicSyncGateway : json " + jsonData);
        }
        netRequest.RequestString = jsonData;
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 0;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = TopicDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = pTopicListSyncInDTO.topic_list.get(0).topic_uuid;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = UPDATE_TOPIC_LIST_URL;

        mNetRequestQueue.addNetRequest(netRequest);
    }

    /**
     * Nothing is built on the caller's thread; the request is assembled when the posted
     * ReadTopicListJob runs.
     */
    public void fireReadTopicListRequest(SyncEntitiesDTO pSyncEntitiesDTO) {
        new ReadTopicListJob(this, pSyncEntitiesDTO).post();
    }

    /**
     * Carries the gateway and the sync DTO into the job so execute can call the private request
     * builder.
     */
    private final class ReadTopicListJob extends BgAsyncJob {
        private TopicSyncGateway gateway;
        private SyncEntitiesDTO dto;
        ReadTopicListJob (TopicSyncGateway gateway, SyncEntitiesDTO dto) {
            this.gateway = gateway;
            this.dto = dto;
        }
        public final void execute () {
            gateway.fireReadTopicListRequestInternal(dto);
        }
    }

    private void fireReadTopicListRequestInternal(SyncEntitiesDTO pSyncEntitiesDTO) {
        // Runs before serialisation, so any values it sets on pSyncEntitiesDTO end up in the JSON
        // request body.
        updateSyncTimingsFromLocal(pSyncEntitiesDTO,READ_TOPIC_LIST_URL);

        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        String jsonData = JSONUtils.toJson(pSyncEntitiesDTO);
        if (isDebugBuild()) {
            System.out.println("TopicList :TopicSyncGateway : json " + jsonData);
        }
        netRequest.RequestString = jsonData;
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 1;
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0;
        netRequest.RequestType = SyncEntitiesDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = TopicDTO.CLASS_NAME; // a read request holds no single object, so a placeholder id is passed
        // Only reads set ResponseType, since only reads parse a server response body; create and
        // update re-read their own request body instead.
        netRequest.ResponseType =TopicListSyncInDTO.CLASS_NAME;
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = READ_TOPIC_LIST_URL;

        mNetRequestQueue.addNetRequest(netRequest);
    }

    @Override
    public void onSuccess(NetResponseDTO netResponseDTO) {
        // A read calls super.onSuccess only after its body parses, while create and update call it
        // first and then publish. Any other CRUD type matches no case, so nothing is done for it,
        // not even the superclass handling.
        switch (netResponseDTO.NetRequest.CRUDType) {
             case NetRequestDTO.CRUD_OPERATION_READ:
                onReadTopicListSuccess(netResponseDTO);
                break;
             case NetRequestDTO.CRUD_OPERATION_CREATE:
             case NetRequestDTO.CRUD_OPERATION_UPDATE:
                 super.onSuccess(netResponseDTO);
                 onCreateTopicListSuccess(netResponseDTO);
        }
    }

    /**
     * Serves update as well as create. It parses the request body rather than the response, so the
     * event carries the topics that were sent; if parsing throws, the event is still published
     * with mProcessedResultDTO left unset.
     */
    private void onCreateTopicListSuccess(NetResponseDTO netResponseDTO) {
        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        event.mRequestType = netResponseDTO.NetRequest.RequestType;
        event.mContainedObjectUniqueId = netResponseDTO.NetRequest.ContainedObjectUniqueId;

        try {
            event.mProcessedResultDTO = JSONUtils.toDataObject(netResponseDTO.NetRequest.RequestString.getBytes(), TopicListSyncInDTO.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
    }

    /**
     * After the superclass prepares the failure DTO, create and update failures are enriched with
     * the request type, the first topic's uuid and the sent topic list parsed back from the
     * request; read failures keep only what the superclass set.
     */
    @Override
    protected void onPreparedFailureDTO(NetResponseDTO netResponseDTO, FailureResponseDTO mFailureResponseDTO) {
        super.onPreparedFailureDTO(netResponseDTO,mFailureResponseDTO);
        if (isDebugBuild()) {
            System.out.println("TopicList : (failure)"+(new String (netResponseDTO.Error)));
        }
        if(netResponseDTO.NetRequest.CRUDType != NetRequestDTO.CRUD_OPERATION_READ){
            mFailureResponseDTO.RequestType = netResponseDTO.NetRequest.RequestType;
            mFailureResponseDTO.ContainedObjectUniqueId = netResponseDTO.NetRequest.ContainedObjectUniqueId;

            try {
                mFailureResponseDTO.dataObject = JSONUtils.toDataObject(netResponseDTO.NetRequest.RequestString.getBytes(), TopicListSyncInDTO.class.getName());
            } catch (Exception e) {
                e.printStackTrace();            }
        }
    }

    /**
     * super.onSuccess sits inside the try, so an exception from parsing or from the superclass
     * both route to onDataContractViolation, and in that case onDataContractSatisfied is never
     * reached.
     */
    private void onReadTopicListSuccess(NetResponseDTO netResponseDTO) {
        try {
            String response = new String (netResponseDTO.Response);
            if (isDebugBuild()) {
            System.out.println("TopicList : (success)"+response);
            }
            TopicListSyncInDTO topicListSyncInDTO = (TopicListSyncInDTO) JSONUtils.toDataObject(netResponseDTO.Response, TopicListSyncInDTO.class.getName());
            super.onSuccess(netResponseDTO);
            onDataContractSatisfied(netResponseDTO, topicListSyncInDTO);
        }catch(Exception e) {
            e.printStackTrace();
            onDataContractViolation(netResponseDTO);
        }
    }

    /**
     * Defers the database work to a posted DataContractJob instead of doing it in the response
     * callback.
     */
    protected void onDataContractSatisfied(final NetResponseDTO pNetResponseDTO, final TopicListSyncInDTO pTopicListSyncInDTO) {
        new DataContractJob(this, pNetResponseDTO, pTopicListSyncInDTO).post();
    }

    private final class DataContractJob extends BgAsyncJob {
        private TopicSyncGateway gateway;
        private NetResponseDTO netResponseDTO;
        private TopicListSyncInDTO pTopicListSyncInDTO;
        DataContractJob (TopicSyncGateway gateway, NetResponseDTO netResponseDTO,final TopicListSyncInDTO pTopicListSyncInDTO) {
            this.gateway = gateway;
            this.netResponseDTO = netResponseDTO;
            this.pTopicListSyncInDTO = pTopicListSyncInDTO;
        }
        /**
         * Exceptions from the database sync are printed and swallowed here, so a failed write
         * publishes no completion event.
         */
        public final void execute () {
            try {
                gateway.onDataContractSatisfiedInternal(netResponseDTO, pTopicListSyncInDTO);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request body is parsed back to recover the last_synced_datetime that was sent. If that
     * parse fails the value stays 0, which makes syncChangesToDB run the full reconciliation, and
     * the remote timing update is skipped because syncEntitiesDTO is still null.
     */
    private void onDataContractSatisfiedInternal(final NetResponseDTO pNetResponseDTO, final TopicListSyncInDTO pTopicListSyncInDTO) {
        SyncEntitiesDTO syncEntitiesDTO = null;
        long last_synced_datetime = 0;
        try {
            syncEntitiesDTO = (SyncEntitiesDTO) JSONUtils.toDataObject(pNetResponseDTO.NetRequest.RequestString.getBytes(), SyncEntitiesDTO.CLASS_NAME);
            last_synced_datetime = syncEntitiesDTO.last_synced_datetime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        syncChangesToDB(pTopicListSyncInDTO,last_synced_datetime);
        if(syncEntitiesDTO != null) {
            // The stored timing comes from the server's response, not from the request; for
            // example a request sent with 0 and a response carrying 1700 records 1700 against the
            // read URL.
            updateSyncTimingsFromRemote(syncEntitiesDTO, READ_TOPIC_LIST_URL, pTopicListSyncInDTO.last_synced_datetime);
        }

        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        event.mRequestType = pNetResponseDTO.NetRequest.RequestType;
        event.mContainedObjectUniqueId = pNetResponseDTO.NetRequest.ContainedObjectUniqueId;
        // Read listeners receive the parsed server list, unlike create and update, which receive
        // the sent list.
        event.mProcessedResultDTO =  pTopicListSyncInDTO;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);


    }

    /**
     * A lastSyncedDateTime of 0 means the request asked for everything, so local topics absent
     * from the server list are deep-deleted first. The server timestamp flag is written before any
     * records are applied. Each TopicDTO is then dispatched on the first character of
     * CRUDOperation; a letter other than C, U or D leaves the record untouched.
     */
    public void syncChangesToDB(TopicListSyncInDTO topicSyncInDTO, long lastSyncedDateTime) {
        if(lastSyncedDateTime == 0){
            removeDeletedTopicsOnLastSyncedDateTimeIsZero(topicSyncInDTO);
        }
        mDataAccessObjectFactory.getTopicDAO().writeFlag_syncDateTime(topicSyncInDTO.last_synced_datetime);

        if(topicSyncInDTO.topic_list != null) {
            for (TopicDTO dto : topicSyncInDTO.topic_list) {
                switch (dto.CRUDOperation.charAt(0)) {
                    case 'C':
                        mDataAccessObjectFactory.getTopicDAO().createRecord(dto);
                        break;
                    case 'U':
                        // The flag is true only for the duration of updateRecord and reset
                        // afterwards, so the DTO is not left marked as server-originated.
                        dto.isSyncedFromServer = true;
                        mDataAccessObjectFactory.getTopicDAO().updateRecord(dto);
                        dto.isSyncedFromServer = false;
                        break;
                    case 'D':
                        // Deletion uses both the uuid and the topic path.
                        mDataAccessObjectFactory.getTopicDAO().deleteDeepByTopicById(dto.topic_uuid,dto.topic_path);
                        break;
                }
            }
        }
    }

    /**
     * Reconciles a full sync. Example: local topics A, B and C with a server list of A and C
     * deletes B. Matching depends on TopicDTO's contains/equals behaviour.
     */
    private void removeDeletedTopicsOnLastSyncedDateTimeIsZero(TopicListSyncInDTO topicSyncInDTO) {
        IGenericList<TopicDTO> topicsForDelete = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        IGenericList<TopicDTO> topicsFromDB = mDataAccessObjectFactory.getTopicDAO().getAllRecords();

        IGenericList<TopicDTO> topicsFromServer = topicSyncInDTO.topic_list;

        if(topicsFromDB!=null) {
            for (TopicDTO localTopicsDTO : topicsFromDB) {
                // A null server list deletes nothing rather than treating every local topic as
                // removed.
                if ((topicsFromServer != null) && (!topicsFromServer.contains(localTopicsDTO))) {
                    topicsForDelete.add(localTopicsDTO);
                }
            }

            // Deletions happen in a second loop, after the scan of topicsFromDB is finished, so
            // the list being iterated is not changed by the deletes.
            for (TopicDTO deleteDTO : topicsForDelete) {
                mDataAccessObjectFactory.getTopicDAO().deleteDeepByTopicById(deleteDTO.topic_uuid, deleteDTO.topic_path);
            }
        }

    }

}
