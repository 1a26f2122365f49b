/*
 * Handle to a map polyline with tag, visibility, removal and its PolylineParams.
 */
package com.tortalia.mobile.location;

public interface IPolyline {
    void setTag(Object tag);

    Object getTag();

	void remove();

	void setVisible(boolean isVisible);

	PolylineParams getPolylineParams();
}
