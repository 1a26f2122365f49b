package com.tortalia.mobile.location;

/**
 * A Dot is a stroke pattern item.
 *
 */
public interface IDot extends IPatternItem {
}
