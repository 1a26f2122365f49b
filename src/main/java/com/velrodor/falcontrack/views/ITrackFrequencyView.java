package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IFragmentView;

public interface ITrackFrequencyView extends IFragmentView
{
	void setSelectedChoice(int selectedChoice);

	/**
	 * Takes a duration as a long and a custom value as an int.
	 */
	void setCustomValue(long duration, int customValue);

	void showInfoMessage(String messageId);

	void hide();
}
