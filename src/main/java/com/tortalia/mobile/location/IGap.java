package com.tortalia.mobile.location;

/**
 * A Gap is a stroke pattern item.
 *
 */
public interface IGap extends IPatternItem {
    /**
     * The initial length is given to ILocationApi.newGap.
     */
    float getLength();

    void setLength(float length);
}
