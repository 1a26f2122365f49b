/*
 * Declares the one-time-code verification screen, which also acts as an ISyncWatcher for progress,
 * messages and errors. It supplies the IOtpApi and shows or hides the incorrect-code notice. It
 * also enables or disables the input field and the next button, and checks storage and SMS
 * permissions.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.domain.onboard.IOtpApi;

public interface IOtpVerificationView extends IView, ISyncWatcher
{
    void showIncorrectCodeTextView();

    void hideIncorrectCodeTextView();

	void setVerificationInfoLabel(String verificationInfoLabel);

	void setOtpCode(String otpCode);

	IOtpApi getOtpApi();

	void showAgreementView();

	void exitApplication();

	void enableNextButton(boolean active);

	boolean isStoragePermissionGranted();

	void checkForStoragePermission();

	boolean isSmsPermissionGranted();

	void checkForSmsPermission();

	void enableInputField(boolean activate);

	void stopTimer();
}
