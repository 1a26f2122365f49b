/*
 * Stand-in for MSG91 SendOTP's PhoneNumberUtils (the library is not served): the phone helpers hand on to
 * libphonenumber and the TelephonyManager.
 */
package com.msg91.sendotp.library;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneNumberUtils {

    /** The SIM's country, else the network's, else the locale's, upper case. */
    public static String getDefaultCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager != null ? manager.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            iso = manager != null ? manager.getNetworkCountryIso() : null;
        }
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }

    /** The number in E.164 form ("+" and digits), or null when it can't be read as a number of that country. */
    public static String formatNumberToE164(String number, String countryIso) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, countryIso), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public static boolean isPossibleNumber(String number, String countryIso) {
        return PhoneNumberUtil.getInstance().isPossibleNumber(number, countryIso);
    }
}
