/*
 * Binds one timeline row: the row's visibility, day header and load-more footer are set here,
 * while the activity details go to the nested info view's binder. A previous row's model, when
 * given, decides whether a new day header is needed, so rows must be bound with their predecessor
 * for day grouping to work.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.views.ITimelineActivityBindView;
import com.velrodor.falcontrack.views.ITimelineActivityInfoBindView;

public class TimelineActivityDataBinder extends DataBinder<ITimelineActivityBindView> {

    public static final String CLASS_NAME = TimelineActivityDataBinder.class.getName();

    public TimelineActivityDataBinder(ITimelineActivityBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) throws VanilaException {
        if(args==null || args.length <= 0 || args.length > 4) {
            throw new VanilaException("Invalid binding arguments");
        }

        // Two arguments mean (model, showLoadMore) with showNoMore taken as false; three add
        // showNoMore; four insert the previous row's model second.
        if(args.length == 2) {
            bindActivityViews((TimelineActivityModel)args[0], null, (Boolean) args[1], false);
        }else if (args.length == 3) {
            bindActivityViews((TimelineActivityModel)args[0], null, (Boolean) args[1], (Boolean) args[2]);
        } else {
            bindActivityViews((TimelineActivityModel)args[0], (TimelineActivityModel)args[1], (Boolean) args[2], (Boolean) args[3]);
        }
        return true;
    }

    private void bindActivityViews(TimelineActivityModel model, TimelineActivityModel previousModel, Boolean showLoadMore, Boolean showNoMore) {
        ITimelineActivityBindView view = getView();
        view.addTag(model);
        if(model.belongsTo.isEmpty() && !model.belongsTo.isToday()) {
            //hide the view if not today and empty, to avoid it taking up the space!
            view.hideView();
        }else {
            view.showView();
        }
        // Headers appear only where the day changes: of two rows with the same day key, only the
        // first shows the label.
        if(previousModel==null || previousModel.belongsTo.dayKeyForSorting != model.belongsTo.dayKeyForSorting) {
            view.setDayHeaderLabel(model.belongsTo.dayLabelForDisplayAndFiltering);
        }else{
            view.hideDayHeaderLabel();
        }

        ITimelineActivityInfoBindView info = getView().getActivityView();
        // A failure in the nested binder is printed and swallowed, so the footer and progress
        // state below are still set.
        try {
            info.getDataBinder().onBind(new Object[]{model});
        } catch (VanilaException e) {
            e.printStackTrace();
        }


        // With no load-more, both footer controls are hidden; with load-more and showNoMore, only
        // the no-more label shows; otherwise only the button shows.
        if(showLoadMore) {
            if(showNoMore) {
                view.showNoMoreLabel();
                view.hideLoadMoreButton();
            }else {
                view.hideNoMoreLabel();
                view.showLoadMoreButton();
            }
        }else {
            view.hideLoadMoreButton();
            view.hideNoMoreLabel();
        }
        view.hideProgressView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
