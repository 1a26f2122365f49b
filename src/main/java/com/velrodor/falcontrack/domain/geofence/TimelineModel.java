/*
 * Holds one member's timeline: day transaction models keyed by start-of-day milliseconds, one meta
 * model shared by all days, and the availableTillDay marker that loaders move back as they page.
 * The getters create missing models on demand and stamp them with the current member, so callers
 * always receive a model. setMember pushes a new member into every model already created.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class TimelineModel {
    public ICalendar availableTillDay;
    public MemberDTO member;
    /**
     * Only key 0 is ever used, so one meta model serves every day.
     */
    private IGenericMap<Long, DayMetaModel> dayMetaModels = PlatformFactoryLocator.getPlatformFactory().newMap();
    private IGenericMap<Long, DayTxnModel> dayTxnModels = PlatformFactoryLocator.getPlatformFactory().newMap();

    public void setMember(MemberDTO member) {
        this.member = member;
        for (DayTxnModel dayTxnModel : dayTxnModels.getValues()) {
            dayTxnModel.setMember( member );
        }
        for (DayMetaModel dayMetaModel : dayMetaModels.getValues()) {
            dayMetaModel.setMember( member );
        }
    }

    /**
     * Ignores the calendar: the single meta model is created on first use and receives the current
     * member on every call.
     */
    public DayMetaModel getDayMetaModelFor(ICalendar calendar){
        if(dayMetaModels.size() == 0) {
            //store the same for all.....
            dayMetaModels.put(0L, new DayMetaModel());
        }
        DayMetaModel dayModel = dayMetaModels.get(0L);
        dayModel.member = member;
        System.out.println("DayModelDebug : meta : setting to " + member);
        return dayModel;
    }

    /**
     * Keys by the calendar's day without its time, so any time on the same day returns the same
     * model; a new model gets that key for sorting and a formatted label.
     */
    public DayTxnModel getDayTxnModelFor(ICalendar calendar) {
        IDateTime dayDate = calendar.getDateWithOutTime();
        Long dayTimeInMilliSeconds = dayDate.getTimeInMilliseconds();
        DayTxnModel model = dayTxnModels.get(dayTimeInMilliSeconds);
        if(model == null) {
            model = new DayTxnModel();
            model.dayKeyForSorting = dayTimeInMilliSeconds;
            model.dayLabelForDisplayAndFiltering = calendar.getDateTimeLabel("EEE MMM dd, yyyy");
            System.out.println("DayModelDebug : txn : setting to " + member + " for "
                    + model.dayLabelForDisplayAndFiltering);
            dayTxnModels.put(dayTimeInMilliSeconds, model);
        }
        model.member = member;
        return model;
    }

    /**
     * Walks from toCalendar back to fromCalendar, both days included, and returns newest first the
     * days that have content or are today and are not in skipList. toCalendar itself is moved, so
     * for a range from the 5th to the 7th it ends on the 4th, and days without a model get one
     * created along the way.
     */
    public IGenericList<DayTxnModel> getDayGeoModelsTill(ICalendar fromCalendar, ICalendar toCalendar,
                                                         IGenericList<DayTxnModel> skipList){
        IGenericList<DayTxnModel> dayTxnModelsInRange =
                PlatformFactoryLocator.getPlatformFactory().newList();
        //while caldate less than to date add day by day form latest day
        while ( fromCalendar.getDateWithOutTime().getTimeInMilliseconds() <=
                toCalendar.getDateWithOutTime().getTimeInMilliseconds()){
            DayTxnModel txnModel = getDayTxnModelFor(toCalendar);
            if((!txnModel.isEmpty() || txnModel.isToday())
                    && (skipList == null || skipList.indexOf(txnModel) == -1))
            {
                dayTxnModelsInRange.add(txnModel);
            }
            toCalendar.addDaysOfMonth( -1 );
        }
        return dayTxnModelsInRange;
    }

    /**
     * Only an existing day is reset: it is replaced by a fresh model with the same key and label
     * but no member and no meta model link.
     */
    public void removeDayGeoModelFor(ICalendar calendar) {
        IDateTime dayDate = calendar.getDateWithOutTime();
        Long dayTimeInMilliSeconds = dayDate.getTimeInMilliseconds();
        DayTxnModel model = dayTxnModels.get(dayTimeInMilliSeconds);
        if(model != null) {
            dayTxnModels.remove(dayTimeInMilliSeconds);
            model = new DayTxnModel();
            model.dayKeyForSorting = dayTimeInMilliSeconds;
            model.dayLabelForDisplayAndFiltering = calendar.getDateTimeLabel("EEE MMM dd, yyyy");
            dayTxnModels.put(dayTimeInMilliSeconds, model);
        }
    }

    public void clear() {
        System.out.println("DayModelDebug : timeline clear call for " + member);
    }
}
