/*
 * Shared parent type for the butt, round, square and custom line caps.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface ICap extends IVanilaObject {

}
