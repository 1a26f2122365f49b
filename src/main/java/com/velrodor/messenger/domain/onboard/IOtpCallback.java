package com.velrodor.messenger.domain.onboard;

/**
 * Results of a one-time-code verification round.
 */
public interface IOtpCallback {
    void onInitiated(String response);

    void onInitiationFailed(Exception exception);

    void onVerified(String response);

    void onVerificationFailed(Exception exception);
}
