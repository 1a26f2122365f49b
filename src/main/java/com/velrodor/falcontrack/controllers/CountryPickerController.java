/*
 * Lists telephony countries from the view's OTP API, filters them by name or dial prefix, and
 * hands the clicked country back to the caller view. The full list is loaded once dependencies
 * resolve. Each search rebuilds a separate filtered list from it and gives that to the view.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.views.ICountryPickerView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class CountryPickerController extends Presenter<ICountryPickerView> {

    private IGenericList<TelephonyCountry> countries;
    private IGenericList<TelephonyCountry> filteredCountries;
    private IOtpApi otpApi;

    public CountryPickerController(ICountryPickerView viewParam) {
        super(viewParam);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Empty lists exist from creation, so a search before dependencies resolve shows nothing.
        countries         = mMobilePlatformFactory.newList();
        filteredCountries = mMobilePlatformFactory.newList();

        otpApi = getView().getOtpApi();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        // Replaces the empty list with the API's list, which is shown unfiltered.
        countries = otpApi.getTelephonyCountryList();
        getView().setDataModel(countries);

        getView().setTitleWith("Select Country...");
    }

    public void onTelephonyCountryClick(TelephonyCountry telephonyCountry) {
        getView().showCallerView(telephonyCountry);
    }

    public void filterCountryListBySearch(String searchFilter) {
        // Rebuilt from scratch on each search, and an empty filter copies every country. Otherwise
        // a country is added at most once, when its lower-cased name or, failing that, its dial
        // prefix contains the filter. For example, "44" can match by prefix alone.
        filteredCountries.clear();
        if(mStringUtils.isNullOrEmpty(searchFilter) == true) {
            filteredCountries.addAll(countries);
        }
        else {
            searchFilter = mStringUtils.toLowerCaseOfX(searchFilter);
            for(TelephonyCountry telephonyCountry : countries) {
                String countryName = mStringUtils.toLowerCaseOfX(telephonyCountry.mCountryName);
                String countryDialPrefix = mStringUtils.toLowerCaseOfX(telephonyCountry.mDialPrefix);

                if(mStringUtils.isXContainsY(countryName, searchFilter) == true) {
                    filteredCountries.add(telephonyCountry);
                }
                else if(mStringUtils.isXContainsY(countryDialPrefix, searchFilter) == true) {
                    filteredCountries.add(telephonyCountry);
                }
            }
        }

        getView().setDataModel(filteredCountries);
    }

    @Override
    public void onBackPressed() {
        if (null == getView()) return;

        // Back returns to the caller without a country.
        getView().showCallerView();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Only the full list is cleared and released; filteredCountries is left as it is.
        if(countries != null)  countries.clear();

        otpApi = null;
        countries = null;

        super.onDestroy();
    }
}
