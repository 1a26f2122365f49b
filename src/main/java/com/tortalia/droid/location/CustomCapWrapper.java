/*
 * Wraps a bitmap line cap. The constructor builds the cap at once. setIcon and setRefWidth only
 * store new values, so build() must be called afterwards to replace customCap and the inherited
 * cap.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CustomCap;
import com.tortalia.mobile.location.ICustomCap;

public class CustomCapWrapper extends CapWrapper
        implements ICustomCap {
    private BitmapDescriptor icon;
    private float refWidth;
    public CustomCap customCap;

    public CustomCapWrapper(Object icon, float refWidth) {
        // icon must be the map library's BitmapDescriptor passed as Object, or the cast throws a
        // ClassCastException.
        this.icon = (BitmapDescriptor) icon;
        this.refWidth = refWidth;
        this.build();
    }


    @Override
    public void setIcon(Object icon) {
        this.icon = (BitmapDescriptor) icon;
    }

    @Override
    public void setRefWidth(float refWidth) {
        this.refWidth = refWidth;
    }

    @Override
    public void build() {
        customCap = new CustomCap(icon, refWidth);
        this.cap = customCap;
    }
}
