/*
 * Builds a cached list of default HTTP headers from the platform's device and build info, and
 * merges it into each NetRequestDTO's header list. build, isValid and clearCachedHeaders all work
 * on mCachedHeaders under mLock. build and isValid rebuild the cache through prepareHeaders
 * whenever it is null or empty. clearCachedHeaders drops the cache, so the next of those calls
 * reads fresh platform values. After merging, build calls prepareAppSpecificHeaders, which
 * subclasses override to add their own headers.
 */
package com.tortalia.mobile.sync;

import java.util.Iterator;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class HttpHeaderBuilder {
	
	/**
	 * Null until the first build or isValid call, and null again after clearCachedHeaders.
	 * getCachedHeaders hands out this same list object, not a copy.
	 */
	protected IGenericList<HttpHeaderDTO> mCachedHeaders;
	/**
	 * Guards every read and replacement of mCachedHeaders in build, isValid and
	 * clearCachedHeaders.
	 */
	private final Object mLock = new Object();
		
	/**
	 * Every call replaces the cache with a new list of seven headers in a fixed order. Four of
	 * them are flagged canEncrypt: device identifier, resolution, make-model and OS. The casts
	 * need the platform factory to return a MobilePlatformInfo and a MobileBuildInfo, or a
	 * ClassCastException is thrown. It is only called while mLock is held.
	 */
	private void prepareHeaders() {
		final IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
		final MobilePlatformInfo platformInfo = (MobilePlatformInfo)platformFactory.getPlatformInfo();
		final MobileBuildInfo buildInfo = (MobileBuildInfo)platformFactory.getBuildInfo();
		mCachedHeaders = platformFactory.newList();

		HttpHeaderDTO headerDTO;
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "CONTENT-TYPE";
		headerDTO.HeaderValue = "application/json";
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-DEVICE-IDENTIFIER";
		headerDTO.HeaderValue = platformInfo.deviceIdentifier;
		headerDTO.canEncrypt = true;
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-RESOLUTION";
		headerDTO.HeaderValue = platformInfo.deviceResolution;
		headerDTO.canEncrypt = true;
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-CURRENT-BUILD-ID";
		headerDTO.HeaderValue = buildInfo.currentBuildId;
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-CURRENT-BUILD-NAME";
		headerDTO.HeaderValue = buildInfo.currentBuildName;
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-MAKE-MODEL";
		headerDTO.HeaderValue = platformInfo.getDeviceMakeModel();
		headerDTO.canEncrypt = true;
		mCachedHeaders.add(headerDTO);
		
		headerDTO = new HttpHeaderDTO();
		headerDTO.HeaderKey = "X-OS-IDENTIFIER";
		// The two values are joined with a colon, so osName X and osVersion 1.2 give X:1.2.
		headerDTO.HeaderValue = platformInfo.osName + ":" + platformInfo.osVersion;
		headerDTO.canEncrypt = true;
		mCachedHeaders.add(headerDTO);
	}
	
	/**
	 * Setting the cache to null makes the next build or isValid call rebuild it. Lists already
	 * handed to requests are copies and keep their headers.
	 */
	public void clearCachedHeaders() {
		synchronized (mLock) {
			if (mCachedHeaders != null) {
				// Emptying the list first also empties it for any caller still holding it from
				// getCachedHeaders.
				mCachedHeaders.clear(); 
				mCachedHeaders = null;
			}
			mLock.notifyAll();
		}
	}
		
	public void build(NetRequestDTO inRequestDTO) {
		synchronized (mLock) {
			buildInternal(inRequestDTO);
			mLock.notifyAll();
		}
	}

	private void buildInternal(NetRequestDTO inRequestDTO) {
		if (isDebugBuild()) {
			System.out.println("HttpHeaderBuilder : build : " + this.getClass().getName());
		}
		// An emptied list is rebuilt just like a null one.
		if(mCachedHeaders == null || mCachedHeaders.size() == 0) {
			prepareHeaders();
		}
		
		// On this path the request's own headers stay first. Each cached header is appended only
		// when the list's contains does not already find it, so a second build on the same request
		// with an unchanged cache adds nothing.
		if (inRequestDTO.RequestHttpHeaderList != null && inRequestDTO.RequestHttpHeaderList.size() > 0) {
            HttpHeaderDTO headerDTO;
            for (Iterator<HttpHeaderDTO> headerIter = mCachedHeaders.iterator(); headerIter
                    .hasNext();) {
                headerDTO = headerIter.next();
                if (!inRequestDTO.RequestHttpHeaderList.contains(headerDTO)) {
                    inRequestDTO.RequestHttpHeaderList.add(headerDTO);
                }
            }
        } else {
            // The request gets a copy of the cached list, so headers later added to the
            // request do not land in the cache.
            inRequestDTO.RequestHttpHeaderList = PlatformFactoryLocator.getPlatformFactory().newList();
            for (Iterator<HttpHeaderDTO> headerIter = mCachedHeaders.iterator(); headerIter.hasNext();) {
                inRequestDTO.RequestHttpHeaderList.add(headerIter.next());
            }
        }
		if(inRequestDTO.RequestHttpHeaderList != null) {
			// call this call back for apps to give a hook to add more headers to the current list
	        prepareAppSpecificHeaders(inRequestDTO);
			if(isDebugBuild()) {
	    		System.out.println("HttpHeaderBuilder : current headers size : " + (inRequestDTO.RequestHttpHeaderList != null ? inRequestDTO.RequestHttpHeaderList.size() : 0));
	    	}
		}
	}
	
	/**
	 * NOTE :: All application level subclasses can override this method to add more http headers to the current request
	 */
	public void prepareAppSpecificHeaders(NetRequestDTO inRequestDTO) {
		// This runs while build holds mLock, after the cached headers have been merged, so an
		// override sees the complete list.
		if(isDebugBuild()) {
    		System.out.println("HttpHeaderBuilder : prepareAppSpecificHeaders : " + (inRequestDTO.RequestHttpHeaderList != null ? inRequestDTO.RequestHttpHeaderList.size() : 0));
    	}
    }

	/**
	 * Rebuilds a missing or empty cache, then reports whether the cache holds any header. Once
	 * prepareHeaders returns, the list has seven entries, so the result is then true.
	 */
	public boolean isValid() {
		synchronized (mLock) {
			if(mCachedHeaders == null || mCachedHeaders.size() == 0) {
				prepareHeaders();
				mLock.notifyAll();
			}
			return mCachedHeaders != null && mCachedHeaders.size() > 0;
		}
	}
	
	/**
	 * This read does not take mLock. It returns null before the first build and after
	 * clearCachedHeaders.
	 */
	public IGenericList<HttpHeaderDTO> getCachedHeaders() {
		return mCachedHeaders;
	}

	private boolean isDebugBuild() {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
	}
}
