/*
 * Fills the activity part of a timeline row from a TimelineActivityModel, or hides it when the
 * model is null; TimelineActivityDataBinder calls it with a one-element array.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ITimelineActivityInfoBindView;

public class TimelineActivityInfoDataBinder extends DataBinder<ITimelineActivityInfoBindView> {

    public TimelineActivityInfoDataBinder(ITimelineActivityInfoBindView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onBind(Object... args) throws VanilaException {
        // A null array or more than one argument is rejected with VanilaException.
        if (args==null || args.length > 1) {
            throw new VanilaException("Invalid arguments!");
        }
        TimelineActivityModel model = (TimelineActivityModel) args[0];
        if(model==null){
            getView().hideView();
        }else {
            // The view is shown before filling, so a row hidden by an earlier null bind becomes
            // visible again.
            getView().showView();
            getView().setActivityBackground(model.activityIconBgResId);
            getView().setActivityIcon(model.activityIconResId);
            getView().setActivityInfo(model.activityInfo);
            getView().setActivityInterestInfo(model.geoGroupInfo);
            getView().setActivityPlaceInfo(model.geoInfo);
        }
        return true;
    }
}
