/*
 * Wraps a dash of a given pixel length for use as a stroke pattern item.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Dash;
import com.tortalia.mobile.location.IDash;

public class DashWrapper extends PatternItemWrapper
        implements IDash {
    public Dash dash;


    public DashWrapper(float pixels){
        dash = new Dash(pixels);
        this.pattern = dash;
    };


    @Override
    public void setLength(float length) {
         // A new Dash is made rather than changed, and both dash and the inherited pattern are
         // pointed at it.
         dash = new Dash(length);
         this.pattern = dash;
    }

    @Override
    public float getLength() {
        return 0;
    }
}
