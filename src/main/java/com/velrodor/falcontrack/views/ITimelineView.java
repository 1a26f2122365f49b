/*
 * Declares the timeline screen: a list of TimelineActivityModel entries with a flag for the
 * place-photos label, and a no-data state. It also has a following list of GeoTimelineLoader
 * entries, a spinner view, progress and loading-complete signals, and a check-in view.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.falcontrack.viewmodel.GeoTimelineLoader;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;

public interface ITimelineView extends IView
{
	void setDataModel(IGenericList<TimelineActivityModel> dataModel, boolean showLoadPlacePhotosLabel);

	void setTitleWith(String title);

	void setNoDataLabel(String noDataLabel);

	void showNoDataLabelAndHideList();

	void hideNoDataLabelAndShowList();

	void setFollowingList(IGenericList<GeoTimelineLoader> dataModel);

	void showCallerView();

	void showProgress(boolean progressBar);

	void setLoadingComplete(boolean complete);

	void showSpinnerView();

	void hideSpinnerView();

	void showCheckInView();
}
