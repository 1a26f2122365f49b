package com.tortalia.droid.sync;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

import java.net.SocketTimeoutException;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Maps Paho MqttException reason codes to recovery on the owning MqttSyncConnection: reconnect,
 * fail only the request, or fail the request and flush the request queues.
 */
final class MqttErrorHandler {
	private MqttSyncConnection controller;

	private static boolean isDebugBuild3 () {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory()
				.getBuildInfo().isDebugBuild();
	}

	MqttErrorHandler(final MqttSyncConnection controller) {
		this.controller = controller;
	}

	// dispatches on the MQTT reason code; unknown codes are ignored
	final void handleError(MqttException e, NetRequestDTO request) {
		// Each handler below branches only on the codes grouped here. A code added to a group
		// without a matching branch does nothing there, except in the fatal and low-grade groups,
		// whose shared tail still runs.
		switch (e.getReasonCode()) {
		case 2:
		case 3:
		case 32000:
		case 32100:
		case 32101:
		case 32102:
		case 32103:
		case 32104:
		case 32109:
		case 32110:
		case 32111:
			onRetryableException(e, request);
			break;
		case 4:
		case 5:
		case 32001:
			onFatalException(e, request);
			break;
		case 0:
		case 6:
		case 32002:
		case 32107:
		case 32201:
		case 32202:
		case 32203:
			onAbortableException(e, request);
			break;
		case 128:
			onSubscriptionFailure(e, request);
			break;
		case 1:
		case 32105:
		case 32106:
		case 32108:
			onLowGradeException(e, request);
			break;
		default:
			break;
		}
	}

	private void onRetryableException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();

		// Only the invalid-client-id case checks the retry limit, and the check is strictly
		// greater. With RetryLimitOnFailure 3, failure counts 0 to 3 retry and count 4 aborts. A
		// null request always retries.
		if (reasonCode == 2) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onServerErrorInvalidClientId");
			e.printStackTrace();
			// if retry limit exceeded, then abort
			if (request != null && request.FailureCount > request.RetryLimitOnFailure) {
				controller.notifyFailure(e, request, 1);
				return;
			}
			retryConnect(e, request);
		} else if (reasonCode == 3) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onBrokerUnavailable");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == 32000) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientTimeOut");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == 32103) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onServerConnectError");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == 32104) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientNotConnected");
			e.printStackTrace();
			scheduleReconnect(e, request);
		} else if (reasonCode == 32109) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientConnectionLostUnexpectedly");
			e.printStackTrace();
			scheduleReconnect(e, request);
		} else if (reasonCode == 32110) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientConnectInProgress");
			e.printStackTrace();
			// A connect is already running, so pending connect tokens are dropped and no new
			// attempt starts. The request is not failed here.
			controller.discardAllConnectTokens();
		} else if (reasonCode == 32100) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientAlreadyConnected");
			e.printStackTrace();
			if (request != null) {
				// The client is already connected, so the request is answered with a simulated
				// response instead of a failure.
				controller.notifySimulatedResponse(request);
			}
		} else if (reasonCode == 32101) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientAlreadyDisconnected");
			e.printStackTrace();
			controller.discardAllConnectTokens();
		} else if (reasonCode == 32102) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientDisconnectInProgress");
			e.printStackTrace();
			controller.discardAllConnectTokens();
		} else if (reasonCode == 32111) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientClosed");
			e.printStackTrace();
			// Reconnect starts at once. scheduleReconnect then still resets the state to 0 and
			// fails a non-null request.
			controller.reconnect();
			scheduleReconnect(e, request);
		}
	}

	private void onFatalException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();

		if (reasonCode == 5) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onServerErrorAuthorizationFailed");
		} else if (reasonCode == 4) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onServerErrorAuthenticationFailed");
		}  else if (reasonCode == 32001) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientInternalErrorNoMessageIdsAvailable");
			e.printStackTrace();
			// Only the request fails here and the connection state is left as it is, unlike the
			// authentication and authorization codes below.
			failRequest(e, request);
			return;
		}

		// Reached only for codes 4 and 5.
		controller.setConnectState(0);
		controller.notifyFailure(e, request, 1);
	}

	private void onAbortableException(final MqttException e, final NetRequestDTO request) {
		final int  reasonCode = e.getReasonCode();
		if (reasonCode == 0) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientException");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == 6) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onUnexpectedError");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == 32002) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientWriteTimeOut");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == 32107) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onClientDisconnectProhibited");
			e.printStackTrace();
			failRequest(e, request);
		} else if (reasonCode == 32201) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onTokenInUse");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == 32202) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onMaxInflightReached");
			e.printStackTrace();
			failRequest(e, request);
		} else if (reasonCode == 32203) {
			if (isDebugBuild3()) System.out.println("MqttDebug : onOfflineBufferFull");
			e.printStackTrace();
			failRequest(e, request);
		}
	}

	private void failAndFlushQueues(final MqttException e, final NetRequestDTO request) {
		// A socket timeout behind the error also clears the request cache before the failure is
		// reported.
		if (e.getCause() instanceof SocketTimeoutException) { // slow network
			controller.clearRequestCache();
		}
		// The failure is reported before processQueues runs, so the flush sees this request
		// already failed.
		controller.notifyFailure(e, request, 5);
		// flush queues forcibly
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getNetRequestQueue().processQueues();
	}

	private void onSubscriptionFailure(final MqttException e, final NetRequestDTO request) {
		if (isDebugBuild3()) System.out.println("MqttDebug : onServerErrorSubscribeFailed");
		e.printStackTrace();
		controller.notifyFailure(e, request, 3);
	}

	private void onLowGradeException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();
		if (reasonCode == 1) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onServerErrorInvalidProtocolVersion");
		} else if (reasonCode == 32108) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onProtocolErrorInvalidMessage");
		} else if (reasonCode == 32106) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onSSLConfigError");
		} else if (reasonCode == 32105) {
			e.printStackTrace();
			if (isDebugBuild3()) System.out.println("MqttDebug : onSSLSocketFactoryMismatch");
		}

		// Every low-grade code, including any without a branch above, sets the state to -1 and
		// fails the request.
		controller.setConnectState(-1);
		failRequest(e, request);
	}

	private void retryConnect(final MqttException e, final NetRequestDTO request) {
		// If the error arrives while connected, the request fails and the session is disconnected.
		// No reconnect is scheduled from this path.
		if (controller.isConnected()) {
			controller.setConnectState(5);
			if (request != null) {
				failRequest(e, request);
			}
			controller.disconnect();
			return;
		}
		scheduleReconnect(e, request);
	}

	private void scheduleReconnect(final MqttException e, final NetRequestDTO request) {
		controller.setConnectState(0);
		// Without a request only the state is reset. The transceiver's onReconnect runs only when
		// there was a request to fail.
		if (request != null) {
			failRequest(e, request);
			controller.getTransceiver().onReconnect();
		}
	}

	private void failRequest(final MqttException e, final NetRequestDTO request) {
		controller.notifyFailure(e, request, 5);
	}
}
