/*
 * Builds a static map request from a StaticMapOutDTO, downloads the image bytes on an AsyncTask
 * and reports the outcome on the platform event bus. fireLoadStaticMapRequest encodes the URL,
 * records entityName and starts the task. The worker thread does the GET and publishes any failure
 * itself. The main-thread completion hands good bytes back to the gateway, which wraps them in a
 * StaticMapDTO inside a NetResponseProcessingCompletedEvent. Only one task runs at a time.
 */
package com.velrodor.falcontrack.sync.gateways;

import android.os.AsyncTask;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.droid.util.IOUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class StaticMapGateway extends FTSyncGateway {

	public final static String CLASS_NAME = StaticMapGateway.class.getName();
	public final static String TAG = "StaticMapGateway";
	
	private static final String STATIC_MAP_BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";
	
	private StaticMapLoadTask mLoadStaticMapAsyncTask;
	
	/**
	 * Entity name of the last request that got past the busy check; the success event and the
	 * worker's failure DTO both use it as their request type.
	 */
	private String entityName;
	
	public StaticMapGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
	}

	public void fireLoadStaticMapRequest(final StaticMapOutDTO staticMapOutDTO, boolean useMarkers) {
		// A fresh task is made for each load because an AsyncTask can be executed only once; while
		// the previous task is pending or running, this call does nothing and the request is lost.
		if(mLoadStaticMapAsyncTask == null || mLoadStaticMapAsyncTask.isCancelled() || mLoadStaticMapAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mLoadStaticMapAsyncTask = new StaticMapLoadTask(new WeakReference<StaticMapGateway>(this));
			try {
				String endpointURL = getEncodedUrl(staticMapOutDTO, useMarkers); 
				// Stored before execute so the worker's failure path can read it.
				entityName = staticMapOutDTO.entityName;
				mLoadStaticMapAsyncTask.execute(endpointURL);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Appends size, zoom and an empty center= to the base URL, then adds one of three tails. With
	 * markers, the encoded center becomes the markers value and center stays empty. With non-empty
	 * locationPoints, the encoded center is followed by sensor=false and a styled path of the
	 * encoded points. Otherwise only the encoded center is added. Example: 300x200, zoom 15,
	 * center 12.5 and 77.25, with no markers or points, gives
	 * size=300x200&zoom=15&center=12.5%2C77.25.
	 */
	private String getEncodedUrl(final StaticMapOutDTO staticMapOutDTO, boolean useMarkers) throws UnsupportedEncodingException {
		// create URL
		String STATIC_MAP_URL = STATIC_MAP_BASE_URL + 
				"size=" + staticMapOutDTO.width + "x" + staticMapOutDTO.height + 
				"&zoom=" + staticMapOutDTO.zoomLevel + 
				"&center=";
		
		StringBuilder center = new StringBuilder();
		center.append(staticMapOutDTO.centerLatitude);
		center.append(",");
		center.append(staticMapOutDTO.centerLongitude);

		if(useMarkers) {
			STATIC_MAP_URL += "&markers=" + URLEncoder.encode(center.toString(), "UTF-8");
		}
		else if(staticMapOutDTO.locationPoints != null && staticMapOutDTO.locationPoints.length() > 0) {
		
			STATIC_MAP_URL += URLEncoder.encode(center.toString(), "UTF-8") + 
					"&sensor=false" + 
					"&path=color:0x00A68B|weight:6|" +
					URLEncoder.encode(staticMapOutDTO.locationPoints, "UTF-8");
		}
		else {
			STATIC_MAP_URL += URLEncoder.encode(center.toString(), "UTF-8");
		}

		if(MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
			System.out.println(TAG + ": STATIC_MAP_URL --> " + STATIC_MAP_URL);
		}
		
		return STATIC_MAP_URL;
	}


	@Override
	public void onSuccess(NetResponseDTO syncResponse) {
		super.onSuccess(syncResponse);
		onLoadStaticMapSyncSuccess(syncResponse);
	}


	/**
	 * Reached from onSuccess and from the load task's completion; the bytes are passed on
	 * unparsed, tagged with entityName as request type and StaticMapDTO.CLASS_NAME as contained
	 * object id.
	 */
	private void onLoadStaticMapSyncSuccess(NetResponseDTO syncResponse) {
		StaticMapDTO staticMapDTO = new StaticMapDTO();
		staticMapDTO.mapRawData = syncResponse.Response;
		NetResponseProcessingCompletedEvent e = new  NetResponseProcessingCompletedEvent();
		e.mRequestType = entityName;
		e.mContainedObjectUniqueId = StaticMapDTO.CLASS_NAME;
		e.mProcessedResultDTO = staticMapDTO;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(e);
	}

	
	/**
	 * Unlike the load task's own failure path, which uses entityName, this sets both ids to
	 * StaticMapDTO.CLASS_NAME.
	 */
	@Override
	protected void onPreparedFailureDTO(NetResponseDTO syncResponse, FailureResponseDTO reponseDTO) {
		super.onPreparedFailureDTO(syncResponse, reponseDTO);
		reponseDTO.RequestType = StaticMapDTO.CLASS_NAME;
		reponseDTO.ContainedObjectUniqueId = StaticMapDTO.CLASS_NAME;
	}	
	

	/**
	 * Static, so its only link to the gateway is the weak reference, and a running download does
	 * not keep the gateway reachable.
	 */
	private final static class StaticMapLoadTask extends AsyncTask<String, Void, NetResponseDTO> {

		private WeakReference<StaticMapGateway> gatewayRef;
		
		StaticMapLoadTask(WeakReference<StaticMapGateway> gatewayRef) {
			this.gatewayRef = gatewayRef;
		}
		
		@Override
		protected final NetResponseDTO doInBackground(String... urls) {
			return requestStaticMap(urls);
		}		

		@Override
		protected final void onPostExecute(NetResponseDTO response) {
			// Runs on the main thread, and requestStaticMap never returns null. A filled Error
			// means the failure was already published from the worker, so only a success is
			// forwarded, and only while the gateway is still alive.
			if(gatewayRef.get() != null) {
				if(response.Error == null) {
					gatewayRef.get().onLoadStaticMapSyncSuccess(response);
				}
			}
		}
		

		private NetResponseDTO requestStaticMap(String... urls) {
			NetResponseDTO netResponse = new NetResponseDTO();
			HttpURLConnection conn = null;
	        try {
	        	URL url = new URL(urls[0]);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("GET");
	            conn.setConnectTimeout(60000);
	            conn.setReadTimeout(60000);
	            conn.setUseCaches(false);
	            int code = conn.getResponseCode();
	            if(code == HttpURLConnection.HTTP_OK)
	            {
	            	StringBuilder errorContainer = new StringBuilder();
	            	byte[] response = IOUtils.toByteArrayUsingOutputStream(conn.getInputStream(), errorContainer);
	            	
	            	if(errorContainer.length() == 0) {
	            		netResponse.Response = response;
	            	}
	            	else {
	            		// reported as a failure by the catch below
	            		throw new IOException(errorContainer.toString());
	            	}
	            }
	            else if((code == HttpURLConnection.HTTP_MOVED_TEMP || 
					   code == HttpURLConnection.HTTP_MOVED_PERM || 
					   code == HttpURLConnection.HTTP_SEE_OTHER  || 
					   code == 307) 
					   && MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
				{
					System.out.println(StaticMapGateway.TAG + ": Ignoring intermediate paths");
				}
				// Redirect codes only get the debug log above; every status other than 200 fails
				// here.
				if(code != HttpURLConnection.HTTP_OK) {
					throw new IOException("Unexpected response code " + code);
				}
	        } catch(Exception e) {
	        	e.printStackTrace();
        		// Any exception becomes an API-exception FailureResponseDTO, whether from a
        		// malformed URL, a 60-second timeout or the throws above. Its JSON goes into Error
        		// so onPostExecute skips the success path, and the DTO is published on the bus
        		// from this worker thread.
        		FailureResponseDTO responseDTO = new FailureResponseDTO();
        		responseDTO.type = FailureResponseDTO.ERROR_TYPE_API_EXCEPTION;
        		responseDTO.message = e.getMessage();
        		StaticMapGateway gateway = gatewayRef.get();
        		responseDTO.RequestType = gateway != null ? gateway.entityName : null;
        		responseDTO.ContainedObjectUniqueId =  StaticMapDTO.CLASS_NAME;
        		netResponse.Error = JSONUtils.toJson(responseDTO).getBytes();
        		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(responseDTO);
	        } finally {
	        	if(conn != null) {
	        		conn.disconnect();
	        	}
	        }
			return netResponse;
		}
		
	}// ~ StaticMapLoadTask
	
	
}
