/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (a crash-reporting service, not served; see Fabric here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
