/*
 * Declares a tracking settings screen whose location permission check is handed a Presenter,
 * alongside a permission query and showCallerView.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;
import com.tortalia.mobile.mvp.Presenter;

public interface ITrackSettingsView extends IView
{
	void checkForLocationPermission(Presenter presenter);

	boolean isLocationPermissionGranted();

	void showCallerView();
}
