/*
 * Bindable view for a GeoDTO that adds no members of its own.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;

public interface IGeoListItemView extends IBindableView<GeoDTO> {

}
