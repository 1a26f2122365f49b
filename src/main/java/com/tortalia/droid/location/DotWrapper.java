/*
 * Wraps the map library's dot pattern item, stored both as dot and as the shared pattern that the
 * options builders read.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Dot;
import com.tortalia.mobile.location.IDot;

public class DotWrapper extends PatternItemWrapper
        implements IDot {

    public Dot dot;

    public DotWrapper() {
        dot = new Dot();
        this.pattern = dot;
    }
}
