package com.velrodor.messenger.domain.onboard;

import com.tortalia.core.collection.IGenericList;

/**
 * Phone numbers of the device's country, and their verification by a one-time code sent by SMS
 * or a call.
 */
public interface IOtpApi {
    String getDefaultCountryCode();

    TelephonyCountry getDefaultTelephonyCountry();

    String getDefaultCountryIso();

    String getDefaultPhoneNumber();

    String getE164Number(String countryIso, String number);

    String getE164Number(String input);

    void verifyViaSms(String countryCode, String phoneNumber, IOtpCallback callback);

    void verifyViaCall(String countryCode, String phoneNumber, IOtpCallback callback);

    void verify(String code);

    IGenericList<TelephonyCountry> getTelephonyCountryList();

    boolean isValidPhoneNumber(String countryIso, String input);

    void sendSmsTo(String mobileNumber, String message);

    void sendThirdPartySmsTo(String mobileNumber, String message);
}
