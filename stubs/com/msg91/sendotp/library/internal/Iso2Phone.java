/*
 * Stand-in for MSG91 SendOTP's internal Iso2Phone (the library is not served): a country's dial prefix,
 * from libphonenumber.
 */
package com.msg91.sendotp.library.internal;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Iso2Phone {

    /** The dial prefix as digits without "+" ("IN" gives "91"), or "" for an unknown country. */
    public static String getPhone(String iso) {
        int code = iso == null ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        return code == 0 ? "" : String.valueOf(code);
    }
}
