/*
 * Declares the sign-up screen. It has country and phone inputs, each cleared with a given string,
 * and a country label and picker. It also supplies an IOtpApi, checks the phone permission and
 * hands off to OTP verification.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.domain.onboard.IOtpApi;

public interface ISignUpView extends IView
{
	void showErrorMessage(String message);

	void clearCountryInput(String selectCountry);

	void clearPhoneNumberInput(String enterPhoneNumber);

	void setCountryLabel(String countryName);

	void showOtpVerificationView();

	IOtpApi getOtpApi();

	void showSignUpCountryPickerView();

	void exitApplication();

	boolean isPhonePermissionGranted();

	void checkForPhonePermission();
}
