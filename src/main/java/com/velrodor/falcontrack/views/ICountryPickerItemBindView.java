/*
 * Row view bound to a TelephonyCountry that takes the country name and its code as strings.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public interface ICountryPickerItemBindView extends IBindableView<TelephonyCountry> {

    public void setCountryName(String label);

    public void setCountryCode(String label);
}
