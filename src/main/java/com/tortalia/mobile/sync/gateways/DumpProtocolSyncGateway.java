/*
 * Uploads protocol failure dumps with the same pattern as the log session gateway. The packet is
 * serialized to JSON in a persistable, asynchronous create request with a fresh UUID and fired
 * through the sync adapter. Each successful create response is published as a completion event
 * after the base class has processed it.
 */
package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.DumpProtocolListSyncOutDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

public class DumpProtocolSyncGateway extends SyncGateway {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.gateways.DumpProtocolSyncGateway";

	private final static String TAG = "DumpProtocolSyncGateway";

	public DumpProtocolSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
		
	}
	
	/**
	 * The packet must not be null, because its url is read. The request gets a new random UUID and
	 * the current time in milliseconds as its creation time.
	 */
	public void fireProtocolFailureDumpUploadRequest(DumpProtocolListSyncOutDTO packet) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		netRequest.ClearCacheFlag  = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.RequestString = JSONUtils.toJson(packet);
		netRequest.IsPersistable = true;
		netRequest.IsSynchronousRequest = 0;
		netRequest.Priority = 0;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.RequestType = DumpProtocolListSyncOutDTO.CLASS_NAME;
		netRequest.ContainedObjectUniqueId = DumpProtocolListSyncOutDTO.CLASS_NAME;
		netRequest.ResponseType = "";
		// Failure types 1 to 5 are subscribed for notification, with up to 5 retries.
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		
		netRequest.Url = packet.url;
		
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequest);

		
	}
	
	
	/**
	 * Base handling runs first. The CRUD check limits publishing to create requests, the only kind
	 * this class fires.
	 */
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		super.onSuccess(netResponse);
		
		if (netResponse.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_CREATE) {
			onProtocolFailureDumpUploadSuccess(netResponse);
		}
	}
	
	/**
	 * Subscribers can pick out this event by mRequestType, which is the DumpProtocolListSyncOutDTO
	 * class name copied from the request.
	 */
	public void onProtocolFailureDumpUploadSuccess(NetResponseDTO netResponse) {
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = netResponse.NetRequest.RequestType;
		event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = netResponse;
		event.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
		
		
	}
	
	

}
