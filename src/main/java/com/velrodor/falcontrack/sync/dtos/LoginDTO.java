/*
 * Carries the phone-login fields: an E.164 number with its country dial and ISO codes, plus the
 * one-time code and its confirmation response; CRUDOperation defaults to "U".
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class LoginDTO extends DataObject {

    private static final String TAG = LoginDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = LoginDTO.class.getName();
    public String CRUDOperation = "U";

    public String e164PhoneNumber;

    public String countryDialCode;
    public String countryIsoCode;

    public String otpCode;

    public String otpConfirmationResponse;

}
