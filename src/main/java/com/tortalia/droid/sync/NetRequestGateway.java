/*
 * Routes each NetRequestDTO either to the MQTT connection or to an HTTP AsyncTask, and tracks the
 * running tasks so they can be cancelled. NetRequestTask rechecks the network and the queue pause
 * state, builds headers, and calls HttpGateway in the background. Locally built failures come from
 * buildFailureResponse, which serializes a FailureResponseDTO into JSON bytes. release disconnects
 * both transports, drops the thread reference and cancels the tasks.
 */
package com.tortalia.droid.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.droid.collections.GenericMap;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.IAsyncNetResponseListener;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * MQTT-type requests go to MqttSyncConnection and all others run as AsyncTasks through
 * HttpGateway. Every outcome returns to SyncAdapterHandlerThread as a Message with what NETWORK_RESPONSE.
 */
class NetRequestGateway extends VanilaObject implements IAsyncNetResponseListener {
	private static final String TAG = "e";
	private HttpGateway gateway;
	private SyncAdapterHandlerThread thread;
	private MqttSyncConnection connection;
	/**
	 * A task is added before it runs, and removed in onPostExecute, when submission fails, or by
	 * cancelTasks. CopyOnWriteArrayList lets cancelTasks iterate while tasks remove themselves.
	 */
	private CopyOnWriteArrayList<AsyncTask> runningTasks;
	private ILogger logger;
	/**
	 * Serializes add, remove and clear on runningTasks; notifyAll is called after each change.
	 */
	private final Object lock = new Object();
	/**
	 * Keyed "tls_default_key" and "tls_current_key"; tasks copy the current key into EncryptWith.
	 */
	private GenericMap<String, byte[]> tlsKeys;
	private static final long serialVersionUID = 6447726632976191926L;

	final MqttSyncConnection getConnection() { return connection; }

	NetRequestGateway(SyncAdapterHandlerThread thread) {
		this.thread = thread;
		this.gateway = new HttpGateway();
		this.connection = new MqttSyncConnection(this, thread);
		this.runningTasks = new CopyOnWriteArrayList<AsyncTask>();
		this.logger = PlatformFactoryLocator.getPlatformFactory().getLogger();
		tlsKeys = new GenericMap<String, byte[]>();
	}

	@TargetApi(11)
	final void dispatchRequest(final NetRequestDTO payload) {
		// firedAt is set before the path is chosen, so immediate no-network failures carry it too;
		// deliverResponse later adds servingResponseAt.
		payload.Stats.firedAt = System.currentTimeMillis();

		if (NetworkOperationResolver.isMqttType(payload)) {
			if (thread.isNetworkAvailable()) {
				connection.serveRequest(payload);
			} else {
				// Without network an MQTT request is answered at once with ERROR_TYPE_NO_NETWORK
				// instead of being queued.
				this.deliverResponse(buildFailureResponse(payload, FailureResponseDTO.ERROR_TYPE_NO_NETWORK, "No network found!"));
			}
			return;
		}

		// execute serially or concurrently
		final Executor exec = payload.ServeMode == NetRequestDTO.SERVE_MODE_IMMEDIATE ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
		final NetRequestTask task = new NetRequestTask(this);
		synchronized (lock) {
			// The task is registered before executeOnExecutor, so onPostExecute finds it when it
			// removes itself.
			runningTasks.add(task);
			lock.notifyAll();
		}
		try {
			// If the submission throws, for example because the executor rejects it, the task is
			// removed again and ERROR_TYPE_API_EXCEPTION is reported with the exception message.
			task.executeOnExecutor(exec, payload);
		} catch (Exception e) {
			synchronized (lock) {
				runningTasks.remove(task);
				lock.notifyAll();
			}
			this.deliverResponse(
					buildFailureResponse(payload, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION, e.getMessage())
				);
		}
	}

	@Override
	public void onNetResponse(NetResponseDTO response) {
		this.deliverResponse(response);
	}

	private void deliverResponse(NetResponseDTO response) {
		// response.NetRequest has to be set; buildFailureResponse guarantees this for local
		// failures.
		response.NetRequest.Stats.servingResponseAt = System.currentTimeMillis();
		
		// The response travels both as message.obj and as a Serializable in the bundle under
		// NetResponseDTO.CLASS_NAME.
		Message message = Message.obtain();
		message.obj = response;
		message.what = SyncAdapterHandlerThread.NETWORK_RESPONSE;
		final Bundle bundle = new Bundle();
		bundle.putSerializable(NetResponseDTO.CLASS_NAME, response);
		message.setData(bundle);

		// After release clears thread, responses are dropped without notice.
		if (thread != null) {
			try {
				thread.getMessenger().send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static NetResponseDTO buildFailureResponse(final NetRequestDTO payload, final int errorType, final String reason) {
		NetResponseDTO response = new NetResponseDTO();
		response.NetRequest = payload;
		// For an HTTP GET the failure response carries RequestString as SuggestedFileName.
		if (payload.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_HTTP_GET) {
			response.SuggestedFileName = payload.RequestString;
		}
		final FailureResponseDTO error = new FailureResponseDTO();
		error.type = errorType;
		error.message = reason;
		// getBytes with no argument encodes the JSON in the platform default charset.
		response.Error = JSONUtils.toJson(error).getBytes();
		return response;
	}
	
	public final void release() {
		logger.log(TAG, "release()... ");
		// A task still inside doInBackground after this finds thread null; the resulting exception
		// is caught there and only resets IsProcessing.
		this.gateway.disconnect();
		this.connection.close();
		this.thread = null;
		this.cancelTasks();
	}

	@Override
	public String toString() {
		return "NetRequestGateway [mBackgroundTasks=" + runningTasks + "]";
	}
	
	final void cancelTasks() {
		// cancel(true) interrupts running tasks. AsyncTask does not call onPostExecute for
		// cancelled tasks, so the list is cleared here instead.
		if (runningTasks != null && runningTasks.size() > 0) {
			for (AsyncTask task : runningTasks) {
				if (task != null) {
					task.cancel(true);
				}
			}
			synchronized (lock) {
				runningTasks.clear();
				lock.notifyAll();
			}
		}
	}

	final void setTransceiver(final IPubSubTransceiver transceiver) {
		this.connection.setTransceiver(transceiver);
	}

	final void configureSsl(final IGenericList<String> protocols, String certificate) {
		// Entries "https" set the HTTP certificate file, and "ssl" or "tls" set the MQTT SSL
		// factory, both from the same certificate string. Other entries are ignored.
		for (String proto : protocols) {
			if (proto.equalsIgnoreCase("https")) {
				this.gateway.setCustomSSLCertificateFile(certificate);
			}
			if (proto.equalsIgnoreCase("ssl") || proto.equalsIgnoreCase("tls")) {
				this.connection.useCustomSslFactory(certificate);
			}
		}
	}
	
	final boolean shouldSendViaMqtt(final NetRequestDTO payload) {
		// MQTT is used only for NETWORK_OPERATION_MQTT with network available, and only when the
		// request type is the MQTT connect request or the connection is down.
		return payload.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_MQTT && thread.isNetworkAvailable() &&
				(payload.RequestType.equals(MqttRequestDTO.CLASS_NAME + "/" + MqttRequestDTO.stringifyMqttMessageType(MqttMessageDTO.MESSAGE_TYPE_CONNECT)) || 
				!connection.isConnected());
	}
	
	static boolean isMqttOperation(final NetRequestDTO request) {
		return request.NetworkOperationType == NetRequestDTO.NETWORK_OPERATION_MQTT;
	}

	final boolean isMqttConnected() {
		// Reports isServing, not isConnected, which shouldSendViaMqtt uses.
		return connection.isServing();
	}
	
	public final void setTlsKeys(final byte[] defaultKeyBytes, final byte[] keyBytes) {
		this.tlsKeys.put("tls_default_key", defaultKeyBytes);
		this.tlsKeys.put("tls_current_key", keyBytes);

		// The HTTP gateway gets the current key, while the MQTT connection gets the default key as
		// its certificate.
		this.gateway.setTlsKey(keyBytes);
		this.connection.setCertificate(defaultKeyBytes);
	}

	private static final class NetRequestTask extends AsyncTask<NetRequestDTO, Void, Void> {
		/**
		 * The task holds its gateway weakly; onPostExecute skips cleanup when the gateway has been
		 * collected.
		 */
		private WeakReference<NetRequestGateway> ownerRef;
		NetRequestTask(NetRequestGateway controller) {
			this.ownerRef = new WeakReference<NetRequestGateway>(controller);
		}

		@Override
		protected Void doInBackground(NetRequestDTO... params) {
			final NetRequestDTO request = params[0];

			// assign a unique name to the thread
			Thread.currentThread().setName("BG_THREAD__" + request.RequestType + "__" + request.ContainedObjectUniqueId);
			try {
				NetResponseDTO response;
				final NetRequestGateway owner = ownerRef.get();

				// Checked again because time can pass between dispatch and execution, especially
				// on the serial executor.
				if (owner.thread.isNetworkAvailable()) { // double check
					if (owner.thread.getNetRequestQueue().areQueuesPaused()) {
						// While the queues are paused, the request is not sent and ends as failure
						// type ERROR_TYPE_INTERNAL with the message "silent".
						response = buildFailureResponse(request, FailureResponseDTO.ERROR_TYPE_INTERNAL, "silent");
					} else {
						HttpHeaderBuilder builder = owner.thread.getHttpHeaderBuilder();
						builder.build(request);
						final IGenericList<HttpHeaderDTO> headers = builder.getCachedHeaders();
						// build runs in every case, but a caller-supplied header list is kept; the
						// builder's cached headers are used only when the request has none.
						if (request.RequestHttpHeaderList == null) {
							request.RequestHttpHeaderList = headers;
						}
						// An empty or missing header list ends as the same silent
						// ERROR_TYPE_INTERNAL failure as paused queues.
						if (request.RequestHttpHeaderList != null && request.RequestHttpHeaderList.size() > 0) {
							request.EncryptWith = owner.tlsKeys.get("tls_current_key");
							response = owner.gateway.serveRequest(request);
						} else {
							response = buildFailureResponse(request, FailureResponseDTO.ERROR_TYPE_INTERNAL, "silent");
						}
					}
				} else {
					response = buildFailureResponse(request, FailureResponseDTO.ERROR_TYPE_NO_NETWORK, "No network found!");
				}

				owner.deliverResponse(response);
			} catch (Exception e) {
				// When an exception occurs, no response is delivered; only IsProcessing is reset.
				request.IsProcessing = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			final NetRequestGateway owner = ownerRef.get();
			if (owner != null && owner.runningTasks != null) {
				synchronized (owner.lock) {
					// onPostExecute runs on the main thread, so this removal is not on the
					// background thread.
					owner.runningTasks.remove(NetRequestTask.this);
					owner.lock.notifyAll();
				}
			}
		}
	}

}
