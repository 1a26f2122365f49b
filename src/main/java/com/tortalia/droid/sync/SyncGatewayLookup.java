/*
 * Resolves SyncGateway instances by class or class name and keeps one instance per class. Missing
 * instances are built reflectively with the shared NetRequestQueue and PeriodicPollingPool,
 * cached, and reused on later lookups until release clears the cache.
 */
package com.tortalia.droid.sync;

import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.sync.SyncGateway;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class SyncGatewayLookup extends VanilaObject {
	private static final long serialVersionUID = -2608691038259625949L;

	private HashMap<Class<? extends SyncGateway>, SyncGateway> gatewayCache;
	private NetRequestQueue netRequestQueue;
	private PeriodicPollingPool pollingPool;

	public SyncGatewayLookup(NetRequestQueue netRequestQueue,
			PeriodicPollingPool pollingPool) {
		this.netRequestQueue = netRequestQueue;
		this.pollingPool = pollingPool;
		gatewayCache = new HashMap<Class<? extends SyncGateway>, SyncGateway>();
	}

	public <T extends SyncGateway> T getSyncGateway(String delegateClassName) {
		T syncGateway = null;
		try {
			// An unknown class name prints the ClassNotFoundException and yields null.
			syncGateway = getSyncGateway((Class<T>) Class
					.forName(delegateClassName));
		} catch (ClassNotFoundException cnfEx) {
			cnfEx.printStackTrace();
		}

		return syncGateway;
	}

	public <T extends SyncGateway> T getSyncGateway(
			Class<? extends SyncGateway> gatewayClass) {
		try {
			if (gatewayCache.containsKey(gatewayClass)) {
				return (T) gatewayClass.cast(gatewayCache.get(gatewayClass));
			}

			// Uses the first entry of getDeclaredConstructors with the arguments (netRequestQueue,
			// pollingPool); any exception, such as a mismatched signature or a throwing
			// constructor, is printed and returns null without caching, so the next lookup tries
			// again.
			@SuppressWarnings("unchecked")
			Constructor<T>[] constructors = (Constructor<T>[]) gatewayClass
					.getDeclaredConstructors();
			if (constructors.length > 0) {
				T syncGateway = constructors[0].newInstance(netRequestQueue,
						pollingPool);
				gatewayCache.put(gatewayClass, syncGateway);
				return syncGateway;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keys by the gateway's runtime class, replacing any cached instance of that class.
	 */
	public <T extends SyncGateway> void addSyncGateway(T gateway) {
		gatewayCache.put(gateway.getClass(), gateway);
	}

	@Override
	public String toString() {
		return "SyncGatewayLookup [mSyncGatewayCache=" + gatewayCache + "]";
	}

	public void release() {
		gatewayCache.clear();
	}
}
