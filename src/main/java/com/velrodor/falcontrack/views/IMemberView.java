/*
 * Declares the member detail screen, building on the shared member navigation targets. It shows
 * the member's location time, accuracy, address and a static map, and exposes the embedded
 * IMemberQuickInfoView through getMemberInfoView. It also offers call, SMS and option-list
 * actions.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public interface IMemberView extends IMemberEventCallbackView
{
	void setLocationAccuracyLabel(double accuracy);

	void setMemberGeoAddress(ISpannableStringBuilder geoAddress);

	IMemberQuickInfoView getMemberInfoView();

	void setMemberLocationTime(String time);

	void showCheckinIcon();

	void showNavigateToIcon();

	void hideNavigateToIcon();

	void hideCheckinIcon();

	void loadGeoAddress(LocationDTO locationDTO);

	void showTimeAndLocationAccuracyLayout();

	void hideTimeAndLocationAccuracyLayout();

	void setOptionsButtonList(IGenericList<String> options);

	void setStaticMapDataModelAndShow(StaticMapDTO dataModel);

	void showCallerView();

	void showProgress(boolean showProgress);

	void sendSmsTo(String smsPhoneNumber, String smsText);

	void showCallView(String phoneNumber);

	/**
	 * This overload takes a VanilaLocation, while the inherited one takes a LocationDTO, so an
	 * implementation must provide both.
	 */
	void showGoogleNavigationView(VanilaLocation selfLocation);
	void showInAppNotificationView(InAppNotification ian, int awaitingMemberCount);
}
