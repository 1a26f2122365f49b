/*
 * Runs the sync layer on its own looper thread: the constructor starts the thread, and
 * onLooperPrepared builds the handler, request gateway, SQLite accessor, request queue, polling
 * pool, gateway lookup and connectivity listener, then announces readiness. Queued requests,
 * removal queries, responses and connectivity changes arrive as Messages and are dispatched in
 * handleMessage; responses end in notifyNetResponse, which routes them to the SyncGateway named by
 * the request. release tears the components down and is invoked by quit and quitSafely; after it,
 * handleMessage ignores every message.
 */
package com.tortalia.droid.sync;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.droid.storage.SqliteConnector;
import com.tortalia.droid.util.NetworkConnectivityListener;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.RemoveNetRequestByQueryDTO;
import com.tortalia.mobile.sync.events.NetworkAvailabilityEvent;
import com.tortalia.mobile.sync.events.SyncAdapterReadyToUseEvent;

public class SyncAdapterHandlerThread extends HandlerThread implements
		Handler.Callback, ISyncAdapter {

	/**
	 * Message.what codes dispatched by handleMessage; NETWORK_CONNECTIVITY is also handed to the
	 * connectivity listener through registerHandler.
	 */
	public static final int NETWORK_REQUEST = 1;
	public static final int NETWORK_RESPONSE = 2;
	public static final int NETWORK_CONNECTIVITY = 3;
	public static final int REMOVE_NETWORK_REQUEST = 4;

	private Context context;
	private ISqliteAccessor sqliteAccessor;
	private NetworkConnectivityListener connectivityListener;
	private HttpHeaderBuilder httpHeaderBuilder;
	private NetRequestGateway transport;
	private PeriodicPollingPool pollingPool;
	private NetRequestQueue netRequestQueue;
	private SyncGatewayLookup gatewayLookup;
	private IPubSubTransceiver pubSubTransceiver;
	private ISyncAdapterLoadCallback callback;

	private Handler handler;
	private Messenger messenger;

	public SyncAdapterHandlerThread(final Context yourAndroidApplicationContext,
                                    final HttpHeaderBuilder httpHeaderBuilder, final ISyncAdapterLoadCallback callback,
                                    final IPubSubTransceiver pubSubTransceiver) {
		super("SyncAdapter");

		context = yourAndroidApplicationContext;
		this.httpHeaderBuilder = httpHeaderBuilder;
		this.callback = callback;
		this.pubSubTransceiver = pubSubTransceiver;
		// Starting here means onLooperPrepared runs on the new thread soon after construction;
		// until it does, handler, messenger and the other components are still null.
		start();
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// The handler is created first because the connectivity registration below and the
		// message-posting methods all use it.
		handler = new Handler(getLooper(), this);
		messenger = new Messenger(handler);

		transport = new NetRequestGateway(this);
		sqliteAccessor = new SqliteConnector(context);
		netRequestQueue = new NetRequestQueue(transport, sqliteAccessor);
		pollingPool = new PeriodicPollingPool();
		gatewayLookup = new SyncGatewayLookup(netRequestQueue, pollingPool);

		connectivityListener = new NetworkConnectivityListener();
		connectivityListener.startListening(context);
		connectivityListener.registerHandler(handler, NETWORK_CONNECTIVITY);

		// The factory must point at this adapter before any PollingHandler is built, since
		// PollingHandler takes its looper from the factory's sync adapter; readiness is then
		// signalled to the application, the optional callback and the event bus, in that order.
		IMobilePlatformFactory mobilePlatformFactory = MobilePlatformFactoryLocator
				.getMobilePlatformFactory();
		((MobilePlatformFactory) mobilePlatformFactory).setSyncAdapter(this);

		mobilePlatformFactory.getApplication()
				.notifySyncAdapterLoadingComplete(this);
		if (callback != null) {
			callback.onSyncAdapterLoaded(this);
		}

		mobilePlatformFactory.getEventBus().publish(
				new SyncAdapterReadyToUseEvent());
	}

	public Handler getHandler() {
		return handler;
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public void unregisterNetConnectivityListener() {
		if (connectivityListener != null) {
			connectivityListener.unregisterHandler(handler);
			connectivityListener.stopListening();
		}
	}

	@Override
	public boolean quit() {
		// release runs on the calling thread before the looper stops, so components are torn down
		// even though quit drops pending messages.
		release();
		return super.quit();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean quitSafely() {
		release();
		return super.quitSafely();
	}

	/**
	 * The connectivity listener is detached from the handler first, before the rest is torn down;
	 * nulling connectivityListener afterwards makes handleMessage return false for anything still
	 * queued.
	 */
	public void release() {
		unregisterNetConnectivityListener();
		if (pollingPool != null) {
			pollingPool.clearPool();
		}

		if (netRequestQueue != null) {
			netRequestQueue.release();
		}

		if (gatewayLookup != null) {
			gatewayLookup.release();
		}
		if (sqliteAccessor != null) {
			sqliteAccessor.closeSqliteDatabase();
			sqliteAccessor = null;
		}

		connectivityListener = null;
		httpHeaderBuilder = null;
		callback = null;
	}

	@Override
	public <T extends SyncGateway> T getSyncGateway(String delegateClassName) {
		return gatewayLookup.getSyncGateway(delegateClassName);
	}

	@Override
	public INetRequestQueue getNetRequestQueue() {
		return netRequestQueue;
	}

	@Override
	public IPeriodicPollingPool getPeriodicPollingPool() {
		return pollingPool;
	}

	@Override
	public void setHttpHeaderBuilder(HttpHeaderBuilder httpHeaderBuilder) {
		this.httpHeaderBuilder = httpHeaderBuilder;
	}

	@Override
	public HttpHeaderBuilder getHttpHeaderBuilder() {
		return this.httpHeaderBuilder;
	}

	@Override
	public void setPubSubTransceiver(IPubSubTransceiver pubSubTransceiver) {
		this.pubSubTransceiver = pubSubTransceiver;
		netRequestQueue.registerTransceiver(pubSubTransceiver);
	}

	@Override
	public boolean isNetworkAvailable() {
		// True only when the listener exists and reports both a network and internet access; the
		// connectivity message handler checks network availability alone.
		return connectivityListener != null
				&& connectivityListener.isNetworkAvailable()
				&& connectivityListener.isInternetAvailable();
	}

	@Override
	public int getConnectedNetworkType() {
		// Valid only between onLooperPrepared and release, while connectivityListener is non-null.
		return connectivityListener.getConnectedNetworkType();
	}

	@Override
	public IPubSubTransceiver getPubSubTransceiver() {
		return this.pubSubTransceiver;
	}

	@Override
	public void setCallback(ISyncAdapterLoadCallback callback) {
		this.callback = callback;
	}

	@Override
	public void setCustomSslCertificateTo(IGenericList<String> protocols,
			String certificateAsset, String customX509Certificate) {
		netRequestQueue.configureSsl(protocols, certificateAsset);
	}

	@Override
	public void setTlsKeys(final byte[] clientCertificate, final byte[] clientKey) {
		transport.setTlsKeys(clientCertificate, clientKey);
	}

	@Override
	public ISyncAdapterLoadCallback getCallback() {
		return callback;
	}

	@Override
	public void downloadApplication() {
		try {
			MobileBuildInfo buildInfo = (MobileBuildInfo) PlatformFactoryLocator
					.getPlatformFactory().getBuildInfo();
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(buildInfo.appPublishedStoreUrl));
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from an application context; if no
			// app can handle the store URL, a short toast is shown instead.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(context, "Could not open Play store.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void fireNetRequest(NetRequestDTO netRequestDTO) {
		// serve mode SERVE_MODE_IMMEDIATE dispatches directly instead of going through the handler
		if (netRequestDTO.ServeMode == NetRequestDTO.SERVE_MODE_IMMEDIATE) {
			// The immediate path runs on the caller's thread and skips the queue entirely.
			transport.dispatchRequest(netRequestDTO);
		} else {
			// Other modes are handed to this thread's looper; the DTO goes both in obj and in a
			// Bundle under CLASS_NAME, and handleMessage reads only the Bundle copy. handler must
			// exist, so this relies on onLooperPrepared having run.
			Message msg = Message.obtain();
			msg.obj = netRequestDTO;
			msg.what = NETWORK_REQUEST;
			Bundle netRequestBundle = new Bundle();
			netRequestBundle.putSerializable(NetRequestDTO.CLASS_NAME,
					netRequestDTO);
			msg.setData(netRequestBundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void removeNetRequestByQuery(
			RemoveNetRequestByQueryDTO removeNetRequestByQueryDTO) {
		// Removal goes through the looper like queued requests, so it is applied after any
		// NETWORK_REQUEST messages sent earlier.
		Message msg = Message.obtain();
		msg.obj = removeNetRequestByQueryDTO;
		msg.what = REMOVE_NETWORK_REQUEST;
		Bundle netRequestBundle = new Bundle();
		netRequestBundle.putSerializable(RemoveNetRequestByQueryDTO.CLASS_NAME,
				removeNetRequestByQueryDTO);
		msg.setData(netRequestBundle);
		handler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// After release connectivityListener is null and every message is reported unhandled.
		if (connectivityListener == null) {
			return false;
		}
		switch (msg.what) {
		case NETWORK_REQUEST: {
			NetRequestDTO netRequestDTO = (NetRequestDTO) msg.getData()
					.getSerializable(NetRequestDTO.CLASS_NAME);
			netRequestQueue.addNetRequest(netRequestDTO);
			break;
		}
		case NETWORK_RESPONSE: {
			notifyNetResponse((NetResponseDTO) msg.getData().getSerializable(
					NetResponseDTO.CLASS_NAME));
			break;
		}
		case NETWORK_CONNECTIVITY: {
			String connectionStatus;
			int networkConnectivityStatus;
			int connectedNetworkType;
			// status REACHABLE or NOT_REACHABLE
			if (connectivityListener.isNetworkAvailable()) {
				connectionStatus = "Reachable";
				networkConnectivityStatus = NetworkAvailabilityEvent.REACHABLE;
				connectedNetworkType = connectivityListener
						.getConnectedNetworkType();
				// Regaining the network triggers processing of the queued requests before the
				// event is published.
				netRequestQueue.processQueues();
			} else {
				networkConnectivityStatus = NetworkAvailabilityEvent.NOT_REACHABLE;
				connectionStatus = "Unreachable";
				// TYPE_NONE marks "no connected network type" in the published event.
				connectedNetworkType = NetworkAvailabilityEvent.TYPE_NONE;
				// A failure while clearing the queue's processing flags is printed and swallowed
				// so the NOT_REACHABLE event below is still published.
				try {
					netRequestQueue.clearProcessingFlags();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator
					.getMobilePlatformFactory();
			// Subscribers receive a status code, a readable label and a network type, e.g.
			// REACHABLE, "Reachable" and the listener's type, or NOT_REACHABLE, "Unreachable" and
			// TYPE_NONE.
			platformFactory.getEventBus().publish(new NetworkAvailabilityEvent(
					networkConnectivityStatus, connectionStatus,
					connectedNetworkType));
			break;
		}
		case REMOVE_NETWORK_REQUEST: {
			RemoveNetRequestByQueryDTO removeNetRequestByQueryDTO = (RemoveNetRequestByQueryDTO) msg
					.getData().getSerializable(
							RemoveNetRequestByQueryDTO.CLASS_NAME);
			netRequestQueue.removeNetRequestByQuery(removeNetRequestByQueryDTO);
			break;
		}
		}
		return true;
	}

	@Override
	public void notifyNetResponse(NetResponseDTO netResponse) {
		if (netResponse == null) {
			return;
		}

		// Responses whose DelegateClassName does not resolve to a gateway are dropped silently, as
		// are null responses.
		String delegateClassName = netResponse.NetRequest.DelegateClassName;
		SyncGateway syncGateway = gatewayLookup
				.getSyncGateway(delegateClassName);
		if (syncGateway == null) {
			return;
		}

		// The two timestamps bracket the gateway callback, so receivedResponseProcessedAt minus
		// receivedResponseAt is the time the gateway spent; e.g. 1000 and 1040 mean 40 ms.
		netResponse.NetRequest.Stats.receivedResponseAt = System
				.currentTimeMillis();
		// A non-null Error selects onFailure regardless of any other response content.
		if (netResponse.Error != null) {
			syncGateway.onFailure(netResponse);
		} else {
			syncGateway.onSuccess(netResponse);
		}

		netResponse.NetRequest.Stats.receivedResponseProcessedAt = System
				.currentTimeMillis();
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}

	@Override
	public String stringify() {
		return toString();
	}
}
