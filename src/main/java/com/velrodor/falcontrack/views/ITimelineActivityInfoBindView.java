/*
 * Declares the detail part of a timeline row, also bound to a TimelineActivityModel. Icons and
 * backgrounds arrive as Resource values, and the place, activity and interest texts arrive as
 * spannable builders, so the implementation must resolve and render them.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;

public interface ITimelineActivityInfoBindView extends IBindableView<TimelineActivityModel>
{
	void setActivityIcon(Resource icon);

	void setActivityPlaceInfo(ISpannableStringBuilder activityPlaceInfo);

	void setActivityInfo(ISpannableStringBuilder media);

	void setActivityInterestInfo(ISpannableStringBuilder interest);

	void setActivityStateIcon(Resource icon);

	void setActivityStateBackground(Resource background);

	void setActivityBackground(Resource background);
}
