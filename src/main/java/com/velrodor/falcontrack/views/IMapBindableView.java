/*
 * Declares a map view that binds a GeoDTO and can open the map either at a point with a zoom or
 * fitted to bounds with padding.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.IVanilaMap;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;

public interface IMapBindableView extends IVanilaMap, IBindableView<GeoDTO>
{
	void loadMapWith(double latitude, double longitude, float zoom);
	void loadMapWith(ILatLngBounds bounds, int padding);
}
