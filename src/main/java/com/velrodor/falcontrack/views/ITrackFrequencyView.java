package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IFragmentView;

public interface ITrackFrequencyView extends IFragmentView
{
	void setSelectedChoice(int selectedChoice);

	/**
	 * Takes a value as a long and a time unit as an int.
	 */
	void setCustomValue(long value, int timeUnit);

	void showInfoMessage(String message);

	void hide();
}
