package com.tortalia.mobile.location;

/**
 * CustomCap allows cap with custom bitmap.
 *
 */
public interface ICustomCap extends ICap {
    /**
     * Created with its icon and reference width by ILocationApi.newCustomCap.
     */
    void build();
    void setIcon(Object wrappedBitmap);
    void setRefWidth(float refWidth);
}
