/*
 * Declares a timeline row bound to a TimelineActivityModel. It has a day header that can be
 * hidden, a nested ITimelineActivityInfoBindView for details, and controls for load-more, progress
 * and a no-more label.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;

public interface ITimelineActivityBindView extends IBindableView<TimelineActivityModel>
{
	void setDayHeaderLabel(String label);
	void hideDayHeaderLabel();

	ITimelineActivityInfoBindView getActivityView();

	void showLoadMoreButton();

	void hideProgressView();

	void hideLoadMoreButton();

	void showNoMoreLabel();

	void hideNoMoreLabel();
}
