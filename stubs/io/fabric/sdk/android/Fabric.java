/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (a crash-reporting service, not served): starts no
 * kit and sends nothing, so that the app's setup goes on past it.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
