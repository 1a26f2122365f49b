/*
 * Handle to a map marker that is comparable by value, with position, tag, rotation, visibility,
 * removal and its MarkerParams.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.IComparableObject;

public interface IMarker extends IComparableObject {
    void setTag(Object tag);

    Object getTag();

    VanilaLocation getPosition();

	void remove();

	void setRotation(float rotation);

	void setVisible(boolean isVisible);

	MarkerParams getMarkerParams();
}
