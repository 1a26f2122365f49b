package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * Fragment view, not a full screen, so it closes itself through hide.
 */
public interface IDatePlacePickerView extends IFragmentView {

    /**
     * The four lists are passed together in one call, one list each for dates, times, days and
     * months.
     */
    public void setDateModel(IGenericList<String> dateList, IGenericList<String> timeList, IGenericList<String> dayList, IGenericList<String> monthList);

    /**
     * The start place is a full LocationDTO, while the end place is only a String.
     */
    public void setPlaceModel(LocationDTO startLocation, String endLocation);

    public void setSelectedTimeLabel(String label);

    public void setSelectedDayLabel(String label);

    public void showMessage(String message);

    public void hide();
}
