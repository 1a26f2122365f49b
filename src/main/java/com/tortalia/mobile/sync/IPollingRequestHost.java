/*
 * Callback handed the NetRequestDTO when its polling fires.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public interface IPollingRequestHost extends IVanilaObject{
    
	void onPollingTrigger(NetRequestDTO pollingRequest);
}
