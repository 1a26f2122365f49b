/*
 * Options made from MarkerParams by ILocationApi.newMarkerOptions and passed to
 * IVanilaMap.addMarker.
 */
package com.tortalia.mobile.location;

public interface IMarkerOptions {
    void build();

    MarkerParams getParams();
}
