/*
 * An IImageMarker for the user that can be repositioned using new marker options.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.location.IMarkerOptions;

public interface IUserMarker extends IImageMarker
{
	void moveToUserLocation(IMarkerOptions markerOptions);
}
