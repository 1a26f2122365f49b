package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteDTO;
import com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteLegDTO;
import com.velrodor.falcontrack.sync.dtos.DirectionsApiSyncInDTO;

import java.util.UUID;

/**
 * The Class DirectionsGateway
 */
public class DirectionsGateway extends FTSyncGateway {
	public static final String TAG = DirectionsGateway.class.getName();
	public static final String CLASS_NAME = TAG;

	/**
	 * Instantiates a new directions gateway
	 * 
	 * @param netRequestQueue
	 *            the net request queue
	 * @param pollingPool
	 *            the polling pool
	 */
	public DirectionsGateway(INetRequestQueue netRequestQueue,
			IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
	}

	/**
	 * Queues a read request for the given url as is, with no endpoint prefix. It is flagged
	 * asynchronous, never retried and set to treat any response as success, so a reply should
	 * arrive through onSuccess and then onReadDirectionSuccess.
	 */
	public void fireReadDirectionRequest(String url) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.IsPersistable = true;
		netRequest.IsSynchronousRequest = 0;
		netRequest.Priority = 0;
		netRequest.RetryLimitOnFailure = 0;
		netRequest.TreatAnyKindOfResponseAsSuccess = 1;
		// The response is parsed as this same class in onReadDirectionSuccess.
		netRequest.RequestType = DirectionsApiSyncInDTO.CLASS_NAME;
		netRequest.ResponseType = DirectionsApiSyncInDTO.CLASS_NAME;
		netRequest.Url = url;
		mNetRequestQueue.addNetRequest(netRequest);
	}

	/**
	 * This callback is invoked when a request succeeds; read requests are
	 * handled by onReadDirectionSuccess.
	 * 
	 * @param netResponse
	 *            the net response
	 */
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		// Only read requests are handled. Any other CRUD type returns without calling the base
		// onSuccess.
		if (netResponse.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_READ) {
			onReadDirectionSuccess(netResponse);
		}
	}

	/**
	 * Invoked when failure condition is returned by the request.
	 * 
	 * @param netResponse
	 *            the net response
	 */
	@Override
	public void onFailure(NetResponseDTO netResponse) {
		super.onFailure(netResponse);
	}

	/**
	 * Invoked when a get direction request is successfully executed. Parses
	 * the response and, in debug builds, prints the distance and duration of
	 * every leg of every route.
	 * 
	 * @param netResponse
	 *            , the net response
	 */
	public void onReadDirectionSuccess(NetResponseDTO netResponse) {
		boolean baseNotified = false;
		try {
			DirectionsApiSyncInDTO mProcessedResultDTO = (DirectionsApiSyncInDTO) JSONUtils
					.toDataObject(netResponse.Response,
							DirectionsApiSyncInDTO.CLASS_NAME);
			// Base success handling runs only after parsing succeeds. A parse failure throws
			// before this line and is passed to the base failure handler instead.
			super.onSuccess(netResponse);
			baseNotified = true;

			if (MobilePlatformFactoryLocator.getMobilePlatformFactory()
					.getBuildInfo().isDebugBuild()) {
				System.out.println("Response is - " + mProcessedResultDTO);
			}
			// A null routes or legs list, or a leg without distance or duration, throws inside the
			// try block and is only printed.
			for (DirectionsApiRouteDTO route : mProcessedResultDTO.routes) {
				for (DirectionsApiRouteLegDTO leg : route.legs) {
					if (MobilePlatformFactoryLocator.getMobilePlatformFactory()
							.getBuildInfo().isDebugBuild()) {
						System.out.println("Distance is - "
								+ leg.distance.text);
						System.out.println("Duration is - "
								+ leg.duration.text);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ex.getMessage();
			if (!baseNotified) {
				super.onFailure(netResponse);
			}
		}
	}
}
