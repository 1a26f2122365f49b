/*
 * Uploads and downloads files through the sync adapter and matches each response back to the DTO
 * that started it. Each fire method builds a non-persisted request whose RequestString ends up
 * holding the file name, and records the DTO in a pending list. onSuccess routes create responses
 * to the upload handler and read responses to the download handler; each handler finds the DTO by
 * file name, removes it from its list and publishes it in a completion event. onPreparedFailureDTO
 * attaches the pending DTO to a failure without removing it.
 */
package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;
import com.tortalia.mobile.sync.dtos.FileUploadDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.ArrayList;
import java.util.UUID;

public class FileSyncGateway extends SyncGateway {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.gateways.FileSyncGateway";

	private final static String TAG = "FileSyncGateway";

	/**
	 * Downloads awaiting a response, matched by FileName; an entry leaves the list only when a
	 * success handler finds it.
	 */
	private ArrayList<FileDownloadDTO> mFileDownloadDtoList = new ArrayList<FileDownloadDTO>();
	
	/**
	 * Uploads awaiting a response, matched the same way.
	 */
	private ArrayList<FileUploadDTO> mFileUploadDtoList = new ArrayList<FileUploadDTO>();

	public FileSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
		
	}
	
	/**
	 * Needs a non-null DTO, since its Url, FileName and HeaderList are read.
	 */
	public void fireFileUploadRequest(FileUploadDTO fileUploadDto) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.IsPersistable = false;
		netRequest.IsSynchronousRequest = 0;
		netRequest.RequestString = JSONUtils.toJson(fileUploadDto);
		netRequest.Priority = 0;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.RequestType = FileUploadDTO.CLASS_NAME;
		netRequest.ContainedObjectUniqueId = FileUploadDTO.CLASS_NAME;
		netRequest.ResponseType = "FileUploadDTO";
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

		netRequest.Url = fileUploadDto.Url;
		// Replaces the JSON set above; the file name is what the failure handler later compares
		// against.
		netRequest.RequestString = fileUploadDto.FileName;
		netRequest.RequestHttpHeaderList = fileUploadDto.HeaderList;

		// Recorded before firing, so the entry is already in the list when the response is
		// handled.
		mFileUploadDtoList.add(fileUploadDto);

		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequest);
	}

	public void fireFileDownloadRequest(FileDownloadDTO fileDownloadDto) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		// A read request with operation type 0, where uploads use a create request with 1.
		netRequest.NetworkOperationType = 0;
		netRequest.IsPersistable = false;
		netRequest.IsSynchronousRequest = 0;
		netRequest.Priority = 0;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.RequestType = FileDownloadDTO.CLASS_NAME;
		// Uses the enclosed request type as the contained-object id when one is given, and the DTO
		// class name otherwise; for example, a null EnclosedRequestType gives FileDownloadDTO's
		// CLASS_NAME.
		netRequest.ContainedObjectUniqueId = ((fileDownloadDto.EnclosedRequestType != null) ? fileDownloadDto.EnclosedRequestType : FileDownloadDTO.CLASS_NAME);
		netRequest.ResponseType = "FileDownloadDTO";
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");

		netRequest.Url = fileDownloadDto.Url;
		netRequest.RequestString = fileDownloadDto.FileName;
		netRequest.RequestHttpHeaderList = fileDownloadDto.HeaderList;

		mFileDownloadDtoList.add(fileDownloadDto);

		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequest);
	}

	
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		super.onSuccess(netResponse);
		
		// Routes by the CRUD type set when firing: create for upload, read for download. Any other
		// type is ignored.
		switch(netResponse.NetRequest.CRUDType) {
		case NetRequestDTO.CRUD_OPERATION_CREATE:
			onFileUploadSuccess(netResponse);
			break;
		case NetRequestDTO.CRUD_OPERATION_READ:
			onFileDownloadSuccess(netResponse);
			break;
		}
	}
	
	/**
	 * Finds the first pending upload whose FileName equals the response's SuggestedFileName and
	 * removes it. With no match, the event is still published with a null result.
	 * SuggestedFileName must be non-null, since equals is called on it.
	 */
	public void onFileUploadSuccess(NetResponseDTO netResponse) {
		FileUploadDTO enclosedFileUploadDto = null;
		for(int i = 0; i < mFileUploadDtoList.size(); i++) {
			if (netResponse.SuggestedFileName.equals(mFileUploadDtoList.get(i).FileName)) {
				enclosedFileUploadDto = mFileUploadDtoList.get(i);
				mFileUploadDtoList.remove(i);
				break;
			}
		}
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = netResponse.NetRequest.RequestType;
		event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = enclosedFileUploadDto;
		event.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
		
	}
	
	/**
	 * Uses the same lookup as for uploads. When a match is found, the response bytes are stored in
	 * FileContentBytes before publishing, so subscribers receive the DTO with its content.
	 * Example: with pending downloads for a.txt and b.txt and a response suggesting b.txt, the
	 * b.txt entry gets the bytes and leaves the list, while a.txt stays.
	 */
	public void onFileDownloadSuccess(NetResponseDTO netResponse) {
		FileDownloadDTO enclosedFileDownloadDto = null;
		for(int i = 0; i < mFileDownloadDtoList.size(); i++) {
			if (netResponse.SuggestedFileName.equals(mFileDownloadDtoList.get(i).FileName)) {
				enclosedFileDownloadDto = mFileDownloadDtoList.get(i);
				mFileDownloadDtoList.remove(i);
				break;
			}
		}
		
		if (enclosedFileDownloadDto != null) {
			enclosedFileDownloadDto.FileContentBytes = netResponse.Response;
		}
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = netResponse.NetRequest.RequestType;
		event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = enclosedFileDownloadDto;
		event.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
		
	}

	/**
	 * Chooses the list by the request's type and matches on RequestString, which holds the file
	 * name; other request types are left untouched. Unlike in the success handlers, the matched
	 * entry stays in its list. A matched download also receives the failure response bytes. With
	 * no match, failure.dataObject is set to null.
	 */
	protected void onPreparedFailureDTO(NetResponseDTO netResponse, FailureResponseDTO failure) {
		NetRequestDTO netRequest = netResponse.NetRequest;
		if (netRequest.RequestType.equals(FileDownloadDTO.CLASS_NAME)) {
			DataObject dataObject = null;
			FileDownloadDTO enclosedFileDownloadDto = null;
			for(int i = 0; i < mFileDownloadDtoList.size(); i++) {
				if (netRequest.RequestString.equals(mFileDownloadDtoList.get(i).FileName)) {
					enclosedFileDownloadDto = mFileDownloadDtoList.get(i);
					dataObject = enclosedFileDownloadDto;
					break;
				}
			}
			if (dataObject != null) {
				enclosedFileDownloadDto.FileContentBytes = netResponse.Response;
			}
			failure.dataObject = dataObject;
		}
		else if (netRequest.RequestType.equals(FileUploadDTO.CLASS_NAME)) {
			DataObject dataObject = null;
			FileUploadDTO enclosedFileUploadDto = null;
			for(int i = 0; i < mFileUploadDtoList.size(); i++) {
				if (netRequest.RequestString.equals(mFileUploadDtoList.get(i).FileName)) {
					enclosedFileUploadDto = mFileUploadDtoList.get(i);
					dataObject = enclosedFileUploadDto;
					break;
				}
			}
			failure.dataObject = dataObject;
			
		}
	}

}
