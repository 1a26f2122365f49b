/*
 * Callback with one method that receives a NetResponseDTO for a network response.
 */
package com.tortalia.mobile.sync;

import com.tortalia.mobile.sync.dtos.NetResponseDTO;

public interface IAsyncNetResponseListener {
	
	void onNetResponse(NetResponseDTO response);

}
