/*
 * Sync gateway that handles each response, success or failure, in the same way. It scans the
 * response headers for the server's minimum and maximum accepted build ids and may start an app
 * upgrade, prints the response or error body, and then passes the response on to SyncGateway's own
 * handling.
 */
package com.velrodor.falcontrack.sync;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.velrodor.messenger.services.AppUpdateService;

public class FTSyncGateway extends SyncGateway {

	public FTSyncGateway(INetRequestQueue netRequestPriorityQueue,
						 IPeriodicPollingPool periodicPollingPool) {
		super(netRequestPriorityQueue, periodicPollingPool);
	}

	@Override
	public void onSuccess(NetResponseDTO netResponseDTO) {
		
		// The build-limit check runs before the base class handles the response.
		checkForAppUpdate(netResponseDTO);
		
		String temp = "";
		// A null body prints as an empty string. NetRequest and its RequestString must be present
		// for the log line that follows.
		if(null!=netResponseDTO.Response)
			temp = new String(netResponseDTO.Response);
		System.out.println("GatewaySuccess : "+this.getClass().getSimpleName()+" : "+temp+" for "+netResponseDTO.NetRequest.RequestString);
		super.onSuccess(netResponseDTO);
	}

	@Override
	public void onFailure(NetResponseDTO netResponseDTO) {
		
		checkForAppUpdate(netResponseDTO);
		
		String temp = "";
		if(null!=netResponseDTO.Error)
			temp = new String(netResponseDTO.Error);
		System.out.println("GatewayFailure : "+this.getClass().getSimpleName()+" : "+temp+" for "+netResponseDTO.NetRequest.RequestString);
		super.onFailure(netResponseDTO);
	}
	
	
	private void checkForAppUpdate(NetResponseDTO netResponseDTO){

		// A response with no header list skips the check entirely.
		if(netResponseDTO.ResponseHttpHeaderList != null){
			//evaluate MinBuildId and MaxBuildId
			
			String _minAcceptedBuildId = null;
			String _maxAcceptedBuildId = null;
			String _latestAvailableBuildName = null;
			
			IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
			IStringUtils stringUtils = platformFactory.getStringUtils();
			
			// Keys are matched exactly. If a key appears more than once, the last value wins.
			for(HttpHeaderDTO dto : netResponseDTO.ResponseHttpHeaderList){
				if(stringUtils.areXAndYEqual(dto.HeaderKey, "X-MIN-BUILD-ID"))
					_minAcceptedBuildId = dto.HeaderValue;
				else if(stringUtils.areXAndYEqual(dto.HeaderKey, "X-MAX-BUILD-ID"))
					_maxAcceptedBuildId = dto.HeaderValue;
				else if(stringUtils.areXAndYEqual(dto.HeaderKey, "X-LATEST-BUILD-NAME"))
					_latestAvailableBuildName = dto.HeaderValue;
			}
			if(platformFactory.getBuildInfo().isDebugBuild())
				System.out.println("MinMaxDebug : min, max = "+_minAcceptedBuildId+", "+_maxAcceptedBuildId);
			
			// Both limits are needed. For example, a response with only X-MIN-BUILD-ID starts no
			// upgrade. The build name may still be null here.
			if(_minAcceptedBuildId!=null && _maxAcceptedBuildId!=null){
				AppUpdateService.doAppUpgradeIfServerIsHavingLatestBuild(stringUtils.parseInt(_minAcceptedBuildId), stringUtils.parseInt(_maxAcceptedBuildId), _latestAvailableBuildName);
			}
		}
	}
}
