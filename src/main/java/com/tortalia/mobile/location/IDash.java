package com.tortalia.mobile.location;

/**
 * A Dash is a stroke pattern item.
 *
 */
public interface IDash extends IPatternItem {
    /**
     * The initial length is given to ILocationApi.newDash.
     */
    float getLength();

    void setLength(float length);
}
