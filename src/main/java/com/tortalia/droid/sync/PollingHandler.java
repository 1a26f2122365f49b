/*
 * Repeatedly asks an IPollingRequestHost to poll one NetRequestDTO at a fixed interval, using a
 * Handler on the looper of the platform's sync adapter thread. startPolling sets the polling flag
 * and schedules pollingRunnable after one interval; each run calls onPollingTrigger and
 * reschedules itself. stopPolling clears the flag and removes the pending run.
 */
package com.tortalia.droid.sync;

import android.os.Handler;

import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.IPollingRequestHost;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class PollingHandler extends VanilaObject {
	private static final long serialVersionUID = -8712700950990542439L;

	private long pollingIntervalMillis;
	private boolean polling;
	private IPollingRequestHost requestHost;
	private NetRequestDTO netRequest;
	private Handler handler;

	public PollingHandler(NetRequestDTO netRequestDTO,
			IPollingRequestHost pollingRequestHost) {
		this.netRequest = netRequestDTO;
		this.requestHost = pollingRequestHost;
		this.pollingIntervalMillis = netRequestDTO.PollingIntervalInMillis;
		// Requires the platform's sync adapter to be a SyncAdapterHandlerThread; otherwise the
		// cast throws.
		SyncAdapterHandlerThread handlerThread = (SyncAdapterHandlerThread) MobilePlatformFactoryLocator
				.getMobilePlatformFactory().getSyncAdapter();
		this.handler = new Handler(handlerThread.getLooper());
	}

	public void startPolling() {
		if (polling)
			return;

		polling = true;
		handler.postDelayed(pollingRunnable, pollingIntervalMillis);
	}

	public void stopPolling() {
		this.polling = false;
		this.handler.removeCallbacks(pollingRunnable);
	}

	private Runnable pollingRunnable = new Runnable() {
		@Override
		public final void run() {
			// A run that was already dequeued when stopPolling was called sees the cleared flag
			// and returns without rescheduling.
			if (!polling) {
				return;
			}

			requestHost.onPollingTrigger(netRequest);
			// The next trigger is timed from the end of this run; with a 5000 ms interval,
			// triggers come about 5000 ms apart plus the time onPollingTrigger takes.
			handler.postDelayed(this, pollingIntervalMillis);
		}
	};

	@Override
	public String toString() {
		return "PollingHandler [mPollingInterval=" + pollingIntervalMillis
				+ ", mPollingOn=" + polling + ", mPollingRequestHost="
				+ requestHost + ", mNetRequestDTO=" + netRequest + "]";
	}
}
