/*
 * Declares the user's tracking settings fragment. It has labels for frequency, status, track-till
 * place and time, and follower and following groups, plus two auto-accept switches and a pulse
 * animation that starts and stops. It also has a static map that can be hidden, and calls that
 * open the status editor and the frequency, track-till and group list views.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;

public interface IUserTrackSettingsView extends IFragmentView
{
	void setTrackFrequencyLabel(String frequencyText);

	void setTrackStatusLabel(String trackStatusLabel);

	void setTrackTillPlaceLabel(String trackTillPlaceLabel);

	void setTrackTillTimeLabel(String trackTillTimeLabel);

	void setTrackFollowerGroupLabel(String followerGroupLabel);

	void setTrackFollowingGroupLabel(String followingGroupLabel);

	void setAutoAcceptViewOthersLocationValue(boolean autoAcceptViewOthersLocationValue);

	void setAutoAcceptShareMyLocationValue(boolean autoAcceptShareMyLocationValue);

	void startPulseAnimation();

	void stopPulseAnimation();

	/**
	 * Takes an int launch mode rather than a group object.
	 */
	void showGroupListView(int launchMode);

	void setStaticMapDataModelAndShow(StaticMapDTO dataModel);

	void showTrackStatusLabelEditView();

	void showTrackFrequencyView();

	void showTrackTillView();

	void hideStaticMapView();

	void hideTrackStatusLabelEditView();
}
