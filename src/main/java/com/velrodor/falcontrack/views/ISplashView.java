/*
 * Declares the routing targets of the launch screen, such as agreement, OTP, profile, authorize,
 * data sync, store and home views. It also shows a splash chosen by an int id and an update dialog
 * with a spannable title, a spannable description and button labels.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IView;

public interface ISplashView extends IView
{
	void showAgreementView();

	void showHomeView();

	void showProfileView();

	void exitApplication();

	void showOtpVerificationView();

	void showAuthorizeView();

	void showSplash(int splashId);

	void showPlayStoreView();

	void showDataSyncView();

	void showAppUpdateAvailableDialog(final ISpannableStringBuilder title, final ISpannableStringBuilder description, IGenericList<String> buttons);
}
