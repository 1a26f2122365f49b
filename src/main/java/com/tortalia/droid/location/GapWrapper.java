/*
 * Wraps a gap of a given pixel length for use as a stroke pattern item.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Gap;
import com.tortalia.mobile.location.IGap;

public class GapWrapper extends PatternItemWrapper
        implements IGap {
    public Gap gap;


    public GapWrapper(float pixels){
        gap = new Gap(pixels);
      this.pattern = gap;
    };


    @Override
    public void setLength(float length) {
        // A new Gap replaces the old one, and gap and the inherited pattern are kept pointing at
        // the same object.
        gap = new Gap(length);
        this.pattern = gap;
    }

    @Override
    public float getLength() {
        return 0;
    }
}
