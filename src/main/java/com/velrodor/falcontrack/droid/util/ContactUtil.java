package com.velrodor.falcontrack.droid.util;

import android.os.Build;

/**
 * Platform checks for the contacts screens, whose queries differ before Honeycomb.
 */
public final class ContactUtil {

    private ContactUtil() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
