/*
 * Base for stroke-pattern wrappers. Each subclass stores its map-library item in pattern, which
 * the options builders collect by casting IPatternItem to this class.
 */
package com.tortalia.droid.location;

import com.google.android.gms.maps.model.PatternItem;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.location.IPatternItem;

public abstract class PatternItemWrapper extends VanilaObject
        implements IPatternItem {
    public PatternItem pattern;
}
