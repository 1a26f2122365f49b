/*
 * Extends SyncGateway so every network response, success or failure, is scanned for build-id
 * headers before the base class handles it. When both X-MIN-BUILD-ID and X-MAX-BUILD-ID are
 * present, their parsed values are passed to
 * AppUpdateService.doAppUpgradeIfServerIsHavingLatestBuild, together with X-LATEST-BUILD-NAME when
 * it is present.
 */
package com.velrodor.messenger.sync;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.velrodor.messenger.services.AppUpdateService;

public class FMSyncGateway extends SyncGateway {

    public FMSyncGateway(final INetRequestQueue netRequestQueue, final IPeriodicPollingPool periodicPollingPool) {
        super(netRequestQueue, periodicPollingPool);
    }

    @Override
    public void onSuccess(NetResponseDTO netResponseDTO) {
        checkForAppUpdate(netResponseDTO);
        super.onSuccess(netResponseDTO);
    }

    @Override
    public void onFailure(NetResponseDTO netResponseDTO) {
        // Failed responses are scanned too, so update headers are picked up even when the request
        // itself fails.
        checkForAppUpdate(netResponseDTO);
        super.onFailure(netResponseDTO);
    }

    /**
     * Header keys are matched exactly through areXAndYEqual. If a key appears more than once, the
     * last value wins because each match overwrites the earlier one.
     */
    private void checkForAppUpdate(NetResponseDTO netResponseDTO){

        if(netResponseDTO.ResponseHttpHeaderList == null){
            return;
        }

        IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
        IStringUtils stringUtils = platformFactory.getStringUtils();

        String minBuildId = null;
        String maxBuildId = null;
        String latestBuildName = null;

        for (HttpHeaderDTO httpHeaderDTO : netResponseDTO.ResponseHttpHeaderList) {

            if(stringUtils.areXAndYEqual(httpHeaderDTO.HeaderKey, "X-MIN-BUILD-ID")){
                minBuildId = httpHeaderDTO.HeaderValue;

                continue;

            } else if(stringUtils.areXAndYEqual(httpHeaderDTO.HeaderKey, "X-MAX-BUILD-ID")){
                maxBuildId = httpHeaderDTO.HeaderValue;

                continue;

            } else  if(stringUtils.areXAndYEqual(httpHeaderDTO.HeaderKey, "X-LATEST-BUILD-NAME")){
                latestBuildName = httpHeaderDTO.HeaderValue;
                continue;
            }
        }

        if(platformFactory.getBuildInfo().isDebugBuild()){
            System.out.println("MinMaxDebug : min, max = "+ minBuildId+", "+maxBuildId);
        }

        // Both ids are required. The build name may still be null here, and it is then passed on
        // as null.
        if(minBuildId != null && maxBuildId != null)
            AppUpdateService.doAppUpgradeIfServerIsHavingLatestBuild(stringUtils.parseInt(minBuildId), stringUtils.parseInt(maxBuildId), latestBuildName);

     }

}
