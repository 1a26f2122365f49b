/*
 * Stand-in for MSG91 SendOTP's Verification (see SendOtpVerification here).
 */
package com.msg91.sendotp.library;

public interface Verification {

    void initiate();

    void verify(String code);
}
