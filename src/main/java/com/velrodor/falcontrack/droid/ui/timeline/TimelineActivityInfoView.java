/*
 * Holds the activity section of one timeline row, inflated from a ViewStub, and lets a data binder
 * fill it through the ITimelineActivityInfoBindView setters. The constructor gives the stub, the
 * layout and the binder class name to the base holder, then looks up the label, the two info text
 * views and the icon in the resulting view. Spannable text arrives wrapped and is unwrapped to the
 * Android builder before it is set.
 */
package com.velrodor.falcontrack.droid.ui.timeline;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.core.VanilaBindableViewHolder;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.viewmodel.TimelineActivityInfoDataBinder;
import com.velrodor.falcontrack.viewmodel.TimelineActivityModel;
import com.velrodor.falcontrack.views.ITimelineActivityInfoBindView;

public class TimelineActivityInfoView extends VanilaBindableViewHolder<TimelineActivityModel> implements ITimelineActivityInfoBindView {

	private TextView activityLabel;

	private TextView interestInfoView;
	private TextView placeInfoView;
	private ImageView iconView;
 	TimelineActivityInfoView(ViewStub viewStub){
		 // mView is read right after this call, so the base constructor must have inflated the
		 // stub by then.
		 super(viewStub,R.layout.geo_history_timeline_activity_view, TimelineActivityInfoDataBinder.class.getName());
		 View view=mView;
		 activityLabel=(TextView)view.findViewById(R.id.geo_history_timeline_activity_label);

		 interestInfoView=(TextView)view.findViewById(R.id.geo_timeline_activity_happened_at1);
		 placeInfoView=(TextView)view.findViewById(R.id.geo_timeline_activity_happened_at2);
		 iconView=(ImageView)view.findViewById(R.id.geo_history_timeline_activity_icon);

	 }

	/**
	 * This setter and setActivityStateIcon below have no effect; state resources are ignored by
	 * this view.
	 */
	@Override
	public void setActivityStateBackground(Resource resource) {

	}

	@Override
	public void setActivityStateIcon(Resource resource) {

	}

	@Override
	public void setActivityBackground(Resource resource) {
		// A null resource leaves the current background, so a recycled row keeps whatever the
		// previous bind set.
		if(resource!=null){
			iconView.setBackgroundResource(resource.resId);
		}
	}

	@Override
	public void setActivityIcon(Resource resource) {
		if(resource!=null){
			iconView.setImageResource(resource.resId);
		}
	}

	@Override
	public void setActivityInfo(ISpannableStringBuilder infoBuilder) {
		// The cast requires a SpannableStringBuilderWrapper, and SPANNABLE makes the view keep the
		// text as a Spannable with its spans; the two setters below work the same way.
		activityLabel.setText(((SpannableStringBuilderWrapper)infoBuilder).mBuilder, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void setActivityPlaceInfo(ISpannableStringBuilder infoBuilder) {
		placeInfoView.setText(((SpannableStringBuilderWrapper)infoBuilder).mBuilder, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void setActivityInterestInfo(ISpannableStringBuilder infoBuilder) {
		interestInfoView.setText(((SpannableStringBuilderWrapper)infoBuilder).mBuilder, TextView.BufferType.SPANNABLE);
	}
}
