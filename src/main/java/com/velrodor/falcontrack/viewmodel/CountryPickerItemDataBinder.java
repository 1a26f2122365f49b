/*
 * Binds one country-picker row: the TelephonyCountry in args[0] becomes the row's tag and supplies
 * the shown country name and dial prefix.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ICountryPickerItemBindView;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class CountryPickerItemDataBinder extends DataBinder<ICountryPickerItemBindView>
{
    public CountryPickerItemDataBinder(ICountryPickerItemBindView view)
    {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        TelephonyCountry item = (TelephonyCountry) args[0];

        getView().addTag(item);

        getView().setCountryName(item.mCountryName);

        getView().setCountryCode(item.mDialPrefix);

        return false;
    }
}
