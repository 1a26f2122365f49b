/*
 * Wraps the map library's butt line cap as an ICap. The field initializer creates buttCap before
 * the constructor body copies it into the shared cap field.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.ButtCap;
import com.tortalia.mobile.location.IButtCap;

public class ButtCapWrapper extends CapWrapper implements IButtCap {
    public ButtCap buttCap = new ButtCap();


    public ButtCapWrapper() {
        this.cap = buttCap;
    }
}
