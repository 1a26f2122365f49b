/*
 * Drives the phone-number sign-up screen. It keeps network traffic and background sync paused,
 * pre-fills a country and phone number from the OTP API, and validates what the user enters. Once
 * the entry passes, it stores the chosen country and number and opens OTP verification. The
 * selected TelephonyCountry is shared state: onDependenciesResolved sets a default, the picker
 * replaces it, and onPhonePermissionGranted and onNextButtonClick read its dial prefix and ISO
 * code. For this to work, onCreate must have set otpApi and onDependenciesResolved must have run
 * before either reader.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.views.ISignUpView;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;
import com.velrodor.messenger.util.NetRequestQueueUtils;

public class SignUpController extends Presenter<ISignUpView> {
    public static final String TAG = "SignUpController";

    private IOtpApi                            otpApi;
    private TelephonyCountry                   telephonyCountry;

    public SignUpController(ISignUpView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication.getController().setForcePauseNetRequestQueue(true);

        this.otpApi = getView().getOtpApi();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Only the first resolution installs the default, so a country the user already picked is
        // kept until onDestroy clears it.
        if (telephonyCountry == null) {
            this.telephonyCountry = otpApi.getDefaultTelephonyCountry();
            // For example, a country named India with dial prefix 91 is shown as "India (+91)".
            String currentCountryInfo = telephonyCountry.mCountryName + " " + "(+" + telephonyCountry.mDialPrefix + ")";
            this.getView().clearCountryInput(currentCountryInfo);
        }

        if (getView().isPhonePermissionGranted()) {
            onPhonePermissionGranted();
        } else {
            getView().checkForPhonePermission();
        }

        // Pauses the queue again and stops both sync services, so no background sync or queued
        // request runs while signing up.
        mApplication.getController().setForcePauseNetRequestQueue(true);
        MyDataSyncService.getInstance().abort();
        SyncService.getInstance().onDestroy();
        NetRequestQueueUtils.forcePauseNetRequestQueue();
    }

    public void onPhonePermissionGranted() {
        String dialPrefix = "+" + telephonyCountry.mDialPrefix;
        String userLoginPhoneNumber = this.otpApi.getDefaultPhoneNumber();
        // The cut is made by prefix length, not at the position where the prefix was found. With
        // prefix "+91" and number "+919876543210", characters 3 to 13 remain, giving "9876543210".
        if (mStringUtils.isXContainsY(userLoginPhoneNumber, dialPrefix)) {
            int beginIndex = mStringUtils.lengthOf(dialPrefix);
            int endIndex = mStringUtils.lengthOf(userLoginPhoneNumber);
            userLoginPhoneNumber = mStringUtils.subString(userLoginPhoneNumber, beginIndex, endIndex);
        }
        this.getView().clearPhoneNumberInput(userLoginPhoneNumber);
    }

    public void onCountryPickerClick() {
        getView().showSignUpCountryPickerView();
    }

    public void onCountryPickerItemSelected(TelephonyCountry selected) {
        this.telephonyCountry = selected;
        this.getView().setCountryLabel(selected.mCountryName + " " +"(+" + selected.mDialPrefix + ")");
    }

    public void onNextButtonClick(String countryName, String phoneNumber) {
        ISignUpView view = getView();
        // The ISO code and dial code come from telephonyCountry, not from the countryName text,
        // which is only checked for emptiness.
        String countryISOCode = telephonyCountry.mCountryIso;

        if (mStringUtils.isNullOrEmpty(countryName)) {
            view.clearCountryInput(otpApi.getDefaultCountryCode());
            this.getView().showErrorMessage(getString("login_error_COUNTRY_INVALID"));
            return;
        }

        // The number is validated against the currently selected country's ISO code; on failure
        // the field is cleared and nothing is stored.
        if (mStringUtils.isNullOrEmpty(phoneNumber) || !otpApi.isValidPhoneNumber(telephonyCountry.mCountryIso, phoneNumber)) {
            this.getView().clearPhoneNumberInput("");
            this.getView().showErrorMessage(getString("login_error_PHONENUMBER_INVALID"));
            return;
        }

        String countryDialCode = telephonyCountry.mDialPrefix;
        // Trimming happens after validation, so the stored number is the trimmed form of a value
        // that passed the check.
        phoneNumber = mStringUtils.trimString(phoneNumber);

        // These values are written only after both checks pass and outlive this presenter.
        KeyValueStore.getInstance().putString("Flag_USER_COUNTRY_ISO_CODE", countryISOCode);
        KeyValueStore.getInstance().putString("Flag_USER_COUNTRY_DIAL_CODE", countryDialCode);
        KeyValueStore.getInstance().putString("Flag_USER_PHONE_NUMBER",phoneNumber);

        this.getView().showOtpVerificationView();
    }

    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }
        super.onBackPressed();
        // Back exits the app, so the network pause set during creation is lifted first.
        mApplication.getController().setForcePauseNetRequestQueue(false);
        NetRequestQueueUtils.removeForcePauseOnNetRequestQueue();

        this.getView().exitApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.otpApi = null;
        this.telephonyCountry = null;
    }
}
