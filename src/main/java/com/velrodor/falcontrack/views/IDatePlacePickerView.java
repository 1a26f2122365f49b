package com.velrodor.falcontrack.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * Fragment view, not a full screen, so it closes itself through hide.
 */
public interface IDatePlacePickerView extends IFragmentView {

    /**
     * The four lists are passed together in one call: the date, time and repeat options and the
     * selected values.
     */
    public void setDateModel(IGenericList<String> dateOptions, IGenericList<String> timeOptions, IGenericList<String> repeatOptions, IGenericList<String> selectedValues);

    /**
     * The place is a full LocationDTO, while its label is only a String.
     */
    public void setPlaceModel(LocationDTO shareTillLocation, String placeLabel);

    public void setSelectedTimeLabel(String label);

    public void setSelectedDayLabel(String label);

    public void showMessage(String message);

    public void hide();
}
