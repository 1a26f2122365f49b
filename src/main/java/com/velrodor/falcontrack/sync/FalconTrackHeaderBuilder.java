/*
 * Adds app-specific request headers after the base builder's own: an ACCEPT header for the
 * versioned JSON media type, a bearer AUTHORIZATION header built from the stored flag_AUTH_TOKEN,
 * and an X-HEADER-BUILDER-TYPE header naming this class. Each header is added only when the
 * request has no header with that key yet, so preparing the same request again does not duplicate
 * them.
 */
package com.velrodor.falcontrack.sync;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class FalconTrackHeaderBuilder extends HttpHeaderBuilder {

	public FalconTrackHeaderBuilder(){
		
	}

	@Override
	public void prepareAppSpecificHeaders(NetRequestDTO netRequestDTO) {
		super.prepareAppSpecificHeaders(netRequestDTO);
		
		// A request with no header list gets nothing beyond what the base builder added.
		if(netRequestDTO.RequestHttpHeaderList == null)
			return;
		
		HttpHeaderDTO appBuilderTypeHeaderDTO = new HttpHeaderDTO();
		appBuilderTypeHeaderDTO.HeaderKey = "X-HEADER-BUILDER-TYPE";
		appBuilderTypeHeaderDTO.HeaderValue = this.getClass().getName();
		
		
		KeyValueStore keyValueStore = KeyValueStore.getInstance();
		String auth_string = keyValueStore.getString("flag_AUTH_TOKEN", null);
		
		HttpHeaderDTO authorizationHeaderDTO = null;
		// With no stored token, for example after an authorization-failure cleanup, no
		// AUTHORIZATION header is built. A token "abc" gives the value "Bearer abc".
		if(auth_string!=null){
			authorizationHeaderDTO = new HttpHeaderDTO();
			authorizationHeaderDTO.HeaderKey = "AUTHORIZATION";
			authorizationHeaderDTO.HeaderValue = "Bearer "+auth_string;
		}
		
		HttpHeaderDTO acceptHeaderDTO = new HttpHeaderDTO();
		acceptHeaderDTO.HeaderKey = "ACCEPT";
		acceptHeaderDTO.HeaderValue = "application/vnd.falcon.v4+json";
		
		IStringUtils stringUtils = PlatformFactoryLocator.getPlatformFactory().getStringUtils();
		
		boolean acceptExists = false;
		boolean authenticationExists = false;
		boolean appBuilderHeaderExists = false;
		
		for(HttpHeaderDTO httpHeaderDTO : netRequestDTO.RequestHttpHeaderList){
			// ACCEPT is compared through areXAndYEqual, but the later checks call equals on
			// HeaderKey, so every header in the list must have a non-null key.
			if(stringUtils.areXAndYEqual(httpHeaderDTO.HeaderKey, acceptHeaderDTO.HeaderKey)){
				acceptExists = true;
				continue;
			}
			if(httpHeaderDTO.HeaderKey.equals("AUTHORIZATION")){
				authenticationExists = true;
				continue;
			}
			
			if(httpHeaderDTO.HeaderKey.equals("X-HEADER-BUILDER-TYPE")){
				appBuilderHeaderExists = true;
			}
		}
		
		if(!acceptExists)
			netRequestDTO.RequestHttpHeaderList.add(acceptHeaderDTO);
		
		if(authorizationHeaderDTO!=null && !authenticationExists)
			netRequestDTO.RequestHttpHeaderList.add(authorizationHeaderDTO);
		
		if(!appBuilderHeaderExists)
			netRequestDTO.RequestHttpHeaderList.add(appBuilderTypeHeaderDTO);
	}
	
	
	/**
	 * Empties the mCachedHeaders collection inherited from HttpHeaderBuilder.
	 */
	public void removeCachedHeaders(){
		mCachedHeaders.clear();
	}

}
