/*
 * Wraps the map library's square line cap, stored both as squareCap and as the inherited cap that
 * users of CapWrapper read.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.SquareCap;
import com.tortalia.mobile.location.ISquareCap;

public class SquareCapWrapper extends CapWrapper
        implements ISquareCap {
    public SquareCap squareCap;

    public SquareCapWrapper() {
        squareCap = new SquareCap();
        this.cap = squareCap;
    }
}
