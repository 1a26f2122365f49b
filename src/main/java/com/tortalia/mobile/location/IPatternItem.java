package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * Represents an item in a stroke pattern for Polylines and Polygons.
 *
 */
public interface IPatternItem extends IVanilaObject {

}
