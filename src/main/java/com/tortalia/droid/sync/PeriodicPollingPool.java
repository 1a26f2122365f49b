/*
 * Keeps one PollingHandler per distinct RequestType and starts, stops or restarts their timers as
 * a group. addToPool either restarts the handler already registered for the request's RequestType
 * or creates, stores and starts a new one. startPolling and stopPolling fan out to every stored
 * handler, with pollingStarted guarding only against repeated startPolling calls.
 */
package com.tortalia.droid.sync;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.IPollingRequestHost;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class PeriodicPollingPool implements IPeriodicPollingPool {

	private IGenericMap<NetRequestDTO, PollingHandler> pollingHandlers;
	private boolean pollingStarted;

	public PeriodicPollingPool() {
		pollingHandlers = PlatformFactoryLocator.getPlatformFactory().newMap();
	}

	@Override
	public void addToPool(NetRequestDTO netRequest,
			IPollingRequestHost pollingRequestHost) {
		PollingHandler pollingHandler = null;
		for (NetRequestDTO netRequestDTO : pollingHandlers.getKeys()) {
			// Matching is by RequestType, not by the key itself; on a match the handler keeps its
			// original request and host, and the new netRequest and pollingRequestHost are not
			// stored.
			if(netRequestDTO.RequestType.equals(netRequest.RequestType)) {
				pollingHandler = pollingHandlers.get(netRequestDTO);
				break;
			}
		}
		if (pollingHandler != null) {
			// Stopping first is required because PollingHandler.startPolling returns early while
			// polling; the pair removes the pending trigger and schedules the next one a full
			// interval from now.
			pollingHandler.stopPolling();
			pollingHandler.startPolling();
			return;
		}
		
		pollingHandler = new PollingHandler(netRequest,
				pollingRequestHost);
		pollingHandlers.put(netRequest, pollingHandler);
		pollingHandler.startPolling();
	}

	@Override
	public void removeFromPool(NetRequestDTO netRequest) {
		// Removal goes by map key, unlike the RequestType match in addToPool.
		PollingHandler entry = pollingHandlers.get(netRequest);
		if (entry != null)
			entry.stopPolling();

		pollingHandlers.remove(netRequest);
	}

	@Override
	public void clearPool() {
		// Handlers are stopped before clearing so their pending Runnables are removed from the
		// looper rather than left firing for requests no longer in the map.
		stopPolling();
		pollingHandlers.clear();
	}

	@Override
	public void startPolling() {
		if (pollingStarted)
			return;

		pollingStarted = true;
		for (NetRequestDTO netRequestDTO : pollingHandlers.getKeys()) {
			pollingHandlers.get(netRequestDTO).startPolling();
		}
	}

	@Override
	public void stopPolling() {
		pollingStarted = false;

		for (NetRequestDTO netRequestDTO : pollingHandlers.getKeys()) {
			pollingHandlers.get(netRequestDTO).stopPolling();
		}
	}

	@Override
	public String toString() {
		return "PeriodicPollingPool [mPollingJobsMap=" + pollingHandlers
				+ ", mIsPollingStarted=" + pollingStarted + "]";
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
