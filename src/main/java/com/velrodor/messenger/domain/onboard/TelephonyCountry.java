package com.velrodor.messenger.domain.onboard;

import java.io.Serializable;

/**
 * A country with its ISO code and international dial prefix.
 */
public class TelephonyCountry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mCountryIso;
    public String mDialPrefix;
    public String mCountryName;
}
