/*
 * Stand-in for MSG91 SendOTP's SendOtpVerification: the real one asks MSG91's servers (an outside sign-in
 * service) to text a code to the phone and to check it. Here initiate() makes a six-digit code itself and
 * writes it to the log (tag "SendOtp", where a person trying the app reads it in place of the SMS), then
 * reports onInitiated; verify(code) reports onVerified when the code is the one made last, else
 * onVerificationFailed.
 */
package com.msg91.sendotp.library;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

public class SendOtpVerification {

    private static final String TAG = "SendOtp";

    public static Verification createSmsVerification(Context context, String phoneNumber,
                                                     VerificationListener listener, String countryCode,
                                                     boolean autoVerification) {
        return new SmsVerification("+" + countryCode + phoneNumber, listener);
    }

    private static final class SmsVerification implements Verification {

        private final SecureRandom random = new SecureRandom();
        private final String phoneNumber;
        private final VerificationListener listener;
        private String code;

        SmsVerification(String phoneNumber, VerificationListener listener) {
            this.phoneNumber = phoneNumber;
            this.listener = listener;
        }

        @Override
        public void initiate() {
            code = String.format("%06d", random.nextInt(1000000));
            Log.i(TAG, "verification code for " + phoneNumber + ": " + code);
            listener.onInitiated("{\"type\":\"success\",\"message\":\"code sent to " + phoneNumber + "\"}");
        }

        @Override
        public void verify(String code) {
            if (this.code != null && this.code.equals(code)) {
                listener.onVerified("{\"type\":\"success\",\"message\":\"number verified: " + phoneNumber + "\"}");
            } else {
                listener.onVerificationFailed(new Exception(this.code == null
                        ? "no verification code was sent" : "verification code does not match"));
            }
        }
    }
}
