/*
 * Event that describes network reachability: a reachable-state constant, a text label and a
 * network type code, all fixed by the constructor into public fields.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.io.DataObject;

public class NetworkAvailabilityEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.NetworkAvailabilityEvent";
	
	public static final int REACHABLE = 1;
	public static final int NOT_REACHABLE = 2;
	
	/**
	 * Network type codes for mNetworkType; TYPE_NONE marks that no network is present.
	 */
	public static final int TYPE_NONE = -1;

	public static final int TYPE_MOBILE = 0;

	public static final int TYPE_WIFI = 1;

	public static final int TYPE_ETHERNET = 9;

    public int mReachableState;
    
    public String reachabilityLabel;
    
    public int mNetworkType;
    
	public NetworkAvailabilityEvent(int reachableState, String reachabilityLabel, int networkType) {
	
		this.mReachableState = reachableState;
		this.reachabilityLabel = reachabilityLabel;
		this.mNetworkType = networkType;
	
	}
	
	
	
}
