package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.JsonFileDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

/**
 * Queues JSON file upload (create) and download (read) requests. On success it publishes the original
 * request DTO with the server's data merged in.
 */
public class JsonFileSyncGateway extends SyncGateway {
	
	private static final String TAG = "JsonFileSyncGateway";
	public static final String CLASS_NAME = JsonFileSyncGateway.class.getName();
	public static final String RT_UPLOAD_IMAGE = "UploadImage";
	public static final String RT_DOWNLOAD_IMAGE = "DownloadImage";
	
	public JsonFileSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool periodicPollingPool) {
		super(netRequestQueue, periodicPollingPool);
	}
	
	//*********************** FIRE REQUESTS TO SERVER CODE*****************************************************
	public void fireFileUploadRequest(JsonFileDTO dto) {
		NetRequestDTO request_dto = new NetRequestDTO();
		request_dto.UniqueId = UUID.randomUUID().toString();
		request_dto.CreatedDateTime = System.currentTimeMillis();
		request_dto.DelegateClassName = this.getClass().getName();
		
		request_dto.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE; 
		request_dto.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		request_dto.NetworkOperationType = 1;
		request_dto.IsPersistable = true;
		request_dto.IsSynchronousRequest = 0;

		request_dto.RequestString = JSONUtils.toJson(dto);

		request_dto.Priority = 0;

		request_dto.RetryLimitOnFailure = 5;
		request_dto.TreatAnyKindOfResponseAsSuccess = 0;
		
		request_dto.RequestType = RT_UPLOAD_IMAGE;
		// The entity uuid becomes the contained object id, so listeners can match the completion
		// event to its entity.
		request_dto.ContainedObjectUniqueId = dto.entity_uuid;
		request_dto.ResponseType = JsonFileDTO.CLASS_NAME;
		
		request_dto.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		request_dto.Url = dto.url;
		
		// Unlike GcmRegistrySyncGateway, requests here go through the queue given to the
		// constructor.
		mNetRequestQueue.addNetRequest(request_dto);
	}

	public void fireFileDownloadRequest(JsonFileDTO dto) {
		NetRequestDTO request_dto = new NetRequestDTO();
		request_dto.UniqueId = UUID.randomUUID().toString();
		request_dto.CreatedDateTime = System.currentTimeMillis();
		request_dto.DelegateClassName = this.getClass().getName();
		
		// CRUD_OPERATION_READ is what routes the response to onFileDownloadSuccess.
		request_dto.CRUDType = NetRequestDTO.CRUD_OPERATION_READ; 
		request_dto.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		request_dto.NetworkOperationType = 1;
		request_dto.IsPersistable = false;
		request_dto.IsSynchronousRequest = 0;

		request_dto.RequestString = JSONUtils.toJson(dto);

		request_dto.Priority = 0;

		request_dto.RetryLimitOnFailure = 5;
		// This differs from upload, which sets this field to 0.
		request_dto.TreatAnyKindOfResponseAsSuccess = 1;
		
		request_dto.RequestType = RT_DOWNLOAD_IMAGE;
		request_dto.ContainedObjectUniqueId = dto.entity_uuid;
		request_dto.ResponseType = JsonFileDTO.CLASS_NAME;
		
		request_dto.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		request_dto.Url = dto.url;
		
		mNetRequestQueue.addNetRequest(request_dto);
	}

	//*********************** GATEWAY HANDLING TO SERVER CODE*****************************************************
	
	@Override
	public void onSuccess(NetResponseDTO dto) {
		super.onSuccess(dto);
		// A CRUDType other than create or read publishes no event.
		switch (dto.NetRequest.CRUDType) {
		case NetRequestDTO.CRUD_OPERATION_CREATE: {
			onFileUploadSuccess(dto);
			break;
		}
		case NetRequestDTO.CRUD_OPERATION_READ: {
			onFileDownloadSuccess(dto);
			break;
		}
		}//EOF Switch
	}

	/**
	 * The request DTO is rebuilt from the stored RequestString, and only url is taken from the
	 * response. If the request or the response fails to parse, the event is still published with a
	 * null result.
	 */
	public void onFileUploadSuccess(NetResponseDTO dto) {
		JsonFileDTO requestDTO = null;
		try {
			requestDTO = (JsonFileDTO) JSONUtils.toDataObject(dto.NetRequest.RequestString.getBytes(), JsonFileDTO.class.getName());
			JsonFileDTO responseDTO = (JsonFileDTO) JSONUtils.toDataObject(dto.Response, JsonFileDTO.class.getName());
			requestDTO.url = responseDTO.url;
		} catch (Exception e) {
			e.printStackTrace();
			requestDTO = null;
		}
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = dto.NetRequest.RequestType;
		event.mContainedObjectUniqueId = dto.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = requestDTO;
		event.processingStats = dto.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
	}
	
	/**
	 * Same as upload, but only picture_in_base64 is copied from the response. A parse failure
	 * still publishes the event, with a null result.
	 */
	public void onFileDownloadSuccess(NetResponseDTO dto) {
		JsonFileDTO requestDTO = null;
		try {
			requestDTO = (JsonFileDTO) JSONUtils.toDataObject(dto.NetRequest.RequestString.getBytes(), JsonFileDTO.class.getName());
			JsonFileDTO responseDTO = (JsonFileDTO) JSONUtils.toDataObject(dto.Response, JsonFileDTO.class.getName());
			requestDTO.picture_in_base64 = responseDTO.picture_in_base64;
		} catch (Exception e) {
			e.printStackTrace();
			requestDTO = null;
		}
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = dto.NetRequest.RequestType;
		event.mContainedObjectUniqueId = dto.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = requestDTO;
		event.processingStats = dto.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
	}
	
	@Override
	protected void onPreparedFailureDTO(NetResponseDTO dto, FailureResponseDTO fdto) {
		try {
			// Attach the original request object to the failure
			fdto.dataObject = JSONUtils.toDataObject(dto.NetRequest.RequestString.getBytes(), JsonFileDTO.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
