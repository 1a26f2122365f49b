/*
 * Country picker screen contract with a title, a TelephonyCountry list and an IOtpApi getter.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public interface ICountryPickerView extends IView {

    public void setTitleWith(String title);

    public IOtpApi getOtpApi();

    public void setDataModel(IGenericList<TelephonyCountry> dataModel);

    public void showCallerView();

    /**
     * This overload hands the chosen country back to the caller, while the no-argument form
     * returns without one.
     */
    public void showCallerView(TelephonyCountry country);
}
