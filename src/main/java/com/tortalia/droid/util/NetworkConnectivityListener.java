package com.tortalia.droid.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the connectivity broadcasts between startListening and stopListening, and on each one
 * sends every registered handler a message with the what code it was registered with. The handler
 * then asks isNetworkAvailable and getConnectedNetworkType for the new state.
 */
public class NetworkConnectivityListener {

	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private boolean mListening;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mListening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					Handler handler = entry.getKey();
					handler.sendMessage(handler.obtainMessage(entry.getValue()));
				}
			}
		}
	};

	public synchronized void startListening(Context context) {
		if (mListening) {
			return;
		}
		mContext = context;
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mListening = true;
	}

	public synchronized void stopListening() {
		if (!mListening) {
			return;
		}
		mContext.unregisterReceiver(mReceiver);
		mContext = null;
		mListening = false;
	}

	public void registerHandler(Handler handler, int what) {
		synchronized (mHandlers) {
			mHandlers.put(handler, what);
		}
	}

	public void unregisterHandler(Handler handler) {
		synchronized (mHandlers) {
			mHandlers.remove(handler);
		}
	}

	/**
	 * True when the active network is connected. False before startListening.
	 */
	@SuppressWarnings("deprecation")
	public boolean isNetworkAvailable() {
		NetworkInfo info = activeNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network says it reaches the internet (NET_CAPABILITY_INTERNET).
	 */
	public boolean isInternetAvailable() {
		if (mConnectivityManager == null) {
			return false;
		}
		Network network = mConnectivityManager.getActiveNetwork();
		if (network == null) {
			return false;
		}
		NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	/**
	 * ConnectivityManager.TYPE_WIFI, TYPE_MOBILE and so on, or -1 when no network is connected.
	 */
	@SuppressWarnings("deprecation")
	public int getConnectedNetworkType() {
		NetworkInfo info = activeNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	@SuppressWarnings("deprecation")
	private NetworkInfo activeNetworkInfo() {
		return mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
	}
}
