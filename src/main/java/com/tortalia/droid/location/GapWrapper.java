package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Gap;
import com.tortalia.mobile.location.IGap;

public class GapWrapper extends PatternItemWrapper
        implements IGap {
    public Gap dash;


    /**
     * pixels is the gap length. The Gap is also stored as pattern for the option builders.
     */
    public GapWrapper(float pixels){
        dash = new Gap(pixels);
      this.pattern = dash;
    };


    @Override
    public void setLength(float length) {
        dash = new Gap(length);
        this.pattern = dash;
    }

    @Override
    public float getLength() {
        return 0;
    }
}
