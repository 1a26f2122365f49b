/*
 * Holds what one timeline row displays: icon and state resources, three styled text pieces, and
 * the day the row belongs to. The constructor sets only the seven display fields; order, sortKey,
 * belongsTo and the replace fields keep their defaults until assigned.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.locale.Resource;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.velrodor.falcontrack.domain.geofence.DayTxnModel;

public class TimelineActivityModel {
    public int order;
    public long sortKey;
    /**
     * TimelineActivityDataBinder reads this day's sort key and label for headers, and its isEmpty
     * and isToday to decide visibility.
     */
    public DayTxnModel belongsTo;
    public int replaceRouteIconByResId;
    public String replaceRouteIconByResName;
    public Resource activityIconBgResId;
    public Resource activityIconResId;
    public Resource activityStateBgResId;
    public Resource activityStateIconResId;
    public ISpannableStringBuilder activityInfo;
    public ISpannableStringBuilder geoGroupInfo;
    public ISpannableStringBuilder geoInfo;
    public ISpannableStringBuilder replaceStopByDistanceWith;
    public ISpannableStringBuilder replaceStopByTimeWith;

    public TimelineActivityModel(Resource activityIconBgResId, Resource activityIconResId, Resource activityStateBgResId, Resource activityStateIconResId, ISpannableStringBuilder activityInfo, ISpannableStringBuilder geoGroupInfo, ISpannableStringBuilder geoInfo) {
        this.activityIconBgResId = activityIconBgResId;
        this.activityIconResId = activityIconResId;
        this.activityStateBgResId = activityStateBgResId;
        this.activityStateIconResId = activityStateIconResId;
        this.activityInfo = activityInfo;
        this.geoGroupInfo = geoGroupInfo;
        this.geoInfo = geoInfo;
    }

    /**
     * True only when all four resources and activityInfo are null and both geo texts are null or
     * empty; a zero-length activityInfo still counts as content.
     */
    public boolean isEmpty() {
        return (activityIconBgResId == null)
                && (activityIconResId== null) && (activityStateBgResId == null)
                && (activityStateIconResId== null) && (activityInfo == null)
                && (geoGroupInfo==null || geoGroupInfo.length()==0)
                && (geoInfo==null || geoInfo.length()==0);
    }
}
