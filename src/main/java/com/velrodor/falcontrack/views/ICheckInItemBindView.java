/*
 * Row view for a GeoDTO in the check-in list that takes a name, an address and a group label, with
 * show and hide pairs for the lat-long address text and the group label.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public interface ICheckInItemBindView extends IBindableView<GeoDTO> {


    void setCheckInName(String label);

    void setCheckInAddress(String label);

    void loadGeoAddress(LocationDTO location);

    void showLatLongAddressTextView();

    void hideLatLongAddressTextView();

    void showCheckInGroupLabel();

    void hideCheckInGroupLabel();

    void setCheckInGroupLabel(ISpannableStringBuilder label);
}
