/*
 * Base for line-cap wrappers. Each subclass stores its map-library cap in cap, so holders of any
 * cap wrapper can reach it through this type.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.Cap;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.location.ICap;

public abstract class CapWrapper extends VanilaObject implements ICap {
    public Cap cap;
}
