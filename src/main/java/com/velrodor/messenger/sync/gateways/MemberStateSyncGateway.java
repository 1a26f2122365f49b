/*
 * Syncs per-member state records with the server in both directions. Each of the three fire
 * methods serializes an input DTO to JSON and queues a persistable request whose CRUDType tells
 * onSuccess how to handle the reply. Create and delete replies run super.onSuccess and then
 * publish a completion event carrying the raw response, while read replies are parsed into a
 * MemberStateListSyncIODTO. onDataContractSatisfied applies each parsed state's C, U or D
 * operation through the member state DAO inside one transaction, then publishes a completion event
 * carrying the parsed DTO. The read path calls updateSyncTimingsFromLocal before serializing its
 * input.
 */
package com.velrodor.messenger.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.FMSyncGateway;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.MemberStateListSyncIODTO;
import com.velrodor.messenger.sync.dtos.MemberVerifiedListSyncInDTO;

import java.util.UUID;

public class MemberStateSyncGateway extends FMSyncGateway {
	
	public static final String CLASS_NAME = MemberStateSyncGateway.class.getName();

	/************************************************************************************************/
	private static final String READ_MEMBER_STATE_LIST_URL = FMSyncGateway.generateEndPoint("/users/state/get");
    /**
     * The endpoint strings are built once by generateEndPoint when the class loads, not per
     * request.
     */
    private static final String UPDATE_MEMBER_STATE_URL  = FMSyncGateway.generateEndPoint("/users/state/update");
    private static final String DELETE_MEMBER_STATE_URL  = FMSyncGateway.generateEndPoint("/users/state/delete");

	/************************************************************************************************/
	private MessagingDAOFactory mDataAccessObjectFactory;
	
	/************************************************************************************************/	
	public MemberStateSyncGateway(INetRequestQueue a_NetRequestQueue, IPeriodicPollingPool a_PeriodicPollingPool) {
		super(a_NetRequestQueue, a_PeriodicPollingPool);
		
		// Cast to MessagingDAOFactory because the member and member state DAOs are needed later;
		// any other DAO factory type fails here with ClassCastException, when the gateway is
		// built.
		this.mDataAccessObjectFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
	}

    /************************************************************************************************/
    public void fireCreateMemberStateRequest(MemberStateListSyncIODTO a_InputDTO) {

        /********************************************************************************************/
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        // Uses the runtime class, so a subclass instance records its own name rather than
        // CLASS_NAME.
        netRequest.DelegateClassName = this.getClass().getName();

        // onSuccess switches on this CRUDType, sending the reply down the shared create, delete
        // and update path.
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        String json = JSONUtils.toJson(a_InputDTO);
        if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
            System.out.println("MemberStateSyncGateway : json " + json);
        }
        netRequest.RequestString = json;
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        // Create and delete requests are queued with Priority 0, while the read request uses 1.
        netRequest.Priority = 0;

        /********************************************************************************************/
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0; //0 indicates false

        /********************************************************************************************/
        netRequest.RequestType = MemberStateDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = MemberStateDTO.CLASS_NAME;
        // No response type is named; the reply goes through onCUDMemberListSuccess, which never
        // parses the body.
        netRequest.ResponseType =  "";

        /********************************************************************************************/
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = UPDATE_MEMBER_STATE_URL;
        mNetRequestQueue.addNetRequest (netRequest);
    }

    /************************************************************************************************/
    public void fireDeleteMemberStateRequest(MemberStateListSyncIODTO a_InputDTO) {

        /********************************************************************************************/
        NetRequestDTO netRequest = new NetRequestDTO();
        netRequest.UniqueId = UUID.randomUUID().toString();
        netRequest.CreatedDateTime = System.currentTimeMillis();
        netRequest.DelegateClassName = this.getClass().getName();

        // DELETE takes the same onSuccess branch as CREATE, so its reply gets super.onSuccess and
        // the completion event, with no local database change.
        netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_DELETE;
        netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequest.NetworkOperationType = 1;
        String json = JSONUtils.toJson(a_InputDTO);
        if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
            System.out.println("MemberStateSyncGateway : json " + json);
        }
        netRequest.RequestString = json;
        netRequest.IsPersistable = true;
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 0;

        /********************************************************************************************/
        netRequest.RetryLimitOnFailure = 5;
        netRequest.TreatAnyKindOfResponseAsSuccess = 0; //0 indicates false

        /********************************************************************************************/
        netRequest.RequestType = MemberStateDTO.CLASS_NAME;
        netRequest.ContainedObjectUniqueId = MemberStateDTO.CLASS_NAME;
        netRequest.ResponseType =  "";

        /********************************************************************************************/
        netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
        netRequest.Url = DELETE_MEMBER_STATE_URL;
        mNetRequestQueue.addNetRequest (netRequest);
    }

	/************************************************************************************************/
	public void fireReadMemberListRequest(SyncEntitiesDTO a_InputDTO) {	
		
		/******************************************************************************************************** update sync timings*****/
		updateSyncTimingsFromLocal(a_InputDTO, READ_MEMBER_STATE_LIST_URL);	
		
		/********************************************************************************************/
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();	
		
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		// updateSyncTimingsFromLocal has already run with this DTO and URL, so any change it makes
		// to a_InputDTO ends up in this JSON.
		String json = JSONUtils.toJson(a_InputDTO);
		if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
			System.out.println("MemberStateSyncGateway : json " + json);
		}					
        netRequest.RequestString = json;
        netRequest.IsPersistable = true;	
        netRequest.IsSynchronousRequest = 1;
        // The read request uses Priority 1, above the 0 of create and delete.
        netRequest.Priority = 1;
        
		/********************************************************************************************/
        netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0; //0 indicates false	
		
		/********************************************************************************************/
		netRequest.RequestType = MemberStateDTO.CLASS_NAME;
		// Both identifiers are copied into the completion event by onDataContractSatisfied.
		netRequest.ContainedObjectUniqueId = MemberStateDTO.CLASS_NAME;
		netRequest.ResponseType =  MemberVerifiedListSyncInDTO.CLASS_NAME;
				
		/********************************************************************************************/
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		netRequest.Url = READ_MEMBER_STATE_LIST_URL;
		mNetRequestQueue.addNetRequest (netRequest);

	}
	
	/************************************************************************************************/
	@Override
	public void onSuccess(NetResponseDTO a_ProcessedNetResponse){		
		
		// A CRUDType matching none of the cases runs nothing: no super.onSuccess and no event.
		char CRUDType = a_ProcessedNetResponse.NetRequest.CRUDType;
		switch(CRUDType){

            // Create, delete and update share one path: super.onSuccess, then the event. UPDATE is
            // handled although no method here fires it.
            case NetRequestDTO.CRUD_OPERATION_CREATE:
            case NetRequestDTO.CRUD_OPERATION_DELETE:
			case NetRequestDTO.CRUD_OPERATION_UPDATE:
                super.onSuccess(a_ProcessedNetResponse);
                onCUDMemberListSuccess(a_ProcessedNetResponse);
				break;
			
			case NetRequestDTO.CRUD_OPERATION_READ:			
				// For READ, super.onSuccess runs only once the body has parsed, inside
				// onReadMemberListSuccess.
				onReadMemberListSuccess(a_ProcessedNetResponse);
				break;
		}		
	}

    /************************************************************************************************/
    public void onCUDMemberListSuccess(NetResponseDTO a_ProcessedNetResponse){

        /************************************************************************************************/
        NetResponseProcessingCompletedEvent mNetResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
        mNetResponseProcessingCompletedEvent.mRequestType =  a_ProcessedNetResponse.NetRequest.RequestType;
        mNetResponseProcessingCompletedEvent.mContainedObjectUniqueId =  a_ProcessedNetResponse.NetRequest.ContainedObjectUniqueId;
        // Here the field holds the whole NetResponseDTO, while the read path puts the parsed
        // MemberStateListSyncIODTO in the same field, so its type depends on which path published
        // the event.
        mNetResponseProcessingCompletedEvent.mProcessedResultDTO = a_ProcessedNetResponse;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(mNetResponseProcessingCompletedEvent);
    }
	
	/************************************************************************************************/
	public void onReadMemberListSuccess(NetResponseDTO a_ProcessedNetResponse){
		
		try{			
			String str = new String(a_ProcessedNetResponse.Response);			
			// Parsing happens before super.onSuccess, so a body that does not parse into
			// MemberStateListSyncIODTO skips the superclass handling and goes straight to
			// onDataContractViolation.
			MemberStateListSyncIODTO mProcessedResultDTO = (MemberStateListSyncIODTO) JSONUtils.toDataObject(a_ProcessedNetResponse.Response, MemberStateListSyncIODTO.class.getName());
			
			if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
				System.out.println("MemberList : " + str);
			}	
			
			/**** In case there is any super functionality you wanted to implement as part of the CRUD lifecycle *************/
			super.onSuccess(a_ProcessedNetResponse);	
			// Any exception from here, including a database failure rethrown after rollback, is
			// caught below: the response is reported as a contract violation and no event is
			// published, though super.onSuccess has run.
			onDataContractSatisfied (a_ProcessedNetResponse, mProcessedResultDTO);
		}
		/********** For a case where the returned value doesnt conform to what is expected *******/	
		catch (Exception e) {
			e.printStackTrace();	
			// onDataContractViolation receives the response as it arrived; nothing is published on
			// this path.
			onDataContractViolation(a_ProcessedNetResponse);
		}			
	}
	
	/************************************************************************************************/
	protected void onDataContractSatisfied(NetResponseDTO a_ProcessedNetResponse, MemberStateListSyncIODTO mProcessedResultDTO){
		
		// A null member_state_list skips all database work but still publishes the completion
		// event with the parsed DTO.
		if(mProcessedResultDTO.member_state_list!=null){
			
			mDataAccessObjectFactory.getMemberDAO().startTransaction();
			
			try {
				for(MemberStateDTO memberState : mProcessedResultDTO.member_state_list){
				
					// Only the first character decides the action: "C" creates, "U" updates, "D"
					// deletes, and any other letter skips the record. A null CRUDOperation throws
					// NullPointerException and an empty one StringIndexOutOfBoundsException, and
					// either rolls back the whole list.
					char operation = memberState.CRUDOperation.charAt(0);
				
					switch (operation) {
				
						case 'C':
							mDataAccessObjectFactory.getMemberStateDAO().createRecord(memberState);
							break;
						
						case 'U':
							mDataAccessObjectFactory.getMemberStateDAO().updateRecord(memberState);
							break;
						
						case 'D':
							// The delete passes both member_uuid and domain_topic_type, unlike the
							// member delete, which passes the uuid alone.
							mDataAccessObjectFactory.getMemberStateDAO().deleteMemberStateById(memberState.member_uuid, memberState.domain_topic_type);
							break;
					}
								
				}
			} catch (RuntimeException e) {
				// Ending the transaction without marking it successful rolls back the rows already
				// applied and releases the database before the failure is passed on.
				mDataAccessObjectFactory.getMemberDAO().getSQLiteDatabase().endTransaction();
				throw e;
			}
			
			// Reached only when the loop finishes without throwing; an empty list opens and
			// commits a transaction with no writes.
			mDataAccessObjectFactory.getMemberDAO().commitTransaction();
		}
		
		// post to event bus
		/******************************************* Responding back to the original caller ****************************/
		NetResponseProcessingCompletedEvent mNetResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
		mNetResponseProcessingCompletedEvent.mRequestType =  a_ProcessedNetResponse.NetRequest.RequestType;
		mNetResponseProcessingCompletedEvent.mContainedObjectUniqueId =  a_ProcessedNetResponse.NetRequest.ContainedObjectUniqueId;
		mNetResponseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(mNetResponseProcessingCompletedEvent);		
	}

	/************************************************************************************************/


}
