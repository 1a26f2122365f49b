/*
 * Wraps the map library's round line cap, stored both as roundCap and as the inherited cap that
 * users of CapWrapper read.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.RoundCap;
import com.tortalia.mobile.location.IRoundCap;

public class RoundCapWrapper extends CapWrapper
        implements IRoundCap {
    public RoundCap roundCap;

    public RoundCapWrapper() {
        roundCap = new RoundCap();
        this.cap = roundCap;
    }
}
