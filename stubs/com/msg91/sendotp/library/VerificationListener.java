/*
 * Stand-in for MSG91 SendOTP's VerificationListener (an outside sign-in service, not served; see
 * SendOtpVerification here).
 */
package com.msg91.sendotp.library;

public interface VerificationListener {

    void onInitiated(String response);

    void onInitiationFailed(Exception exception);

    void onVerified(String response);

    void onVerificationFailed(Exception exception);
}
