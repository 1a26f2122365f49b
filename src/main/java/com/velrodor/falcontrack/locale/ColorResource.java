/*
 * Holds a hex colour string constant for a dark teal shade.
 */
package com.velrodor.falcontrack.locale;

public class ColorResource {

    public static final String COLOR_DARKEST_TEAL = "#27374A";


}
