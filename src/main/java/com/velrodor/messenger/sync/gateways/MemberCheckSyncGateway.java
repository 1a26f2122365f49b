/*
 * Sends a member lookup request and stores what the server returns. fireReadMemberListRequest
 * serializes a MemberCheckListDTO to JSON and queues a persistable READ request; when it
 * completes, onSuccess passes READ responses to onReadMemberListSuccess, which parses the body
 * into a MemberVerifiedListSyncInDTO. onDataContractSatisfied then applies each returned member's
 * C, U or D operation through the member DAO inside one transaction. It then publishes a
 * NetResponseProcessingCompletedEvent carrying the parsed DTO. The DAO factory is fetched once in
 * the constructor and used for all later writes.
 */
package com.velrodor.messenger.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.FMSyncGateway;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberCheckListDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberVerifiedListSyncInDTO;

import java.util.UUID;

public class MemberCheckSyncGateway extends FMSyncGateway {
	
	public static final String CLASS_NAME = MemberCheckSyncGateway.class.getName();
	
	/************************************************************************************************/	
	private static final String READ_MEMBER_LIST_URL = FMSyncGateway.generateEndPoint("/users/lookup");
	
	/************************************************************************************************/
	private MessagingDAOFactory mDataAccessObjectFactory;
	
	/************************************************************************************************/	
	public MemberCheckSyncGateway(INetRequestQueue a_NetRequestQueue,  IPeriodicPollingPool a_PeriodicPollingPool) {
		super(a_NetRequestQueue, a_PeriodicPollingPool);	
		
		// Cast to MessagingDAOFactory because getMemberDAO is needed later; a platform factory
		// that returns any other DAO factory type fails here with ClassCastException, when the
		// gateway is built rather than on the first response.
		this.mDataAccessObjectFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
	}
	
	/************************************************************************************************/	
	public void fireReadMemberListRequest(MemberCheckListDTO a_InputDTO) {	
		
		/********************************************************************************************/
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		// Uses the runtime class, so an instance of a subclass records the subclass name rather
		// than CLASS_NAME.
		netRequest.DelegateClassName = this.getClass().getName();	
		
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		String json = JSONUtils.toJson(a_InputDTO);
		if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
			System.out.println("MemberCheckSyncGateway : json " + json);
		}					
        netRequest.RequestString = json;
        netRequest.IsPersistable = true;	
        netRequest.IsSynchronousRequest = 1;
        netRequest.Priority = 1;
        
		/********************************************************************************************/
        netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0; //0 indicates false	
		
		/********************************************************************************************/
		netRequest.RequestType = MemberCheckListDTO.CLASS_NAME;
		// RequestType and ContainedObjectUniqueId both hold the MemberCheckListDTO class name;
		// onDataContractSatisfied copies both into the completion event, so subscribers see this
		// value.
		netRequest.ContainedObjectUniqueId = MemberCheckListDTO.CLASS_NAME;
		netRequest.ResponseType =  MemberVerifiedListSyncInDTO.CLASS_NAME;
				
		/********************************************************************************************/
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		netRequest.Url = READ_MEMBER_LIST_URL;
		// The request is queued only after every field above has been set.
		mNetRequestQueue.addNetRequest (netRequest);

	}
	
	/************************************************************************************************/
	@Override
	public void onSuccess(NetResponseDTO a_ProcessedNetResponse){		
		
		char CRUDType = a_ProcessedNetResponse.NetRequest.CRUDType;
		// CRUD types other than READ get no handling and do not reach super.onSuccess.
		switch(CRUDType){
		
			case NetRequestDTO.CRUD_OPERATION_READ:			
				onReadMemberListSuccess(a_ProcessedNetResponse);
				break;
		}		
	}
	
	/************************************************************************************************/
	public void onReadMemberListSuccess(NetResponseDTO a_ProcessedNetResponse){
		
		try{			
			String str = new String(a_ProcessedNetResponse.Response);			
			// Parsing happens before super.onSuccess, so a body that does not parse into
			// MemberVerifiedListSyncInDTO skips the superclass handling and goes straight to
			// onDataContractViolation.
			MemberVerifiedListSyncInDTO mProcessedResultDTO = (MemberVerifiedListSyncInDTO) JSONUtils.toDataObject(a_ProcessedNetResponse.Response, MemberVerifiedListSyncInDTO.class.getName());
			
			if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
				System.out.println("MemberList : " + str);
			}	
			
			/**** In case there is any super functionality you wanted to implement as part of the CRUD lifecycle *************/
			super.onSuccess(a_ProcessedNetResponse);	
			// Any exception from here, including a database failure rethrown after rollback, is
			// caught below, so the response is reported as a contract violation and no completion
			// event is published, although super.onSuccess has already run.
			onDataContractSatisfied (a_ProcessedNetResponse, mProcessedResultDTO);
		}
		/********** For a case where the returned value doesnt conform to what is expected *******/	
		catch (Exception e) {
			e.printStackTrace();	
			onDataContractViolation(a_ProcessedNetResponse);
		}			
	}
	
	/************************************************************************************************/
	protected void onDataContractSatisfied(NetResponseDTO a_ProcessedNetResponse, MemberVerifiedListSyncInDTO mProcessedResultDTO){
		
		// A null member_list skips all database work but still publishes the completion event with
		// the parsed DTO.
		if(mProcessedResultDTO.member_list!=null){
			
			// One transaction wraps every row. commitTransaction is reached only when all rows
			// succeed; an exception ends the transaction unmarked, which rolls every row back.
			mDataAccessObjectFactory.getMemberDAO().startTransaction();
			
			try {
				for(MemberDTO member : mProcessedResultDTO.member_list){
				
					if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()){
						System.out.println("MemberLookup : " + member.member_mobile);
					}			
				
					//------------------------------------------------------------------------------ drop the attachment when it has no url
					if(member.member_image_attachment!=null){
						// sync_type is set before the url check, so an attachment that is kept is
						// always marked for download.
						member.member_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
						if(member.member_image_attachment.attachment_url==null)
							member.member_image_attachment = null;
					}
					
				
					// Only the first character decides the action: "C" creates, "U" updates, "D"
					// deletes by member_uuid, and any other letter skips the member. A null
					// CRUDOperation throws NullPointerException and an empty one
					// StringIndexOutOfBoundsException, and either rolls back the whole list.
					char operation = member.CRUDOperation.charAt(0);
				
					switch (operation) {
				
						case 'C':
							mDataAccessObjectFactory.getMemberDAO().createRecord(member);
							break;
						
						case 'U':
							mDataAccessObjectFactory.getMemberDAO().updateRecord(member);
							break;
						
						case 'D':
							mDataAccessObjectFactory.getMemberDAO().deleteRecordById(member.member_uuid);
							break;
					}
								
				}
			} catch (RuntimeException e) {
				// Ending the transaction without marking it successful rolls back the rows already
				// applied and releases the database before the failure is passed on.
				mDataAccessObjectFactory.getMemberDAO().getSQLiteDatabase().endTransaction();
				throw e;
			}
			
			mDataAccessObjectFactory.getMemberDAO().commitTransaction();
		}
		
		// post to event bus
		/******************************************* Responding back to the original caller ****************************/
		NetResponseProcessingCompletedEvent mNetResponseProcessingCompletedEvent = new NetResponseProcessingCompletedEvent();
		mNetResponseProcessingCompletedEvent.mRequestType =  a_ProcessedNetResponse.NetRequest.RequestType;
		mNetResponseProcessingCompletedEvent.mContainedObjectUniqueId =  a_ProcessedNetResponse.NetRequest.ContainedObjectUniqueId;
		// Subscribers receive the parsed MemberVerifiedListSyncInDTO, not the raw response.
		mNetResponseProcessingCompletedEvent.mProcessedResultDTO = mProcessedResultDTO;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(mNetResponseProcessingCompletedEvent);		
	}

	/************************************************************************************************/


}
