/*
 * Holds one timeline row: an optional day header, the activity section in a
 * TimelineActivityInfoView, a no-more label, a load-more button and a progress view. The binder
 * named by TimelineActivityDataBinder drives the row through the show and hide setters, and
 * getActivityView gives that binding the nested info view. The load-more button uses the listener
 * passed in. TimelineActivity handles that click by hiding the button and showing this row's
 * progress view.
 */
package com.velrodor.falcontrack.droid.ui.timeline;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortalia.droid.core.VanilaRecyclerBindableViewHolder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.TimelineActivityDataBinder;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;
import com.velrodor.falcontrack.views.ITimelineActivityBindView;
import com.velrodor.falcontrack.views.ITimelineActivityInfoBindView;

final class TimelineDayViewHolder extends VanilaRecyclerBindableViewHolder<TimelineActivityModel> implements ITimelineActivityBindView {
	private View.OnClickListener clickListener;
	private TimelineActivityInfoView activityView;
	private View dayHeaderLayout;
	private TextView dayHeaderLabel;
	private TextView noMoreLabel;
	private ImageButton loadMoreButton;
	private View progressView;
	TimelineDayViewHolder(View view, View.OnClickListener clickListener){
		super(view, TimelineActivityDataBinder.class.getName());
		this.clickListener =clickListener;
		dayHeaderLayout=mView.findViewById(R.id.geo_history_timeline_top_header_layout);
		dayHeaderLabel= (TextView) mView.findViewById(R.id.geo_history_timeline_day_header);
		ViewStub stub =(ViewStub)mView.findViewById(R.id.geo_history_timeline_item_activity_stub);
		// The nested holder inflates the stub and owns the views of the activity section.
		activityView=new TimelineActivityInfoView(stub);
		noMoreLabel=(TextView) mView.findViewById(R.id.geo_history_timeline_no_more);
		loadMoreButton=(ImageButton) mView.findViewById(R.id.geo_history_timeline_load_more);
		progressView=mView.findViewById(R.id.action_progress);
		// The listener is set once per holder, so a recycled row keeps it across binds.
		loadMoreButton.setOnClickListener(this.clickListener);
	 }

	@Override
	public final void setDayHeaderLabel(String dayLabelString) {
	    // The layout is shown as well as the text set, because hideDayHeaderLabel hides the whole
	    // layout. A recycled row hidden earlier becomes visible again.
	    dayHeaderLayout.setVisibility(View.VISIBLE);
	    dayHeaderLabel.setText(dayLabelString);
	}

	@Override
	public final void hideNoMoreLabel() {
		noMoreLabel.setVisibility(View.GONE);
	}
    @Override
    public final void showNoMoreLabel() {
	   noMoreLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public final void showLoadMoreButton() {
		loadMoreButton.setVisibility(View.VISIBLE);
	}

	@Override
	public final void hideLoadMoreButton() {
		loadMoreButton.setVisibility(View.GONE);
	}


	@Override
	public final void hideProgressView() {
		progressView.setVisibility(View.GONE);
	}

	@Override
	public final void hideDayHeaderLabel() {
		dayHeaderLayout.setVisibility(View.GONE);
	}

	@Override
	public final ITimelineActivityInfoBindView getActivityView() {
		return activityView;
	}


}
