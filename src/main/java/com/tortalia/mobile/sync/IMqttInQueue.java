/*
 * Declares one callback, onProcessingComplete, which is handed an MqttMessageDTO when its
 * processing is done.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;

public interface IMqttInQueue extends IVanilaObject {
	
	void onProcessingComplete(MqttMessageDTO message);
	
}
