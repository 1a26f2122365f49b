package com.tortalia.mobile.location;

/**
 * A butt line cap.
 *
 */
public interface IButtCap extends ICap {
}
