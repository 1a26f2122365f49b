/*
 * Handle to a circle on the map, with tag, visibility, removal and its CircleParams.
 */
package com.tortalia.mobile.location;

public interface ICircle {
    void remove();

    void setTag(Object tag);

    Object getTag();

    void setVisible(boolean isVisible);

    CircleParams getCircleParams();
}
