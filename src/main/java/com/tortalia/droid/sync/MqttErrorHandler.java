/*
 * Turns an MqttException raised for an optional NetRequestDTO into recovery steps on the owning
 * MqttSyncConnection. handleError sorts Paho reason codes into retryable, fatal, abortable,
 * subscription and low-grade groups. Each group's handler then picks an action per code:
 * reconnect, discard connect tokens, report a failure with a FailureResponseDTO error type, or
 * change the connection's connect state. Failures are reported through controller.notifyFailure,
 * and every handled code prints its stack trace, plus a stdout trace line in debug builds.
 */
package com.tortalia.droid.sync;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

import java.net.SocketTimeoutException;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Holds only the connection it reports to, which is set once in the constructor.
 */
final class MqttErrorHandler {
	private MqttSyncConnection controller;

	/**
	 * Resolved through the platform factory locator on each call, so it follows the current
	 * factory; it only gates the stdout trace lines.
	 */
	private static boolean isDebugBuild () {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory()
				.getBuildInfo().isDebugBuild();
	}

	MqttErrorHandler(final MqttSyncConnection controller) {
		this.controller = controller;
	}

	// dispatches on the MQTT reason code; unknown codes are ignored
	final void handleError(MqttException e, NetRequestDTO request) {
		// The codes in each case group must match the codes its handler's if-chain tests, or the
		// handler does nothing specific for them. For example, REASON_CODE_CLIENT_CLOSED goes to
		// onRetryableException, which calls reconnect and then scheduleReconnect.
		switch (e.getReasonCode()) {
		case MqttException.REASON_CODE_INVALID_CLIENT_ID:
		case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
		case MqttException.REASON_CODE_CLIENT_TIMEOUT:
		case MqttException.REASON_CODE_CLIENT_CONNECTED:
		case MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED:
		case MqttException.REASON_CODE_CLIENT_DISCONNECTING:
		case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
		case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
		case MqttException.REASON_CODE_CONNECTION_LOST:
		case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
		case MqttException.REASON_CODE_CLIENT_CLOSED:
			onRetryableException(e, request);
			break;
		case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
		case MqttException.REASON_CODE_NOT_AUTHORIZED:
		case MqttException.REASON_CODE_NO_MESSAGE_IDS_AVAILABLE:
			onFatalException(e, request);
			break;
		case MqttException.REASON_CODE_CLIENT_EXCEPTION:
		case MqttException.REASON_CODE_UNEXPECTED_ERROR:
		case MqttException.REASON_CODE_WRITE_TIMEOUT:
		case MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED:
		case MqttException.REASON_CODE_TOKEN_INUSE:
		case MqttException.REASON_CODE_MAX_INFLIGHT:
		case MqttException.REASON_CODE_DISCONNECTED_BUFFER_FULL:
			onAbortableException(e, request);
			break;
		case MqttException.REASON_CODE_SUBSCRIBE_FAILED:
			onSubscriptionFailure(e, request);
			break;
		case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION:
		case MqttException.REASON_CODE_SOCKET_FACTORY_MISMATCH:
		case MqttException.REASON_CODE_SSL_CONFIG_ERROR:
		case MqttException.REASON_CODE_INVALID_MESSAGE:
			onLowGradeException(e, request);
			break;
		default:
			break;
		}
	}

	private void onRetryableException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();

		// Invalid client id is the only retryable code with a retry cap, and a null request always
		// retries. With RetryLimitOnFailure 3, a request whose FailureCount is 3 is still retried,
		// and at 4 it is reported as ERROR_TYPE_AUTH_FAILURE.
		if (reasonCode == MqttException.REASON_CODE_INVALID_CLIENT_ID) {
			if (isDebugBuild()) System.out.println("MqttDebug : onServerErrorInvalidClientId");
			e.printStackTrace();
			// if retry limit exceeded, then abort
			if (request != null && request.FailureCount > request.RetryLimitOnFailure) {
				controller.notifyFailure(e, request, FailureResponseDTO.ERROR_TYPE_AUTH_FAILURE);
				return;
			}
			retryConnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_BROKER_UNAVAILABLE) {
			if (isDebugBuild()) System.out.println("MqttDebug : onBrokerUnavailable");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_TIMEOUT) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientTimeOut");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_SERVER_CONNECT_ERROR) {
			if (isDebugBuild()) System.out.println("MqttDebug : onServerConnectError");
			e.printStackTrace();
			retryConnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_NOT_CONNECTED) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientNotConnected");
			e.printStackTrace();
			// Not-connected and connection-lost skip retryConnect's isConnected check and go
			// straight to scheduling a reconnect.
			scheduleReconnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_CONNECTION_LOST) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientConnectionLostUnexpectedly");
			e.printStackTrace();
			scheduleReconnect(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientConnectInProgress");
			e.printStackTrace();
			// Connect-in-progress, already-disconnected and disconnecting only drop pending
			// connect tokens; the request is neither failed nor retried.
			controller.discardAllConnectTokens();
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_CONNECTED) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientAlreadyConnected");
			e.printStackTrace();
			// When the client is already connected, the request, if any, gets a simulated response
			// from the connection instead of a failure.
			if (request != null) {
				controller.notifySimulatedResponse(request);
			}
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_ALREADY_DISCONNECTED) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientAlreadyDisconnected");
			e.printStackTrace();
			controller.discardAllConnectTokens();
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_DISCONNECTING) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientDisconnectInProgress");
			e.printStackTrace();
			controller.discardAllConnectTokens();
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_CLOSED) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientClosed");
			e.printStackTrace();
			// reconnect is asked of the connection first. scheduleReconnect then sets state 0 and,
			// when a request exists, fails it and calls the transceiver's onReconnect.
			controller.reconnect();
			scheduleReconnect(e, request);
		}
	}

	private void onFatalException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();

		// Both auth codes fall through to the shared tail below. The message-id code returns
		// early, so it fails only the request and leaves the connect state untouched.
		if (reasonCode == MqttException.REASON_CODE_NOT_AUTHORIZED) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onServerErrorAuthorizationFailed");
		} else if (reasonCode == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onServerErrorAuthenticationFailed");
		}  else if (reasonCode == MqttException.REASON_CODE_NO_MESSAGE_IDS_AVAILABLE) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientInternalErrorNoMessageIdsAvailable");
			e.printStackTrace();
			failRequest(e, request);
			return;
		}

		// Reached only for REASON_CODE_FAILED_AUTHENTICATION and REASON_CODE_NOT_AUTHORIZED.
		controller.setConnectState(0);
		controller.notifyFailure(e, request, FailureResponseDTO.ERROR_TYPE_AUTH_FAILURE);
	}

	private void onAbortableException(final MqttException e, final NetRequestDTO request) {
		final int  reasonCode = e.getReasonCode();
		// Client exception, unexpected error, write timeout and token-in-use go through
		// failAndFlushQueues. Disconnect-prohibited, max-inflight and buffer-full only fail the
		// request.
		if (reasonCode == MqttException.REASON_CODE_CLIENT_EXCEPTION) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientException");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_UNEXPECTED_ERROR) {
			if (isDebugBuild()) System.out.println("MqttDebug : onUnexpectedError");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_WRITE_TIMEOUT) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientWriteTimeOut");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_CLIENT_DISCONNECT_PROHIBITED) {
			if (isDebugBuild()) System.out.println("MqttDebug : onClientDisconnectProhibited");
			e.printStackTrace();
			failRequest(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_TOKEN_INUSE) {
			if (isDebugBuild()) System.out.println("MqttDebug : onTokenInUse");
			e.printStackTrace();
			failAndFlushQueues(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_MAX_INFLIGHT) {
			if (isDebugBuild()) System.out.println("MqttDebug : onMaxInflightReached");
			e.printStackTrace();
			failRequest(e, request);
		} else if (reasonCode == MqttException.REASON_CODE_DISCONNECTED_BUFFER_FULL) {
			if (isDebugBuild()) System.out.println("MqttDebug : onOfflineBufferFull");
			e.printStackTrace();
			failRequest(e, request);
		}
	}

	private void failAndFlushQueues(final MqttException e, final NetRequestDTO request) {
		// The request cache is cleared only when the cause is a SocketTimeoutException. The
		// failure is reported before processQueues runs on the sync adapter's net request queue,
		// so the owner is told first.
		if (e.getCause() instanceof SocketTimeoutException) { // slow network
			controller.clearRequestCache();
		}
		controller.notifyFailure(e, request, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
		// flush queues forcibly
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getNetRequestQueue().processQueues();
	}

	private void onSubscriptionFailure(final MqttException e, final NetRequestDTO request) {
		if (isDebugBuild()) System.out.println("MqttDebug : onServerErrorSubscribeFailed");
		e.printStackTrace();
		// This is the only path that uses ERROR_TYPE_SERVER_EXCEPTION, and it leaves the connect
		// state unchanged.
		controller.notifyFailure(e, request, FailureResponseDTO.ERROR_TYPE_SERVER_EXCEPTION);
	}

	private void onLowGradeException(final MqttException e, final NetRequestDTO request) {
		final int reasonCode = e.getReasonCode();
		if (reasonCode == MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onServerErrorInvalidProtocolVersion");
		} else if (reasonCode == MqttException.REASON_CODE_INVALID_MESSAGE) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onProtocolErrorInvalidMessage");
		} else if (reasonCode == MqttException.REASON_CODE_SSL_CONFIG_ERROR) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onSSLConfigError");
		} else if (reasonCode == MqttException.REASON_CODE_SOCKET_FACTORY_MISMATCH) {
			e.printStackTrace();
			if (isDebugBuild()) System.out.println("MqttDebug : onSSLSocketFactoryMismatch");
		}

		// All four low-grade codes end the same way: connect state -1 and the request failed as an
		// API exception. The branches above differ only in their trace text.
		controller.setConnectState(-1);
		failRequest(e, request);
	}

	private void retryConnect(final MqttException e, final NetRequestDTO request) {
		// If the link is still up, state goes to 5, the request (if any) fails, and the connection
		// is disconnected without a reconnect being scheduled here. Otherwise the work passes to
		// scheduleReconnect.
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
		// State 0 is set every time, but the failure report and the transceiver's onReconnect
		// happen only when a request is present. With a null request, only the state changes.
		controller.setConnectState(0);
		if (request != null) {
			failRequest(e, request);
			controller.getTransceiver().onReconnect();
		}
	}

	/**
	 * Shared reporting path that tags the failure as ERROR_TYPE_API_EXCEPTION.
	 */
	private void failRequest(final MqttException e, final NetRequestDTO request) {
		controller.notifyFailure(e, request, FailureResponseDTO.ERROR_TYPE_API_EXCEPTION);
	}
}
