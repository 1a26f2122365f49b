/*
 * Exposes the app's C2D_MESSAGE permission name as a constant.
 */
package com.velrodor.falcontrack.droid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velrodor.falcontrack.droid.permission.C2D_MESSAGE";
    }
}
